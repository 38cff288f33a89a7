/*
 * Shows the static explanation screen for the day view. It titles the toolbar, logs an analytics
 * event on creation and closes when the toolbar back arrow is tapped.
 */
package com.ralsavik.tcm.activities.about;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

public class AboutDayViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_day_view);

        AnalyticsTracker.trackTcm("CONTENT_STATS_DAY_VIEW");

        setupToolbar();
    }

    private void setupToolbar() {
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.about_stats_button_day_view);
        // The back arrow calls finish, so BaseActivity's reverse slide plays.
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutDayViewActivity.this.finish();
            }
        });
    }
}
