/*
 * Shows one answer statistic as a row. Inflating the layout fills the three cached TextViews, and
 * setData writes the term, the percentage text and a bar whose width grows with the percentage.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.models.task.QuestionnaireSummary;

public class FunFactType1View extends LinearLayout {
    private TextView titleView = null;
    private TextView valueView = null;
    private TextView percentageBar = null;

    public FunFactType1View(Context context) {
        super(context);
        init(context);
    }

    public FunFactType1View(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FunFactType1View(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.fun_fact_term_type1, this);
        titleView = (TextView) findViewById(R.id.fun_fact_term_title);
        valueView = (TextView) findViewById(R.id.fun_fact_term_value);
        percentageBar = (TextView) findViewById(R.id.percentage_bar);
    }

    public void setData(QuestionnaireSummary.AnswerStatistics data) {
        // Replaces any existing layout params so the row fills its parent's width.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        titleView.setText(data.term);
        valueView.setText(String.valueOf(data.percent) + "%");
        // setWidth takes pixels, so the bar is three pixels per percent; for example, 40 gives 120
        // px.
        percentageBar.setWidth(data.percent * 3);
    }
}
