/*
 * BodySelectView subclass tagged "KNEES" whose getResourceId supplies the ic_symptom_leg_knees
 * drawable; each of the three constructors chains to the matching superclass constructor and then
 * calls initTag.
 */
package com.ralsavik.tcm.activities.observation.views.leg;

import android.content.Context;
import android.util.AttributeSet;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.observation.views.BodySelectView;

public class BodySelect2Knees extends BodySelectView {

    public BodySelect2Knees(Context context) {
        super(context);
        initTag();
    }

    public BodySelect2Knees(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTag();
    }

    public BodySelect2Knees(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTag();
    }

    /**
     * Called after super() returns, so the superclass constructor runs before this tag is set.
     */
    protected void initTag() {
        setTag("KNEES");
    }

    @Override
    protected int getResourceId() {
        return R.drawable.ic_symptom_leg_knees;
    }
}
