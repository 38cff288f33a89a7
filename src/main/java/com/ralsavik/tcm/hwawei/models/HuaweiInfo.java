/*
 * Groups the samples of one time range; countPoints returns the number of samples, or 0 when the
 * array is null.
 */
package com.ralsavik.tcm.hwawei.models;

import android.support.annotation.Keep;

@Keep
public class HuaweiInfo {
    public final long startTime;
    public final long endTime;
    public final HuaweiData[] samplePoints;

    public HuaweiInfo(long startTime, long endTime, HuaweiData[] sps){
        this.startTime = startTime;
        this.endTime = endTime;
        this.samplePoints = sps;
    }

    public int countPoints(){
        if(samplePoints != null){
            return samplePoints.length;
        }
        return 0;
    }
}
