/*
 * Shows the ProgressTextView counter with a percent sign after the number.
 */
package com.ralsavik.chart.views;

import android.content.Context;
import android.util.AttributeSet;

public class PercentageTextView extends ProgressTextView {

    public PercentageTextView(Context context) {
        super(context);
    }

    public PercentageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentageTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Every text update in ProgressTextView passes through formatValue, so counting frames and
     * jumps alike get the suffix.
     */
    @Override
    protected String formatValue(int pos) {
        return super.formatValue(pos) + "%";
    }

}
