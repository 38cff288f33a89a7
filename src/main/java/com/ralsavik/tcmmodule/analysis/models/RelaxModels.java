/*
 * Holds the stress and relax vectors of a model and converts them to and from JSON through Gson.
 */
package com.ralsavik.tcmmodule.analysis.models;

import com.google.gson.Gson;

public class RelaxModels {
    public double[] stress;
    public double[] relax;

    public RelaxModels(double[] stress, double[] relax) {
        this.stress = stress;
        this.relax = relax;
    }

    public RelaxModels(String json) {
        RelaxModels temp = (new Gson()).fromJson(json, RelaxModels.class);
        // A null parse gives empty arrays, which toJson then refuses.
        if (temp == null) {
            this.stress = new double[0];
            this.relax = new double[0];
            return;
        }
        this.stress = temp.getStress();
        this.relax = temp.getRelax();
    }

    public double[] getStress() {
        return this.stress;
    }

    public double[] getRelax() {
        return this.relax;
    }

    public String toJson() {
        // Only two vectors of exactly four values each are serialized; any other shape gives an
        // empty string.
        return this.stress.length == 4 && this.relax.length == 4?(new Gson()).toJson(this):"";
    }
}
