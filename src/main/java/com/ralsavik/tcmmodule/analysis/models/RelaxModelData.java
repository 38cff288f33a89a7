/*
 * Pairs a stress and relax model with a feature table for one JSON round trip through Gson.
 */
package com.ralsavik.tcmmodule.analysis.models;

import com.google.gson.Gson;

public class RelaxModelData {
    public RelaxModels model;
    public int[][] features;

    public RelaxModelData() {
        // These default model vectors are used when nothing else is supplied, and features start
        // empty.
        double[] stress = new double[]{3.0D, 500.0D, 0.0D, 25.0D};
        double[] relax = new double[]{40.0D, 1200.0D, 0.0D, 2.0D};
        this.model = new RelaxModels(stress, relax);
        this.features = new int[0][];
    }

    public RelaxModelData(RelaxModels model, int[][] features) {
        this.model = model;
        this.features = features;
    }

    public RelaxModelData(RelaxModels model, RelaxFeature features) {
        this.model = model;
        // Keeps the feature array of the passed RelaxFeature itself, so later changes show in
        // both.
        this.features = features.getFeatures();
    }

    public RelaxModelData(String json) {
        RelaxModelData temp = (new Gson()).fromJson(json, RelaxModelData.class);
        if(temp != null) {
            this.model = temp.getModels();
            this.features = temp.getFeatures();
        } else {
            // A null parse leaves model null, so toJson of this object returns an empty string.
            this.model = null;
            this.features = new int[0][];
        }

    }

    public RelaxModels getModels() {
        return this.model;
    }

    public int[][] getFeatures() {
        return this.features;
    }

    public String toJson() {
        return this.model != null && this.features != null?(new Gson()).toJson(this):"";
    }
}
