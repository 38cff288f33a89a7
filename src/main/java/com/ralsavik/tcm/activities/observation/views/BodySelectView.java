/*
 * Base for the body-region views. Each constructor loads the subclass's icon and makes the view
 * clickable and focusable with a transparent background. onDraw then paints the icon between
 * beginScaled and endScaled, using the view's current drawable state.
 */
package com.ralsavik.tcm.activities.observation.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.ralsavik.chart.views.VectorView;

public abstract class BodySelectView extends VectorView {
    public BodySelectView(Context context) {
        super(context);
        initIcon(context);
    }

    public BodySelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initIcon(context);
    }

    public BodySelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initIcon(context);
    }

    protected Drawable iconDrawable = null;

    protected abstract int getResourceId();

    /**
     * getResourceId is called here while the superclass is still being built, before any subclass
     * fields are set, so implementations must return a constant, as the shown subclasses do.
     */
    private void initIcon(Context context) {
        setClickable(true);
        setFocusable(true);
        iconDrawable = ContextCompat.getDrawable(context, getResourceId());
        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());

        // The data range is the icon's intrinsic size, the same size as the bounds set just above.
        setDataRange(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());

        StateListDrawable stateListDrawable = new StateListDrawable();
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        stateListDrawable.addState(
                new int[] {android.R.attr.state_pressed, android.R.attr.state_activated},
                colorDrawable);
        stateListDrawable.addState(new int[] {android.R.attr.state_activated}, colorDrawable);
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, colorDrawable);
        // Every state, the empty catch-all included, maps to the same transparent drawable, so
        // pressing or activating leaves the background unchanged and any visual feedback must come
        // from the icon.
        stateListDrawable.addState(new int[] {}, colorDrawable);
        setBackground(stateListDrawable);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        beginScaled(canvas);
        // The icon is given the view's state on each draw so that a stateful icon drawable can
        // follow pressed and activated.
        iconDrawable.setState(getDrawableState());
        iconDrawable.draw(canvas);
        endScaled(canvas);
    }
}
