/*
 * Holds summary numbers for a recording (duration, rr_count, avg_hr, rr_variance, rr_sd) and
 * converts them to and from JSON with Gson.
 */
package com.ralsavik.tcmmodule.models.localstore;

import com.google.gson.Gson;

public class RrRawDataMetadata {
    private int duration;
    private int rr_count;
    private float rr_variance;
    private float rr_sd;
    private int avg_hr;

    /**
     * Takes avg_hr third, before the two floats, which differs from the field order.
     */
    public RrRawDataMetadata(int duration,
                             int rr_count,
                             int avg_hr,
                             float rr_variance,
                             float rr_sd) {
        this.duration = duration;
        this.rr_count = rr_count;
        this.rr_variance = rr_variance;
        this.rr_sd = rr_sd;
        this.avg_hr = avg_hr;
    }

    public RrRawDataMetadata(RrRawDataMetadata other) {
        duration = other.duration;
        rr_count = other.rr_count;
        rr_variance = other.rr_variance;
        rr_sd = other.rr_sd;
        avg_hr = other.avg_hr;
    }

    public RrRawDataMetadata(String metadataJsonString) {
        // If parsing throws or returns null, the resulting exception is swallowed and every field
        // stays 0.
        try {
            RrRawDataMetadata tmp = new Gson().fromJson(metadataJsonString, RrRawDataMetadata.class);
            duration = tmp.duration;
            rr_count = tmp.rr_count;
            rr_variance = tmp.rr_variance;
            rr_sd = tmp.rr_sd;
            avg_hr = tmp.avg_hr;
        } catch(Exception e) {}
    }

    /**
     * Gson writes the private fields under their own names, so this output can be passed back to
     * the String constructor.
     */
    public String toJsonStr() {
        return new Gson().toJson(this);
    }
}
