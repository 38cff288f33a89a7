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
 * VectorView extension class to show relaxation bar.
 */

public class RelaxationBar extends VectorView {
    private RectF barBounds;
    private Paint leftPaint, rightPaint;
    private boolean ready = false;

    /**
     * progress is the right bar's share on a 0..1000 scale, so the default of 500 splits the bar
     * evenly.
     */
    private int progress = 500;
    private ValueTransition animator = null;

    public RelaxationBar(Context context) {
        super(context);
        initialize();
    }

    public RelaxationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RelaxationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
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
        setDataRange(1000, 200);
        //initialize bounds
        barBounds = new RectF(0, 0, 1000, 200);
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
     * overridden 'onDraw' method
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //1. package view layout
        beginScaled(canvas);

        //2. draw (automated) scalable items
        //2-1. draw left bar
        canvas.save();
        // The split sits at x = 1000 - progress, with a 4-unit margin on each side and an 8-unit
        // gap in between. For example, progress 300 clips the left bar at 696 and starts the right
        // bar at 704.
        canvas.clipRect(new RectF(0, 0, 1000 - progress - 4, 200));
        canvas.drawRect(barBounds, leftPaint);
        canvas.restore();
        //2-2. draw right bar
        canvas.save();
        canvas.clipRect(new RectF(1000-progress+4, 0, 1000, 200));
        canvas.drawRect(barBounds, rightPaint);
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
