/*
 * Shows the sleep trend chart for the text passed in the "data" extra, and closes at once when
 * that extra is missing. It also offers a one-time tutorial pointing at the about button, which
 * opens AboutHistorySleepActivity.
 */
package com.ralsavik.tcm.activities.insights;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.about.AboutHistorySleepActivity;
import com.ralsavik.tcm.views.ShowcaseLayout;
import com.ralsavik.tcm.views.trends.SleepTrendsView;

public class TrendsSleepActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no data the activity finishes before its layout is set, so none of the views below
        // are touched.
        String dataStr = getIntent().getStringExtra("data");
        if (dataStr == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_trends_sleep);
        findViewById(R.id.trends_sleep_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TrendsSleepActivity.this, AboutHistorySleepActivity.class));
            }
        });
        SleepTrendsView chat = (SleepTrendsView) findViewById(R.id.trends_sleep_chat);
        // Parsing the raw string is left to SleepTrendsView.
        chat.setData(dataStr);
        showShowcaseOnce();
        // Tracked only once the chart has its data, so screens closed for missing data are not
        // counted.
        AnalyticsTracker.trackTcm("VIEW_SLEEP_TRENDS");
    }



    private void showShowcaseOnce() {
        SharedPreferences prefs = getSharedPreferences("com.ralsavik.tcm",
                Context.MODE_PRIVATE);
        // The key is spelled exactly TREND_SlEEP, with a lowercase l. It both gates the tutorial
        // and is passed to showShowcase, so every use must match it.
        boolean isShown = prefs.getBoolean("TREND_SlEEP", false);
        if (!isShown) {
            showcaseLayout = (ShowcaseLayout) findViewById(R.id.showcase_layout);
            showShowcase(new int[]{R.layout.main_showcase_task_center},
                    new int[]{R.id.trends_sleep_about},
                    new String[]{getString(R.string.tutorial_general_title)},
                    new String[]{getString(R.string.tutorial_general_message)},
                    "TREND_SlEEP");
        }
    }
}
