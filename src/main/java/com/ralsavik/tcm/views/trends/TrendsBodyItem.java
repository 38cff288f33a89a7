/*
 * One dated row showing relaxation against activity. It inflates trends_body_item into itself and
 * caches the child views. bind then sets the date, animates the bar, and attaches the two
 * percentage labels to the scroll view, with the two shares summing to 100.
 */
package com.ralsavik.tcm.views.trends;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralsavik.chart.views.PercentageTextView;
import com.ralsavik.chart.views.ScrollCallback;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.views.RelaxationBar;

/**
 * 运动量报表的 item.
 */
public class TrendsBodyItem extends LinearLayout {

    private TextView dateView = null;
    private RelaxationBar bar = null;
    private PercentageTextView activeView = null;
    private PercentageTextView relaxView = null;

    public TrendsBodyItem(Context context) {
        super(context);

        initViews(context);
    }

    public TrendsBodyItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public TrendsBodyItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    /**
     * Called from every constructor. Inflating with this as the root attaches the layout as
     * children, so each findViewById searches this row's own views.
     */
    private void initViews(Context context) {
        View container = inflate(context, R.layout.trends_body_item, this);

        dateView = (TextView) container.findViewById(R.id.trends_body_item_date);
        bar = (RelaxationBar) container.findViewById(R.id.trends_body_item_bar);
        activeView = (PercentageTextView) container.findViewById(R.id.trends_body_item_active);
        relaxView = (PercentageTextView) container.findViewById(R.id.trends_body_item_relax);
    }

    /**
     * 填充视图.
     *
     * @param container
     * 		scroll_view.
     * @param date
     * 		日期.
     * @param relaxPercentage
     * 		放松度百分比.
     */
    public void bind(ScrollView container, String date, int relaxPercentage) {
        // Both percentage views are also passed to the bar's animation as scroll callbacks.
        // activeView gets 100 - relaxPercentage, so a relax value of 70 shows 30 active.
        dateView.setText(date);

        //条形图 Color
        bar.startAnimation(container, relaxPercentage, new ScrollCallback[]{activeView, relaxView});

        //休息百分比
        relaxView.attach(container, relaxPercentage);

        //运动百分比
        activeView.attach(container, 100 - relaxPercentage);
    }
}
