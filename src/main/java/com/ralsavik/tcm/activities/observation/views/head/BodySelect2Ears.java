/*
 * BodySelectView subclass tagged "EARS" whose getResourceId supplies the ic_symptom_head_ears
 * drawable; each of the three constructors chains to the matching superclass constructor and then
 * calls initTag.
 */
package com.ralsavik.tcm.activities.observation.views.head;

import android.content.Context;
import android.util.AttributeSet;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.observation.views.BodySelectView;

public class BodySelect2Ears extends BodySelectView{

    public BodySelect2Ears(Context context) {
        super(context);
        initTag();
    }

    public BodySelect2Ears(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTag();
    }

    public BodySelect2Ears(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTag();
    }

    /**
     * Called after super() returns, so the superclass constructor runs before this tag is set.
     */
    protected void initTag() {
        setTag("EARS");
    }

    @Override
    protected int getResourceId() {
        return R.drawable.ic_symptom_head_ears;
    }
}
