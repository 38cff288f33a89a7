/*
 * Draws a white heart whose opacity pulses through a fixed fade-in, hold and fade-out table.
 * animateTo restarts a ValueTransition, and onDraw reads its value as an index into the table,
 * requesting new frames until the transition finishes. The animator is shared under a lock between
 * animateTo and onDraw.
 */
package com.ralsavik.chart.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.graphics.PathParser;
import android.util.AttributeSet;

import com.ralsavik.chart.animation.ValueTransition;

public class HeartView extends VectorView {

    /**
     * 39 alpha steps: 0 rising to 255 by index 15, held through index 23, then falling back to 0.
     */
    static final int alphaTable[] = {0, 0, 0, 0, 1, 2, 4, 8, 14, 25, 55, 95, 135, 175, 215,
            255, 255, 255, 255, 255, 255, 255, 255, 255, 215, 175, 135, 95, 55, 25, 14, 8, 4, 2, 1, 0, 0, 0, 0};

    private final Object lock = new Object();
    private ValueTransition animator = null;
    private Paint heartPaint;
    private Path heartPath;

    public HeartView(Context context) {
        super(context);
        init();
    }

    public HeartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setDataRange(24, 24);
        heartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        heartPaint.setColor(0xFFFFFFFF);
        heartPaint.setStyle(Paint.Style.FILL);
        // The path data lies within 2..22 on both axes, inside the 24×24 data range set above.
        heartPath = PathParser.createPathFromPathData("M16.4,4C14.6,4 13,4.9 12,6.3C11,4.9 9.4,4 7.6,4C4.5,4 2,6.5 2,9.6C2,14 12,22 12,22s10,-8 10,-12.4C22,6.5 19.5,4 16.4,4z");
        animator = new ValueTransition(100L, 0, 0);
    }

    public void animateTo(int stageId) {
        if (stageId < 0) return;
        synchronized (lock) {
            // Negative ids are ignored; otherwise the transition restarts with the stage id and
            // the table's index range, 0 to 38.
            animator.restart(stageId, 0, alphaTable.length - 1);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        beginScaled(canvas);
        int alpha = 0xFF;
        synchronized (lock) {
            int stage = animator.getValue();
            // An index outside the table leaves alpha fully opaque.
            if (stage >= 0 && stage < alphaTable.length)
                alpha = alphaTable[stage];
            // Requesting another frame from onDraw keeps the pulse running without a timer.
            if (!animator.isFinished())
                invalidate();
        }
        // The alpha goes in the top byte over white RGB.
        heartPaint.setColor((alpha << 24) | 0xFFFFFF);
        canvas.drawPath(heartPath, heartPaint);
        endScaled(canvas);
    }

}
