/*
 * Sleep report record built either from analysed report content or from a stored cursor row;
 * records order ascending by their integer timestamp through compareTo.
 */
package com.ralsavik.tcmmodule.network.models;

import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;
import com.ralsavik.tcmmodule.provider.sleep.SleepReportCursor;

public class SlpReportData implements Comparable {
    /**
     * Default offset of 0xff, which is 255; it is the field's initial value and the fallback when
     * the cursor holds no offset.
     */
    private static final int DEF_TIME_OFFSET = 0xff;
    public int timestamp;
    public int timeoffset = DEF_TIME_OFFSET;
    public final String date;
    public final int slp_start;
    public final int slp_end;
    public final String report;
    public final String stage;
    public final String posture;
    public final int rest_hr;
    public String appendix;

    public SlpReportData(SleepReportContent content){
        timestamp = content.timeStamp;
        timeoffset = content.timeOffset;
        date = content.dateStr;
        slp_start = content.sleepingTime;
        slp_end = content.sleepOffTime;
        report = content.sleepReport.toSyncFormat();
        stage = content.sleepStage;
        // Uses an empty string when the content reports no postures.
        posture = content.hasPostures() ? content.getPostures() : "";
        rest_hr = content.restHr;
        appendix = content.getAppendix();
    }

    public SlpReportData(SleepReportCursor cursor) {
        timestamp = cursor.getTimestamp();
        Integer timeOffset = cursor.getTimeOffset();
        // A null offset from the cursor falls back to the default, instead of throwing a
        // NullPointerException when it is unboxed into the int field.
        this.timeoffset = timeOffset!= null ? timeOffset : DEF_TIME_OFFSET;
        date = cursor.getDate();
        slp_start = cursor.getSleepTime();
        slp_end = cursor.getSleepOffTime();
        report = cursor.getReport();
        stage = cursor.getStage();
        posture = cursor.getPosture();
        rest_hr = cursor.getRestHr();
        appendix = cursor.getAppendix();
    }

    public void setTimestamp(int ts) {
        timestamp = ts;
    }

    @Override
    public int compareTo(Object target) {
        // Non-SlpReportData arguments throw ClassCastException here. Explicit comparisons rather
        // than subtraction stay correct for far-apart timestamps; for example, 100 against 200
        // gives -1, and equal timestamps give 0.
        SlpReportData targetReport = (SlpReportData)target;
        if(timestamp > targetReport.timestamp){
            return 1;
        }
        else if(timestamp < targetReport.timestamp){
            return -1;
        }
        else{
            return 0;
        }
    }

    @Override
    public String toString() {

        // Debug text: the timestamp, then date, offset, start and end joined by commas, then
        // report, rest_hr, stage and posture, each on its own line.
        return timestamp + "\n" +
                date + "," +
                timeoffset + "," +
                slp_start + "," +
                slp_end + "\n" +
                report + "\n" +
                rest_hr + "\n" +
                stage + "\n" +
                posture;
    }
}
