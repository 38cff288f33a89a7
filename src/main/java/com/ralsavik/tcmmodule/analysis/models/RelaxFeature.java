/*
 * Holds rows of integer features and converts them to and from JSON through Gson, and to a deque
 * of doubles for numeric use. Rows are stored and returned as the same array objects, not copies.
 */
package com.ralsavik.tcmmodule.analysis.models;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class RelaxFeature {
    public int[][] features;

    public RelaxFeature(List<int[]> feats) {
        this.features = new int[feats.size()][];

        for(int featType = 0; featType < feats.size(); ++featType) {
            this.features[featType] = feats.get(featType);
        }

    }

    /**
     * When Gson yields null, for example on empty input, the table is empty rather than null.
     */
    public RelaxFeature(String json) {
        RelaxFeature temp = (new Gson()).fromJson(json, RelaxFeature.class);
        this.features = temp != null ? temp.getFeatures() : new int[0][];
    }

    public int[][] getFeatures() {
        return this.features;
    }

    public List<int[]> toList() {
        ArrayList retList = new ArrayList();
        int[][] rows = this.features;
        int length = rows.length;

        for(int i = 0; i < length; ++i) {
            int[] value = rows[i];
            retList.add(value);
        }

        return retList;
    }

    // Scales the first and third values of each 4-element row from milli-units.
    public static Deque<double[]> toDoubleList(int[][] ints) {
        LinkedList retList = new LinkedList();
        int[][] rows = ints;
        int length = ints.length;

        for(int i = 0; i < length; ++i) {
            int[] value = rows[i];
            // Rows of any other length are dropped, so {1500, 7, 250, 3} becomes {1.5, 7.0, 0.25,
            // 3.0} while a 3-element row vanishes.
            if(value.length == 4) {
                double[] temp = new double[]{(double)value[0] / 1000.0D, (double)value[1], (double)value[2] / 1000.0D, (double)value[3]};
                retList.add(temp);
            }
        }

        return retList;
    }

    public Deque<double[]> toDoubleList() {
        return toDoubleList(this.features);
    }

    public String toJson() {
        // An empty table serializes to an empty string, not to JSON.
        return this.features.length > 0?(new Gson()).toJson(this):"";
    }
}
