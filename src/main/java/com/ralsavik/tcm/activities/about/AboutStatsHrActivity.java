/*
 * Shows the activity_about_stats_hr layout and logs a CONTENT_STATS_RESTING_HR event on creation,
 * with no click handling of its own.
 */
package com.ralsavik.tcm.activities.about;

import android.os.Bundle;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

public class AboutStatsHrActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_stats_hr);
        AnalyticsTracker.trackTcm("CONTENT_STATS_RESTING_HR");
    }
}
