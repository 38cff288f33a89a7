/*
 * Shows the body-state history passed in the "data" extra as a scrolling list, newest first, with
 * a header row whenever the year and month change. onCreate parses the extra, adds one
 * TrendsBodyItem per entry to the trends_body_items layout, and then offers a one-time tutorial
 * pointing at the about button. Without the extra the activity closes before any layout is set.
 */
package com.ralsavik.tcm.activities.insights;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.about.AboutHistoryBodyStateActivity;
import com.ralsavik.tcm.views.ShowcaseLayout;
import com.ralsavik.tcm.views.trends.TrendsBodyItem;

import java.util.Calendar;

public class TrendsBodyStateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is tracked before the data check, so it is counted even when the activity then
        // closes for missing data.
        AnalyticsTracker.trackTcm("VIEW_BODY_STATE_TRENDS");

        String dataStr = getIntent().getStringExtra("data");
        if (dataStr == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_trends_body_state);
        findViewById(R.id.trends_body_state_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(TrendsBodyStateActivity.this, AboutHistoryBodyStateActivity.class));
            }
        });
        ScrollView scroll = (ScrollView) findViewById(R.id.trends_body_scroll);
        LinearLayout layout = (LinearLayout) findViewById(R.id.trends_body_items);

        // Entries are separated by ';' and each has the form millis:level, for example
        // "1500000000000:2;1500086400000:3". String.split drops trailing empty strings, so a final
        // ';' adds no entry, and empty entries in the middle are skipped below.
        String[] items = dataStr.split(";");
        // Reverse the entries so the newest comes first
        for (int i=0; i<items.length/2; i++) {
            String tmp = items[i];
            int k = items.length - i - 1;
            items[i] = items[k];
            items[k] = tmp;
        }
        Calendar calendar;
        // Starts empty so the first entry always gets a month header.
        String lastYearMonth = "";
        int padding = (int) getResources().getDimension(R.dimen.fab_margin);
        for (String item : items) {
            if (item.length() == 0) {
                continue;
            }
            // Both parts must be numeric and the colon present, otherwise parsing or indexing
            // throws out of onCreate.
            String[] values = item.split(":");
            long timeInMillis = Long.parseLong(values[0]);
            int level = Integer.parseInt(values[1]);

            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);

            // Year and zero-based month are joined as text, e.g. 2017 and 0 give "20170". Only
            // consecutive entries are compared, so entries from one month must be adjacent to
            // share one header.
            String currentYearMonth = "" + calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH);
            if (!currentYearMonth.equals(lastYearMonth)) {
                // New month
                TextView monthText = new TextView(this);
                monthText.setBackgroundColor(Color.WHITE);
                monthText.setTextColor(0xFF808080);
                monthText.setText(TimeFormatter.format(calendar, "yyyy MMM"));
                monthText.setPadding(padding, padding, padding, padding);
                layout.addView(monthText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lastYearMonth = currentYearMonth;
            }
            TrendsBodyItem item1 = new TrendsBodyItem(this);
            // Each row gets the shared scroll view, a day-of-month and weekday label, and the
            // parsed level.
            item1.bind(scroll, TimeFormatter.format(calendar, "d EEEE"), level);
            layout.addView(item1, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        showShowcaseOnce();
    }

    private void showShowcaseOnce() {
        SharedPreferences prefs = getSharedPreferences("com.ralsavik.tcm",
                Context.MODE_PRIVATE);
        // The tutorial is offered only while the TREND_BODYSTATE flag is false, and the same key
        // is passed to showShowcase.
        boolean isShown = prefs.getBoolean("TREND_BODYSTATE", false);
        if (!isShown) {
            // showcaseLayout is inherited from BaseActivity and must be looked up before
            // showShowcase is called.
            showcaseLayout = (ShowcaseLayout) findViewById(R.id.showcase_layout);
            showShowcase(new int[]{R.layout.main_showcase_task_center},
                    new int[]{R.id.trends_body_state_about},
                    new String[]{getString(R.string.tutorial_general_title)},
                    new String[]{getString(R.string.tutorial_general_message)},
                    "TREND_BODYSTATE");
        }
    }
}
