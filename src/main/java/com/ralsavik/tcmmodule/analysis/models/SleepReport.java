/*
 * Holds one sleep report as eleven immutable values and converts it to and from a comma-separated
 * line. toSyncFormat and toString give identical text with fields in constructor order, and the
 * String[] constructor reads that order back, so splitting the text on commas restores the same
 * values.
 */
package com.ralsavik.tcmmodule.analysis.models;

public final class SleepReport {

	public final float dataQty;
	public final float sleepQI;

	public final float respDI;
	public final long  goBedTime;

	public final float sleepLatency;
	public final float sleepEffect;

	public final int  totalSlpTime;
	public final int  deepSlpTime;
	public final int lightSlpTime;
	public final int   remSlpTime;
	public final float deepSlpSeg;


    public SleepReport(float dataQty,float sleepQI,float respDI,long goBedTime,float sleepLatency,float sleepEffect,int totalSlpTime,int deepSlpTime,int lightSlpTime,int remSlpTime,float deepSlpSeg)
    {
        this.dataQty       = dataQty;
        this.sleepQI = sleepQI;
        this.respDI   = respDI;

        this.goBedTime       = goBedTime;

        this.sleepLatency = sleepLatency;
        this.sleepEffect       = sleepEffect;

        this.totalSlpTime = totalSlpTime;
        this.deepSlpTime  = deepSlpTime;
        this.lightSlpTime = lightSlpTime;
        this.remSlpTime   = remSlpTime;
        this.deepSlpSeg = deepSlpSeg;
    }

    public SleepReport(String []split)
    {
        // Expects at least eleven elements in toSyncFormat order. Fewer elements throw
        // ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException. The
        // four time counts must be whole numbers, since Integer.valueOf rejects text like 3.0.
        this.dataQty       = Float.valueOf(split[0]);
        this.sleepQI = Float.valueOf(split[1]);
        this.respDI   = Float.valueOf(split[2]);

        this.goBedTime       = Long.valueOf(split[3]);

        this.sleepLatency = Float.valueOf(split[4]);
        this.sleepEffect       = Float.valueOf(split[5]);

        this.totalSlpTime = Integer.valueOf(split[6]);
        this.deepSlpTime  = Integer.valueOf(split[7]);
        this.lightSlpTime = Integer.valueOf(split[8]);
        this.remSlpTime   = Integer.valueOf(split[9]);
        this.deepSlpSeg = Float.valueOf(split[10]);
    }

    public final String toSyncFormat()
    {
        String str= dataQty+","+sleepQI+","+respDI+","+goBedTime+","+sleepLatency+","+
                    sleepEffect+","+totalSlpTime+","+deepSlpTime+","+lightSlpTime+","+remSlpTime+","+deepSlpSeg;

        return str;
    }

    @Override
    public String toString() {

        String str= dataQty+","+sleepQI+","+respDI+","+goBedTime+","+sleepLatency+","+
                sleepEffect+","+totalSlpTime+","+deepSlpTime+","+lightSlpTime+","+remSlpTime+","+deepSlpSeg;

        return str;

    }
}
