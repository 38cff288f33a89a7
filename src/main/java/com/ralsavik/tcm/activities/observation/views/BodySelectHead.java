/*
 * Body-region view for the head: it supplies the head icon to the base class and tags itself with
 * a fixed string.
 */
package com.ralsavik.tcm.activities.observation.views;

import android.content.Context;
import android.util.AttributeSet;

import com.ralsavik.tcm.R;

public class BodySelectHead extends BodySelectView {
    public BodySelectHead(Context context) {
        super(context);
        setViewTag();
    }

    public BodySelectHead(Context context, AttributeSet attrs) {
        super(context, attrs);
        setViewTag();
    }

    public BodySelectHead(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setViewTag();
    }

    /**
     * Called in each constructor after super returns, so the tag is set once the icon has loaded.
     */
    protected void setViewTag() { setTag("head"); }
    @Override protected int getResourceId() { return R.drawable.ic_symptom_head; }
}
