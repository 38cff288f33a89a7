/*
 * An immutable sample with a time range, a key, a string value and a unit. compareTo orders
 * samples by startTime alone, so samples with equal starts compare as equal whatever their end or
 * key.
 */
package com.ralsavik.tcm.hwawei.models;

import android.support.annotation.Keep;

@Keep
public class HuaweiData implements Comparable{
    public final long startTime;
    public final long endTime;
    public final String key;
    public final String value;
    public final String unit;

    public HuaweiData(long startTime, long endTime, String key, String value, String unit){
        this.startTime = startTime;
        this.endTime = endTime;
        this.key = key;
        this.value = value;
        this.unit = unit;
    }

    public String toString(){
        // Multi-line text for logging: the range, then the key, then the value and unit.
        String str = startTime + ":" + endTime + "\n";
        str += key + "\n";
        str += "V:" + value + ",unit:" + unit + "\n";

        return str;
    }

    @Override
    public int compareTo(Object o) {
        HuaweiData another = (HuaweiData)o;
        if(this.startTime > another.startTime){
            return 1;
        }
        else if(this.startTime < another.startTime){
            return -1;
        }

        return 0;
    }
}
