/*
 * Animates a number in a text view from currentPosition to targetPosition once counting starts.
 * Counting starts at once when no ScrollView is given, or else when the view sits above the bottom
 * of the anchor ScrollView or onScrollWatchEnded is called. onDraw then steps the value from a
 * ValueTransition, invalidating itself until the value reaches the target. A dot count divides the
 * raw integer by a power of ten for display. All text goes through formatValue, which subclasses
 * override.
 */
package com.ralsavik.chart.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.ralsavik.at202.R;
import com.ralsavik.chart.animation.ValueTransition;

import java.util.Locale;

public class ProgressTextView extends AppCompatTextView implements ViewTreeObserver.OnScrollChangedListener, ScrollCallback {

    private ScrollView anchor = null;
    /**
     * Gate for onDraw; it stays false until the view is in range, a null scroll view is given, or
     * onScrollWatchEnded is called.
     */
    private boolean active = false;
    private ValueTransition animator = null;
    /**
     * Raw integers; when dot digits are set, they are shown divided by scaleFactor.
     */
    private int currentPosition = 0, targetPosition = 0;
    private float scaleFactor = 1;
    private String format = "%1$d";

    public ProgressTextView(Context context) {
        super(context);
        readAttributes(null, 0);
    }

    public ProgressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public ProgressTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    /**
     * Missing attributes fall back to the fields' current values, 0, and the animator is built
     * from the result; the TypedArray must be recycled after use.
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressTextView, defStyle, 0);
        currentPosition = array.getInteger(R.styleable.ProgressTextView_initialPosition, currentPosition);
        targetPosition = array.getInteger(R.styleable.ProgressTextView_position, targetPosition);
        animator = new ValueTransition(500L, currentPosition, targetPosition);
        array.recycle();
    }

    /**
     * When dot digits are set, formatValue passes a float, so the pattern must accept one.
     */
    public void setFormat(String formatPattern) {
        format = formatPattern;
        setText(formatValue(currentPosition));
    }

    public void setFormatTextColor(int color) {
        setTextColor(color);
    }

    public void attach(ScrollView scrollView, int target) {
        attachWithTarget(scrollView, target, 0);
    }

    /**
     * Keeps currentPosition as the start value, so a later call counts on from where the last one
     * stopped.
     */
    public void attachWithTarget(ScrollView scrollView, int target, int dot) {
        anchor = scrollView;
        targetPosition = target;
        scaleFactor = 1;
        // Example: dot 2 gives scaleFactor 100 and the format %1$.02f, so a raw 1234 shows as
        // 12.34, using the default locale's decimal mark.
        for (int i = 0; i < dot; ++i)
            scaleFactor *= 10;
        if (dot == 0)
            format = "%1$d";
        else
            format = "%1$.0" + dot + "f";
        setText(formatValue(currentPosition));
        animator = new ValueTransition(500L, currentPosition, targetPosition);
        // With a scroll view, counting waits for onScrollChanged or onLayout; without one, it
        // starts on the next draw.
        if (scrollView != null) {
            getViewTreeObserver().addOnScrollChangedListener(this);
        } else {
            active = true;
        }
    }

    /**
     * Like attachWithTarget, but it also sets the start value and passes duration to the
     * transition in place of 500.
     */
    public void attachWithDuration(ScrollView scrollView, int source, int target, int dot, int duration) {
        anchor = scrollView;
        currentPosition = source;
        targetPosition = target;
        scaleFactor = 1;
        for (int i = 0; i < dot; ++i)
            scaleFactor *= 10;
        if (dot == 0)
            format = "%1$d";
        else
            format = "%1$.0" + dot + "f";
        setText(formatValue(currentPosition));
        animator = new ValueTransition(duration, currentPosition, targetPosition);
        if (scrollView != null) {
            getViewTreeObserver().addOnScrollChangedListener(this);
        } else {
            active = true;
        }
    }

    /**
     * Also resets the display to integer format.
     */
    public void setPosition(int value) {
        jumpTo(value, 0);
    }

    /**
     * Shows the value at once and stops counting. currentPosition takes the new value.
     */
    public void jumpTo(int value, int dot) {
        targetPosition = value;
        scaleFactor = 1;
        for (int i = 0; i < dot; ++i)
            scaleFactor *= 10;
        if (dot == 0)
            format = "%1$d";
        else
            format = "%1$.0" + dot + "f";
        currentPosition = value;
        setText(formatValue(targetPosition));
        // Clearing active stops onDraw from stepping; the animator is kept but not read until
        // something sets active again.
        active = false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling snaps to the target and replaces the animator with one that holds at the
        // target; enabling only refreshes the text.
        if (!enabled) {
            currentPosition = targetPosition;
            animator = new ValueTransition(500L, currentPosition, targetPosition);
        }
        setText(formatValue(currentPosition));
    }

    @Override
    public void onScrollWatchEnded() {
        getViewTreeObserver().removeOnScrollChangedListener(this);
        active = true;
        invalidate();
    }

    protected String formatValue(int pos) {
        // An int goes to %d patterns; once scaleFactor is not 1, a float goes to the %f pattern.
        if (scaleFactor == 1)
            return String.format(Locale.getDefault(), format, pos);
        else
            return String.format(Locale.getDefault(), format, pos / scaleFactor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!active) return;
        // Each frame pulls the transition's value and requests another frame; the loop ends when
        // the value equals targetPosition.
        if (currentPosition != targetPosition) {
            currentPosition = animator.getValue();
            setText(formatValue(currentPosition));
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Checks position after layout, so a view that is already in range starts without waiting
        // for a scroll.
        if (anchor != null)
            onScrollChanged();
    }

    @Override
    public void onScrollChanged() {
        int[] coords = new int[2];
        Rect hitRect = new Rect();
        anchor.getHitRect(hitRect);
        getLocationOnScreen(coords);
        // Compares the view's top on screen with the bottom of the anchor's hit rectangle.
        // Starting happens once, since the listener removes itself.
        if (coords[1] < hitRect.bottom) {
            getViewTreeObserver().removeOnScrollChangedListener(this);
            active = true;
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the scroll listener so the tree observer no longer calls this view.
        getViewTreeObserver().removeOnScrollChangedListener(this);
    }

}
