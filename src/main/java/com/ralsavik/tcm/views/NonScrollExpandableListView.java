/*
 * An expandable list that measures itself to the height of all its rows instead of the height its
 * parent offers, so all its rows are laid out at once.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

public class NonScrollExpandableListView extends ExpandableListView {
    public NonScrollExpandableListView(Context context) {
        super(context);
    }

    public NonScrollExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = View.MeasureSpec.AT_MOST;
        // 536,870,911 with AT_MOST is a bound large enough that the list measures every row and
        // reports their total height.
        int heightSize = (1 << 29) - 1;
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(heightSize, heightMode));
        // The measured height is written into the layout params, so the parent lays the list out
        // at its full content height.
        getLayoutParams().height = getMeasuredHeight();
    }
}
