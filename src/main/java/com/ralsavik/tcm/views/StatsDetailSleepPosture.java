/*
 * Draws one posture row: a title, a pie slice of value against total, and a percentage text.
 * bindPosture animates the pie and text through the enclosing ScrollView and hides the row when
 * value is 0. setPosture sets the same figures directly and always shows the row.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralsavik.chart.views.PieDistributionChart;
import com.ralsavik.chart.views.ProgressTextView;
import com.ralsavik.tcm.R;

public class StatsDetailSleepPosture extends LinearLayout {

    private TextView title = null;
    private PieDistributionChart pieChart = null;
    private ProgressTextView progressText = null;

    //----------------------------------
    // Constructors
    //----------------------------------
    public StatsDetailSleepPosture(Context context) {
        super(context);
        initViews(context);
    }

    public StatsDetailSleepPosture(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public StatsDetailSleepPosture(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public StatsDetailSleepPosture(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    //----------------------------------
    // Private methods
    //----------------------------------
    private void initViews(Context context) {
        // Inflates into this view before the three lookups.
        inflate(context, R.layout.stats_detail_sleep_posture, this);
        title = (TextView) this.findViewById(R.id.stats_detail_sleep_posture_title);
        pieChart = (PieDistributionChart) this.findViewById(R.id.stats_detail_sleep_posture_chat);
        progressText = (ProgressTextView) this.findViewById(R.id.stats_detail_sleep_posture_text);
    }

    public void setTitleTextColor(int textColor) {
        title.setTextColor(textColor);
    }

    /**
     * The percentage uses integer division: 12 of 40 gives 30. Below 10%, e.g. 3 of 40, 3000/40 =
     * 75 is passed with 1 for one decimal place. A total of 0 shows 0 instead of dividing.
     */
    public void bindPosture(ScrollView window, String name, int color, int value, int total) {
        if (value == 0) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
            this.title.setText(name);
            this.progressText.setFormatTextColor(getResources().getColor(R.color.dark_green));
            if (total == 0) {
                this.progressText.attach(window, 0);
            } else if (value * 10 < total){ // under 10%, show one decimal place
                this.progressText.attachWithTarget(window, value * 1000 / total, 1);
            } else {
                this.progressText.attach(window, value * 100 / total);
            }
            // The pie gets the posture's share in its colour and the remainder, total minus value,
            // with colour 0.
            this.pieChart.setDataWithCallback(window, new ProgressTextView[]{progressText}, new int[]{color, 0}, new double[]{value, total - value});
        }
    }

    /**
     * Unlike bindPosture, it never hides the row, even for a zero value, and sets the text without
     * a scroll window.
     */
    public void setPosture(String name, int color, int value, int total) {
        this.setVisibility(View.VISIBLE);
        this.title.setText(name);
        this.progressText.setFormatTextColor(getResources().getColor(R.color.dark_green));
        if (total == 0) {
            this.progressText.setPosition(0);
        } else if (value * 10 < total){
            this.progressText.jumpTo(value * 1000 / total, 1);
        } else {
            this.progressText.setPosition(value * 100 / total);
        }

        this.pieChart.setData(new int[]{color, 0}, new double[]{value, total - value});
    }
}
