/*
 * Response carrying an array of sleep report records; its toString prints only the status code and
 * message.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespSlpReportData extends ResponseBasic {

    public final SlpReportData[] sleepreport_data;

    public RespSlpReportData(int errcode, String respmsg, SlpReportData[] sleepreport_data) {
        super(errcode, respmsg);
        this.sleepreport_data = sleepreport_data;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
