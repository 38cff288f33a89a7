/*
 * Shows a menu of three entries that open the day view, body state and sleep explanation screens,
 * and logs a CONTENT_STATS event on creation. setupViews wires the views once the layout is set.
 * The activity itself handles every click by switching on the view id.
 */
package com.ralsavik.tcm.activities.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

public class AboutStatsActivity extends BaseActivity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_stats);

        // Logged once per onCreate, so it fires again if the activity is recreated.
        AnalyticsTracker.trackTcm("CONTENT_STATS");

        // This must follow setContentView, because setupViews looks up views in that layout.
        setupViews();
    }

    private void setupViews(){
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.about_stats_title);
        findViewById(R.id.toolbar_back).setOnClickListener(this);

        findViewById(R.id.about_stats_dayView).setOnClickListener(this);
        findViewById(R.id.about_stats_body_state).setOnClickListener(this);
        findViewById(R.id.about_stats_sleep).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Unlisted ids reach the empty default, so the switch does nothing for them.
        switch(v.getId()){
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.about_stats_dayView:
                startActivity(new Intent(this, AboutDayViewActivity.class));
                break;
            case R.id.about_stats_body_state:
                startActivity(new Intent(this, AboutBodyStateActivity.class));
                break;
            case R.id.about_stats_sleep:
                startActivity(new Intent(this, AboutStatsSleepActivity.class));
                break;

            default:
                break;
        }
    }
}
