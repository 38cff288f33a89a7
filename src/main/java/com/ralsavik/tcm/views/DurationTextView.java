/*
 * Builds a small labeled readout each time populate runs: it clears its children, optionally adds
 * an accent bar, then adds a title TextView and a PercentTextView whose text comes from
 * formatValue. Passing lineColor 0 switches to a centered, larger, bold layout with no bar and no
 * percentage line. Any other color adds the bar and a dark green value with the percentage
 * appended. populate must run before onScrollWatchEnded, because the value view it forwards to is
 * created there.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.chart.views.ProgressTextView;
import com.ralsavik.chart.views.ScrollCallback;
import com.ralsavik.tcm.R;

/**
 * Vertical stack of an optional colored accent line, a title and an animated duration value.
 * onScrollWatchEnded is forwarded to the value view.
 */
public class DurationTextView extends LinearLayout implements ScrollCallback {
    private Context context;
    /**
     * Null until populate first runs; each populate call replaces it with a fresh view.
     */
    private PercentTextView progressView;

    public DurationTextView(Context context) {
        super(context);
        init(context);
    }

    public DurationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DurationTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(VERTICAL);
    }

    public void populate(ScrollView parent, String title, int lineColor, int value, int percentage) {
        // Clearing first lets populate be called again on the same view without stacking duplicate
        // children.
        removeAllViews();
        // lineColor 0 means no accent bar, and the same test later picks the centered styling and
        // the plain value format.
        if (lineColor != 0) {

            View lineView = new View(context);
            lineView.setBackgroundColor(lineColor);
            LayoutParams layoutParams = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.edge_length_size),
                    getResources().getDimensionPixelSize(R.dimen.edge_than_size));
            layoutParams.gravity = Gravity.START;
            addView(lineView, layoutParams);
        } else {
            setGravity(Gravity.CENTER_HORIZONTAL);
        }

        TextView textView = new TextView(context, null, 0, R.style.TextTitle);
        textView.setText(title);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The plain flag is true only when lineColor is 0, so the centered variant leaves out the
        // percentage line.
        progressView = new PercentTextView(context, null, R.style.TextTitle,  lineColor == 0, percentage);
        addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (lineColor == 0) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            progressView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            progressView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            progressView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            progressView.setTextColor(getResources().getColor(R.color.dark_green));
        }

        progressView.attach(parent, value);

    }

    @Override
    public void onScrollWatchEnded() {
        progressView.onScrollWatchEnded();
    }

    private class PercentTextView extends ProgressTextView {
        private Context context;
        private boolean plain;
        private int percent;

        public PercentTextView(Context context, AttributeSet attrs, int defStyleAttr, boolean plain, int percent) {
            super(context, attrs, defStyleAttr);
            this.context = context;
            this.plain = plain;
            this.percent = percent;
        }

        @Override
        protected String formatValue(int value) {
            if (plain) {
                return TimeFormatter.formatDuration(context, value, plain);
            } else {
                // Appends the percentage on its own line; for example, percent 25 gives the
                // duration text followed by a newline and "(25%)".
                return TimeFormatter.formatDuration(context, value, plain) + "\n(" + String.valueOf(percent) + "%)";
            }
        }
    }
}
