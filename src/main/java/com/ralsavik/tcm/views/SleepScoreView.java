/*
 * Chart view whose constructors all set its data range to 400 by 400 through
 * VectorView.setDataRange, so every instance starts with that range whichever constructor
 * inflation uses.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.util.AttributeSet;

import com.ralsavik.chart.views.VectorView;

public class SleepScoreView extends VectorView {

    public SleepScoreView(Context context) {
        super(context);
        initDataRange(context);
    }

    public SleepScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDataRange(context);
    }

    public SleepScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDataRange(context);
    }

    private void initDataRange(Context context) {
        setDataRange(400, 400);
    }
}
