/*
 * Draws a figure as two stacked halves, each half its own child view, and animates the eyes, the
 * hand and optional pulsing rings on the upper half. The outer class owns every drawable, anchor
 * point, animator and paint, and both inner views read them while drawing. The drawables must be
 * loaded before either inner view is built, because their setup reads the body bounds. setEnabled
 * is passed on to the upper view, which animates only while enabled. The two flag setters switch
 * the rings that the upper view draws.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralsavik.chart.animation.ValueTransition;
import com.ralsavik.chart.views.VectorView;
import com.ralsavik.tcm.R;

/**
 * A linear layout that draws an animated woman figure, split into an upper and a lower half,
 * with optional pulsing ECG and band markers.
 * <br/><br/><b>XML attributes</b>
 * <br/>See {@link R.styleable#HumanView HumanView Attributes}
 */

public class HumanView extends LinearLayout {

    // paint related
    private int bandColor = 0x80FFE88E;
    private int ecgColor = 0x808EB9FF;
    private Paint bandPaint = null, ecgPaint = null;
    private Drawable bodyDrawable = null, eyesDrawable = null, handDrawable = null;
    private Point eyesPoint = null, handPoint = null, handPivotPoint = null,
            ecgPoint = null, bandPoint = null;

    private ValueTransition eyesAnimator = null,
            handAnimator = null,
            pulseAnimator = null;
    private boolean bandEnabled = false;
    private boolean ecgEnabled = false;

    private OverlayView overlayView = null;

    public HumanView(Context context) {
        super(context);
        initViews(context, null, 0);
    }

