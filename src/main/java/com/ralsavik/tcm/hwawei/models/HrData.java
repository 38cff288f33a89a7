/*
 * Holds one heart-rate reading parsed from a comma-separated hrp string, ordered by timestamp so
 * HrDataStore can sort readings.
 */
package com.ralsavik.tcm.hwawei.models;

import android.support.annotation.Keep;

@Keep
public class HrData implements Comparable{

    public String hrp;
    public int timestamp;
    public int type;
    public int value;

    public HrData(String hrp) {
        this.hrp = hrp;
    }

    /**
     * Needs a string longer than 10 characters with exactly three comma-separated parts, and each
     * part that fails to parse stays 0. For example, "1500000000,1,72" sets timestamp 1500000000,
     * type 1 and value 72.
     */
    public void parseData() {

        int[] result = new int[] {0, 0, 0};

        if (hrp != null && hrp.length() > 10) {
            String[] splits = hrp.split(",");
            if (splits.length == 3) {
                for (int i = 0; i < 3; i++) {
                    try {
                        result[i] = Integer.valueOf(splits[i]);
                    } catch (Exception e) {
                    }
                }
            }
        }

        // The fields change only when the timestamp part is nonzero, so a bad string leaves the
        // record as it was.
        if(result[0] != 0){
            this.timestamp = result[0];
            this.type = result[1];
            this.value = result[2];
        }
    }

    @Override
    public int compareTo(Object o) {
        HrData another = (HrData)o;
        if(this.timestamp > another.timestamp){
            return 1;
        }
        else if(this.timestamp < another.timestamp){
            return -1;
        }

        return 0;
    }

    public String toString(){
        return timestamp + "," + type + "," + value;
    }
}
