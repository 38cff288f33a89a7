/*
 * Holds one shareable statistic: the layout to render, its time in milliseconds, a share label and
 * one payload. Each constructor sets exactly one of the three payloads (daily report, sleep
 * segment or view) and leaves the other two null. The package-private getters are read by
 * ShareStatsAdapter, which picks the payload by layout id.
 */
package com.ralsavik.tcm.sharing;

import android.view.View;

import com.ralsavik.tcm.report.DailyReport;
import com.ralsavik.tcm.report.SleepSegment;

public class StatsItem {

    private int layoutId;
    private long timeMillis;
    private String label;
    private DailyReport statsData;
    private SleepSegment sleepData;
    private View view;

    public StatsItem(int layoutId, long timeMillis, String label, DailyReport data){
        this.layoutId = layoutId;
        this.timeMillis = timeMillis;
        this.label = label;
        this.statsData = data;
    }

    public StatsItem(int layoutId, long timeMillis, String label, SleepSegment data){
        this.layoutId = layoutId;
        this.timeMillis = timeMillis;
        this.label = label;
        this.sleepData = data;
    }

    public StatsItem(int layoutId, long timeMillis, String label, View view){
        this.layoutId = layoutId;
        this.timeMillis = timeMillis;
        this.label = label;
        this.view = view;
    }

    int getLayoutId() {
        return this.layoutId;
    }

    long getTimeMillis() {
        return this.timeMillis;
    }

    String getLabel(){
        return this.label;
    }

    DailyReport getStatsData(){
        return this.statsData;
    }

    SleepSegment getSleepData() {
        return sleepData;
    }

    View getView() {
        return view;
    }
}
