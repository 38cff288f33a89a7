/*
 * A compound view that inflates the insight_state layout into itself, keeps references to its
 * children, and fills them in through setters. Every constructor inflates the layout before
 * returning, so the setters are usable from then on. The context is kept so setDetailText can
 * format string resources.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsavik.tcm.R;

public class InsightStateView extends LinearLayout {

    private TextView titleView, contentView, wornTimeView, ruleView;
    private LinearLayout contentLayout;
    private ProgressBar progressBar;
    private Context context;
    private Button actionButton;
    /*--------------------------------------------------------------------------------------------*/
    public InsightStateView(Context context) {
        super(context);
        initViews(context);
    }
    public InsightStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }
    public InsightStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }
    /*--------------------------------------------------------------------------------------------*/
    private void initViews(Context context) {
        this.context = context;
        // Inflating with this view as the root attaches the children directly, so every
        // findViewById below depends on those ids existing in insight_state.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.insight_state, this);
        contentLayout = (LinearLayout) findViewById(R.id.insight_state_layout);
        titleView = (TextView) findViewById(R.id.stats_intro_title);
        contentView = (TextView) findViewById(R.id.stats_intro_content);
        progressBar = (ProgressBar) findViewById(R.id.insight_state_progress_bar);
        wornTimeView = (TextView) findViewById(R.id.insight_state_worn_time);
        ruleView = (TextView) findViewById(R.id.insight_state_worn_rule);
        actionButton = (Button) findViewById(R.id.stats_intro_button);
    }
    public void setTitle(String title) {
        titleView.setText(title);
    }
    /**
     * A type of 0 picks the sleeps text, and any other type picks the hours text. The value is
     * turned into a string first, so 3 is put into the chosen text as "3".
     */
    public void setDetailText(int value, int type){
        if(type == 0){
            // value is a sleep count
            contentView.setText(context.getString(R.string.insight_more_sleeps_content, String.valueOf(value)));
        } else {
            // value is in hours
            contentView.setText(context.getString(R.string.insight_more_hours_content, String.valueOf(value)));
        }
    }
    /**
     * The number is turned into a string first, because setText(int) would treat it as a string
     * resource id.
     */
    public void setWornTime(int time) {
        wornTimeView.setText(String.valueOf(time));
    }
    public void setWornTime(String time) {
        wornTimeView.setText(time);
    }
    public void setRuleTime(int rule) {
        ruleView.setText(String.valueOf(rule));
    }
    public void setRuleTime(String rule) {
        ruleView.setText(rule);
    }
    /**
     * The maximum is set before the progress because ProgressBar clamps progress to the current
     * maximum. With an old maximum of 100, progress 150 of 200 would otherwise be stored as 100.
     */
    public void setProgressState(int progress, int total, boolean indeterminate) {
        progressBar.setMax(total);
        progressBar.setProgress(progress);
        progressBar.setIndeterminate(indeterminate);
    }
    public void setButtonEnable(boolean enable) {
        actionButton.setEnabled(enable);
    }

    public void setButtonListener(View.OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }
}
