package com.ralsavik.tcm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.ralsavik.chart.animation.ValueTransition;
import com.ralsavik.chart.views.ScrollCallback;
import com.ralsavik.chart.views.VectorView;

/**
 * VectorView extension class to show relaxation pie.
 */

public class RelaxationPie extends VectorView {
    private RectF bounds;
    private Paint leftPaint, rightPaint;
    private boolean ready = false;

    /**
     * progress is the right half's share on a 0..1000 scale, so the default of 500 splits the oval
     * evenly.
     */
    private int progress = 500;
    private ValueTransition animator = null;

    public RelaxationPie(Context context) {
        super(context);
        initialize();
    }

    public RelaxationPie(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RelaxationPie(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * This only changes the paints, so the new colors show at the next draw. Passing false
     * restores the colors set in initialize.
     */
    public void setGrayOut(boolean grayOut) {
        if(grayOut) {
            leftPaint.setColor(0xFFE6E6E6);
            rightPaint.setColor(0xFFBDBDBD);
        } else {
            leftPaint.setColor(0xFF0DC578);
            rightPaint.setColor(0xFF17BEFA);
        }
    }

    /**
     * Animates progress toward percent * 10, so a percent of 0..100 covers the full 1000-unit
     * width. With a scroll view, the animation waits until onScrollWatchEnded fires. The callbacks are
     * only iterated then, so they must be non-null in that case.
     */
    public void startAnimation(final ScrollView scrollView, int percent,
                               final ScrollCallback[] callbacks) {
        //attach animator
        animator = new ValueTransition(500, progress, percent * 10);
        //check how to start
        if(scrollView != null) {
            // While this is false, onDraw keeps progress where it is.
            ready = false;
            //wait for scroll callback
            attachScrollListener(scrollView, new DetachCallback() {
                @Override
                public void onScrollWatchEnded() {
                    //mark ready
                    ready = true;
                    //trigger callback
                    for(ScrollCallback callback : callbacks) {
                        callback.onScrollWatchEnded();
                    }
                    //invalidate view
                    invalidate();
                }
            });
        } else {
            //ready immediately
            ready = true;
        }
        //invalidate view
        invalidate();
    }

    private void initialize() {
        //set view's canvas size
        setDataRange(1000, 1000);
        //initialize bounds
        bounds = new RectF(0, 0, 1000, 1000);
        //initialize left paint
        leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftPaint.setColor(0xFF0DC578);
        leftPaint.setStyle(Paint.Style.FILL);
        //initialize right paint
        rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightPaint.setColor(0xFF17BEFA);
        rightPaint.setStyle(Paint.Style.FILL);
    }

    /*
     * Override 'onDraw()' method
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //1. package view layout
        beginScaled(canvas);

        //2. draw (automated) scalable items
        //2-1. draw left arc
        canvas.save();
        // Both halves draw the whole oval, clipped on either side of x = 1000 - progress with a
        // 12-unit margin each, leaving a 24-unit gap. For example, progress 250 gives clip edges
        // at 738 and 762.
        canvas.clipRect(new RectF(0, 0, 1000 - progress - 12, 1000));
        canvas.drawOval(bounds, leftPaint);
        canvas.restore();
        //2-2. draw right arc
        canvas.save();
        canvas.clipRect(new RectF(1000-progress+12, 0, 1000, 1000));
        canvas.drawOval(bounds, rightPaint);
        canvas.restore();

        //3. unpackage view layout
        endScaled(canvas);

        //4. start animation
        if(!ready) return;
        // Progress is read after drawing, so each frame shows the value from the previous one. New
        // frames are requested until the transition finishes.
        if(animator != null) {
            //get value
            progress = animator.getValue();
            //check not finished
            if(!animator.isFinished()) invalidate();
        }
    }
}
