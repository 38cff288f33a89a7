/*
 * Response carrying temporary relax index entries and temporary sleep report entries; neither
 * array appears in the text form, which shows only the status code and message.
 */
package com.ralsavik.tcmmodule.network.models;

import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;

public class RespTempReport extends ResponseBasic {

    public final RelaxIndex[] temp_relaxindex;
    public final SlpReportData[] temp_sleepreport_data;

    public RespTempReport(int errcode, String respmsg, RelaxIndex[] temp_relaxindex, SlpReportData[] temp_sleepreport_data) {
        super(errcode, respmsg);
        this.temp_relaxindex = temp_relaxindex;
        this.temp_sleepreport_data = temp_sleepreport_data;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
