/*
 * Shows the resting trend chart (RestingTrendsView) for the text passed in the "data" extra, and
 * closes at once when that extra is missing. It also offers a one-time tutorial pointing at the
 * about button, which opens AboutHistoryRHRActivity.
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
import com.ralsavik.tcm.activities.about.AboutHistoryRHRActivity;
import com.ralsavik.tcm.views.ShowcaseLayout;
import com.ralsavik.tcm.views.trends.RestingTrendsView;

public class TrendsRestingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no data there is nothing to chart, so the activity finishes before its layout is
        // set.
        String dataStr = getIntent().getStringExtra("data");
        if (dataStr == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_trends_resting);
        findViewById(R.id.trends_resting_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TrendsRestingActivity.this, AboutHistoryRHRActivity.class));
            }
        });
        RestingTrendsView chat = (RestingTrendsView) findViewById(R.id.trends_resting_chat);
        // The raw string is handed over unparsed, and parsing is left to the chart view.
        chat.setData(dataStr);
        showShowcaseOnce();
        // Unlike the body-state screen, the view is tracked only after the data check passes.
        AnalyticsTracker.trackTcm("VIEW_RESTING_TRENDS");
    }

    private void showShowcaseOnce() {
        SharedPreferences prefs = getSharedPreferences("com.ralsavik.tcm",
                Context.MODE_PRIVATE);
        // The TREND_RESTING flag gates the tutorial, and the same key is passed to showShowcase,
        // so both uses must match.
        boolean isShown = prefs.getBoolean("TREND_RESTING", false);
        if (!isShown) {
            showcaseLayout = (ShowcaseLayout) findViewById(R.id.showcase_layout);
            showShowcase(new int[]{R.layout.main_showcase_task_center},
                    new int[]{R.id.trends_resting_about},
                    new String[]{getString(R.string.tutorial_general_title)},
                    new String[]{getString(R.string.tutorial_general_message)},
                    "TREND_RESTING");
        }
    }

}
