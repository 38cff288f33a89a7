/*
 * Builds a compound row view that inflates the task history item layout into itself and caches its
 * title, icon and start-time child views. All three constructors delegate to initViews, so the
 * child references are set no matter how the view is created.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;

public class TaskHistoryItem extends LinearLayout {

    private TextView titleView = null;
    private ImageView iconView = null;
    private TextView beginView = null;

    public TaskHistoryItem(Context context) {
        super(context);
        initViews(context);
    }

    public TaskHistoryItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TaskHistoryItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Passing this as the root attaches the layout as children and returns this view, so the
        // lookups below search the inflated subtree.
        View view = inflate(context, R.layout.task_history_item, this);
        titleView = (TextView)(view.findViewById(R.id.task_history_item_title));
        iconView = (ImageView)(view.findViewById(R.id.task_history_item_icon));
        beginView = (TextView)(view.findViewById(R.id.task_history_item_begin));
    }
}
