/*
 * Shows the activity_about_lab layout, logs a CONTENT_LAB event through AnalyticsTracker, and
 * closes on the toolbar back button.
 */
package com.ralsavik.tcm.activities.about;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

public class AboutLabActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracking runs in onCreate, so the event is logged on every creation of the activity,
        // including when the system recreates it.
        setContentView(R.layout.activity_about_lab);

        // tracking
        AnalyticsTracker.trackTcm("CONTENT_LAB");

        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.about_lab_title);
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