    public HumanView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs, 0);
    }

    public HumanView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, attrs, defStyleAttr);
    }

    private void initViews(Context context, AttributeSet attrs, int defStyleAttr) {
        // This runs before overlayView exists, which is why the overridden setEnabled checks
        // overlayView for null.
        setEnabled(false);
        // Must run before the inner views are built, because BodyView's field initializer and both
        // inner constructors read bodyDrawable's bounds.
        loadDrawables();
        overlayView = new OverlayView(context, attrs, defStyleAttr);
        LayoutParams overlayParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        overlayParams.weight = 1;

        BodyView bodyView = new BodyView(context, attrs, defStyleAttr);
        LayoutParams bodyParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        bodyParams.weight = 1;

        setOrientation(VERTICAL);
        // With a weight sum of 2 and a weight of 1 on each child, the overlay gets the top half of
        // the height and the body gets the bottom half.
        setWeightSum(2f);
        addView(overlayView, overlayParams);
        addView(bodyView, bodyParams);

        eyesAnimator = new ValueTransition(1500L, 60, 0, 2);
        handAnimator = new ValueTransition(600L, -560, 360, 2);
        pulseAnimator = new ValueTransition(1000L, 0, 359, 1);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.HumanView, defStyleAttr, 0);

        // attribute 0 is the band color, attribute 1 the ECG color
        bandColor = typedArray.getColor(0, bandColor);
        ecgColor = typedArray.getColor(1, ecgColor);

        // The paints are built after the XML colors are read, so any override applies. Both
        // defaults have an alpha of 0x80, so the rings are half transparent.
        bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bandPaint.setColor(bandColor);
        ecgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ecgPaint.setColor(ecgColor);

        // The TypedArray must be recycled after the last read and never used again.
        typedArray.recycle();
    }

    private void loadDrawables() {
        // The sizes passed here become the drawable bounds, and the points below are offsets in
        // that same 320 by 548 space, so they move with the body.
        bodyDrawable = loadScaledDrawable(R.drawable.ic_woman_body, 320, 548);
        eyesDrawable = loadScaledDrawable(R.drawable.ic_woman_eyes, 66, 18);
        handDrawable = loadScaledDrawable(R.drawable.ic_woman_hand, 134, 84);
        eyesPoint = new Point(124, 68);
        handPoint = new Point(178, 150);
        handPivotPoint = new Point(10, 10);
        ecgPoint = new Point(180, 190);
        bandPoint = new Point(72, 286);
    }

    /**
     * Whatever the resource's own size, the drawable is drawn into a box at the origin of the
     * given width and height.
     */
    private Drawable loadScaledDrawable(int resId, int intrinsicWidth, int intrinsicHeight) {
        Drawable d = ContextCompat.getDrawable(getContext(), resId);
        d.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        return d;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (overlayView != null) {
            overlayView.setEnabled(enabled);
        }
    }

    public void setEnabledBand(boolean enabledBand) {
        this.bandEnabled = enabledBand;

        invalidate();
    }

    public void setEnabledEcg(boolean enabledEcg) {
        this.ecgEnabled = enabledEcg;

        invalidate();
    }

    private class BodyView extends VectorView {

        /**
         * Half the body height, 548 / 2 = 274. This is both the height range of this view and how
         * far the body is shifted up.
         */
        private int bodyOffsetY = bodyDrawable.getBounds().height() / 2;

        public BodyView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            bodyOffsetY = bodyDrawable.getBounds().height() / 2;
            setDataRange(bodyDrawable.getBounds().width(), bodyOffsetY);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            beginScaled(canvas);
            // Shifting up by 274 puts body rows 274 to 548 into the 0 to 274 range set in the
            // constructor, so this view shows the lower half.
            canvas.translate(0, -bodyOffsetY);
            bodyDrawable.draw(canvas);
            endScaled(canvas);
        }
    }

    private class OverlayView extends VectorView {

        public OverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            setEnabled(false);
            // Same width as the body but half its height, and the body is drawn unshifted, so this
            // view shows the upper half.
            setDataRange(bodyDrawable.getBounds().width(), bodyDrawable.getBounds().height() / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            beginScaled(canvas);
            bodyDrawable.draw(canvas);
            if (isEnabled()) {
                // eyes
                canvas.save(Canvas.ALL_SAVE_FLAG);
                // The eye height factor is the animator value divided by 10, capped at 1. A value
                // of 5 gives v = 0.5, deltaY = 0.5 * 18 = 9, and eyes drawn 9 high starting 9
                // lower, so the bottom edge stays fixed while the eyes close upward from below.
                float v = Math.min(1f, (float) eyesAnimator.getValue() / 10f);
                float deltaY = (1f - v) * eyesDrawable.getBounds().height();
                canvas.translate(eyesPoint.x, eyesPoint.y + deltaY);
                canvas.scale(1f, v);
                eyesDrawable.draw(canvas);
                canvas.restore();
                // hand
                canvas.save(Canvas.ALL_SAVE_FLAG);
                // The animator value times 0.04 gives degrees, so a value of 100 turns the hand 4
                // degrees about the point (10, 10) of the hand, which is (188, 160) in body space.
                float angle = (float) handAnimator.getValue() / (float) 20.0 * 0.8f;
                canvas.translate(handPoint.x, handPoint.y);
                canvas.rotate(angle, handPivotPoint.x, handPivotPoint.y);
                handDrawable.draw(canvas);
                canvas.restore();
                if (ecgEnabled || bandEnabled) {
                    // p is the sine of the animator value in degrees. At 0 the radii are 12 and
                    // 15, at 90 they are 18 and 22, and at 270 (p = -1) they are 6 and 8.
                    float p = (float) Math.sin((double) pulseAnimator.getValue() * Math.PI / 180.0);
                    if (ecgEnabled) {
                        drawRings(canvas, ecgPoint.x, ecgPoint.y, p, ecgPaint);
                    }
                    if (bandEnabled) {
                        drawRings(canvas, bandPoint.x, bandPoint.y, p, bandPaint);
                    }
                }
                // Asks for the upper half of the content area to be redrawn, which schedules the
                // next frame. The animation keeps running only while this branch is taken, and it
                // stops once the view is disabled.
                invalidate(contentLeft, contentTop, contentLeft + contentWidth, contentTop + contentHeight / 2);
            } else {
                // When disabled, the eyes and hand are drawn at their anchor points, neither
                // squashed nor turned.
                canvas.save(Canvas.ALL_SAVE_FLAG);
                canvas.translate(eyesPoint.x, eyesPoint.y);
                eyesDrawable.draw(canvas);
                canvas.restore();
                canvas.save(Canvas.ALL_SAVE_FLAG);
                canvas.translate(handPoint.x, handPoint.y);
                handDrawable.draw(canvas);
                canvas.restore();
            }
            endScaled(canvas);
        }

        /**
         * Paint fills by default, so these are two filled circles. The outer ring shows only where
         * it goes past the inner one, and it grows slightly faster with p.
         */
        private void drawRings(Canvas canvas, float cx, float cy, float p, Paint paint) {
            canvas.drawCircle(cx, cy, 12 + 6 * p, paint);
            canvas.drawCircle(cx, cy, 15 + 7 * p, paint);
        }
    }
}
