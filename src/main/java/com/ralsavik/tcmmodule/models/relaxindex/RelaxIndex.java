/*
 * Holds one relax-index measurement: start and end dates and times, a rate, and heart-rate and
 * relax series stored as Base64 strings. It can be built from an encoded string, from a raw relax
 * byte array, by copying another RelaxIndex, or from a cursor row. Only the byte-array constructor
 * runs sleepSuspectDetect, which collects [start, end] time pairs for runs of samples at or above
 * 90 that last at least 6 samples. compareTo orders by timestamp.
 */
package com.ralsavik.tcmmodule.models.relaxindex;

import android.util.Base64;

import com.ralsavik.tcmmodule.provider.relax.RelaxIndexCursor;
import com.ralsavik.tcmmodule.util.DeviceConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RelaxIndex implements Serializable, Comparable {
    public final int starttime;
    public final String date;
    public final String enddate;
    public final int endtime;
    public final int rate;
    public final String hr;
    public final String relax;
    public static final String DATEFORMAT = "yyyy-MM-dd";
    /**
     * Left non-final so setTimestamp can replace it after construction.
     */
    private int timestamp;
    /**
     * UNKNOWN_TIME_OFFSET (255) is the value used when the offset is unknown. The cursor
     * constructor falls back to it for a null column.
     */
    public int timeoffset = DeviceConfig.UNKNOWN_TIME_OFFSET;
    //field for sleep suspect analysis
    public static final int SLEEPSUSPECT_RI_THRESHOLD = 90;              //高放鬆狀態(放鬆指數大於等於90)
    public static final int SLEEPSUSPECT_DURATION_THRESHOLD = 6;         //且高放鬆狀態至少持續6筆資料
    //List for archive suspect sleep start and end Measurement time
    private List<int[]> suspectSleepTimePairList = null;

    public RelaxIndex(int timestamp, String date, String enddate, int starttime, int endtime, int rate, String hr, String relaxData) {
        this.timestamp = timestamp;
        // The raw-value constructors take the device's current offset, while the cursor
        // constructor restores the stored one.
        this.timeoffset = DeviceConfig.getTimeOffset();
        this.date = date;
        this.enddate = enddate;
        this.starttime = starttime;
        this.endtime = endtime;
        this.rate = rate;
        this.hr = hr;
        this.relax = relaxData;
    }

    public RelaxIndex(int timestamp, String date, String enddate, int starttime, int endtime, int rate, String hr, byte[] relaxByte) {
        this.timestamp = timestamp;
        this.timeoffset = DeviceConfig.getTimeOffset();
        this.date = date;
        this.enddate = enddate;
        this.starttime = starttime;
        this.endtime = endtime;
        this.rate = rate;
        this.hr = hr;
        this.relax = Base64.encodeToString(relaxByte,Base64.NO_WRAP);
        sleepSuspectDetect(relaxByte);
    }

    public RelaxIndex(RelaxIndex relaxIndex){
        this.timestamp = relaxIndex.timestamp;
        this.timeoffset = relaxIndex.timeoffset;
        this.date = relaxIndex.date;
        this.enddate = relaxIndex.enddate;
        this.starttime = relaxIndex.starttime;
        this.endtime = relaxIndex.endtime;
        this.rate = relaxIndex.rate;
        this.hr = relaxIndex.hr;
        this.relax = relaxIndex.relax;
    }

    public RelaxIndex(RelaxIndexCursor relaxIndexCursor) {
        this.timestamp = relaxIndexCursor.getTimestamp();
        Integer timestamp_offset = relaxIndexCursor.getTimeOffset();
        if (timestamp_offset == null)
            this.timeoffset = DeviceConfig.UNKNOWN_TIME_OFFSET;
        else
            this.timeoffset = timestamp_offset;
        this.date = relaxIndexCursor.getDate();
        this.enddate = relaxIndexCursor.getEndDate();
        this.starttime = relaxIndexCursor.getStartTime();
        this.endtime = relaxIndexCursor.getEndTime();
        this.rate = relaxIndexCursor.getRate();
        this.hr = relaxIndexCursor.getHr();
        this.relax = relaxIndexCursor.getRelax();
    }

    public void setTimestamp(int updatedTimestamp) {
        timestamp = updatedTimestamp;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     *
     * @return hr byte array
     */
    public byte[] getHrBytes() {
        // DEFAULT decoding also reads the NO_WRAP strings that the byte constructor writes.
        return Base64.decode(hr, Base64.DEFAULT);
    }
    /**
     *
     * @return ri byte array
     */
    public byte[] getRiBytes() {
        return Base64.decode(relax, Base64.DEFAULT);
    }

    public List<int[]> getSuspectSleepTimePairList(){
        return suspectSleepTimePairList;
    }

    public void sleepSuspectDetect(byte[] relaxByte){
        int hiRiDuration = 0;
        for (int i=0;i<relaxByte.length;i++)
        {
            // Java bytes are signed, so stored values above 127 read as negative and count as low
            // samples.
            if (relaxByte[i] >= SLEEPSUSPECT_RI_THRESHOLD) {
                hiRiDuration++;
            }else{
                // Example: rate 1, six high samples at indices 0–5 and a low sample at 6. riIndex
                // is 6, giving the pair [starttime, starttime+360].
                hiRiDurationAnalysis(i,hiRiDuration);
                hiRiDuration = 0;
            }
        }
        // Closes a run that lasts until the last sample, with riIndex set to the array length.
        hiRiDurationAnalysis(relaxByte.length,hiRiDuration);
    }

    private void hiRiDurationAnalysis(int riIndex , int hiRiDuration){
        if (hiRiDuration >= SLEEPSUSPECT_DURATION_THRESHOLD) {
            // Converts the sample count to time at rate * 60 per sample; e.g. rate 2 with an
            // 8-sample run ending before index 10 gives duration 960 and base starttime+1200, so
            // the pair is [starttime+240, starttime+1200].
            hiRiDuration = hiRiDuration * rate * 60;
            int baseTimestamp = starttime + riIndex * rate * 60;
            setSuspectSleepTimepair(new int[]{baseTimestamp -hiRiDuration ,baseTimestamp });
        }
    }

    private void setSuspectSleepTimepair(int[] array) {
        if (suspectSleepTimePairList == null) {
            suspectSleepTimePairList = new ArrayList<>();
        }
        suspectSleepTimePairList.add(array);
    }

    public boolean isSleepSuspected(){
        return ((suspectSleepTimePairList != null)&&(suspectSleepTimePairList.size()>0 ));
    }

    @Override
    public int compareTo(Object another) {
        // Same raw cast as other Comparable users: a non-RelaxIndex argument throws
        // ClassCastException.
        if (this.timestamp > ((RelaxIndex) another).timestamp)  //compare by time stamp
            return 1;
        else if (this.timestamp < ((RelaxIndex) another).timestamp)
            return -1;
        else
            return 0;
    }
    @Override
    public String toString() {
        return timestamp +","+timeoffset+","+date+","+enddate+","+starttime+","+endtime+"\n"+rate+"\n"+hr+"\n"+relax;
    }

}
