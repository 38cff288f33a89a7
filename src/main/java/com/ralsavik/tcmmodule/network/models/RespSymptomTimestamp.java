/*
 * Response carrying the latest symptom timestamp as an int, appended to the status code and
 * message in its text form.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespSymptomTimestamp extends ResponseBasic {
    public final int latest_timestamp;

    public RespSymptomTimestamp(int errcode, String respmsg, int latest_timestamp) {
        super(errcode, respmsg);
        this.latest_timestamp = latest_timestamp;
    }

    @Override
    public String toString() {
        return super.toString() + ",symptom timestamp:" + latest_timestamp;
    }
}
