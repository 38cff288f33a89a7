package com.ralsavik.tcm.activities.about;

/**
 * Opened from the info button of the relax diagram, which is the day view; it shows the same
 * day-view explanation as AboutDayViewActivity.
 */
public class AboutGraphDayViewActivity extends AboutDayViewActivity {
}
