/*
 * Draws a pie of coloured wedge slices in a 200-unit square and reveals it by clipping to a
 * growing clockwise sector that starts at 12 o'clock. Both setData methods rebuild the slices
 * under a lock and reset complete. The reveal advances only after complete is set, either at once
 * or when scroll watching ends. onDraw drives the animation by invalidating itself each frame
 * until the sweep reaches 360 degrees.
 */
package com.ralsavik.chart.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.ralsavik.chart.animation.ValueTransition;

public class PieDistributionChart extends VectorView implements VectorView.DetachCallback {

    /**
     * The full square, used as the oval for the reveal clip; its radius of 100 reaches past the
     * slices' radius of 80.
     */
    private RectF bounds;
    /**
     * Set when scroll watching ends, or at once when no scroll view is given; onDraw advances the
     * reveal only while it is true.
     */
    private boolean complete = false;
    /**
     * Reveal angle in degrees: 0 hides everything, 360 or more shows everything, and -1 shows
     * everything while waiting for complete.
     */
    private int sweepAngle = 0;
    private ValueTransition animator = null;
    private final Object lock = new Object();
    private Paint outlinePaint = null;
    /**
     * Parallel to slicePaths, one entry per colour; a null entry marks a slice with no fill.
     */
    private Paint[] fillPaints = null;
    private Path[] slicePaths = null;

    public PieDistributionChart(Context context) {
        super(context);
        init();
    }

    public PieDistributionChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieDistributionChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setDataRange(200, 200);
        bounds = new RectF(0, 0, 200, 200);
        animator = new ValueTransition(500L, 0, 360);
    }

    /**
     * colors and ratios are read in step, so ratios needs at least colors.length entries. Each
     * callback is told when this chart's scroll watch ends.
     */
    public void setDataWithCallback(ScrollView callbackView, final ScrollCallback[] callbacks, int[] colors, final double[] ratios) {
        synchronized (lock) {
            float offset = -90, sweep;
            int n = colors.length;
            fillPaints = new Paint[n];
            slicePaths = new Path[n];
            double total = 0;
            Paint fillPaint;
            Path path;
            for (int i = 0; i < n; ++i)
                total += ratios[i];
            for (int i = 0; i < n; ++i) {
                // Each slice gets its share of 360 degrees, starting at -90, which is 12 o'clock
                // in Android's clockwise angles. Example: ratios {1, 3} give 90 degrees from -90
                // and 270 degrees from 0.
                sweep = (float) (ratios[i] * 360 / total);
                path = new Path();
                // Wedge: from the centre, along the radius-80 arc, and back to the centre.
                path.moveTo(100, 100);
                path.addArc(new RectF(20, 20, 180, 180), offset, sweep);
                path.lineTo(100, 100);
                path.close();
                offset += sweep;
                // Colour 0 gets no fill but is still stroked with outlinePaint in onDraw.
                if (colors[i] == 0) {
                    fillPaint = null;
                } else {
                    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    fillPaint.setStrokeWidth(2);
                    fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    fillPaint.setColor(colors[i]);
                    // Replaced for each nonzero colour, so it ends up holding the last nonzero
                    // colour in the array, and onDraw strokes every slice with it at width 6.
                    outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    outlinePaint.setStrokeWidth(6);
                    outlinePaint.setStyle(Paint.Style.STROKE);
                    outlinePaint.setColor(colors[i]);
                }
                slicePaths[i] = path;
                fillPaints[i] = fillPaint;
            }
        }
        // sweepAngle keeps its previous value here; on a first call it is 0, so nothing shows
        // until complete becomes true.
        if (callbackView != null) {
            complete = false;
            attachScrollListener(callbackView, new VectorView.DetachCallback() {

                @Override
                public void onScrollWatchEnded() {
                    complete = true;
                    for (ScrollCallback cb : callbacks)
                        cb.onScrollWatchEnded();
                    invalidate();
                }

            });
        } else {
            // Without a scroll view, the reveal starts on the next draw.
            complete = true;
        }
        invalidate();
    }

    public void setData(int[] colors, double[] ratios) {
        synchronized (lock) {
            float offset = -90, sweep;
            int n = colors.length;
            fillPaints = new Paint[n];
            slicePaths = new Path[n];
            double total = 0;
            Paint fillPaint;
            Path path;
            for (int i = 0; i < n; ++i)
                total += ratios[i];
            for (int i = 0; i < n; ++i) {
                sweep = (float) (ratios[i] * 360 / total);
                path = new Path();
                path.moveTo(100, 100);
                path.addArc(new RectF(20, 20, 180, 180), offset, sweep);
                path.lineTo(100, 100);
                path.close();
                offset += sweep;
                if (colors[i] == 0) {
                    fillPaint = null;
                } else {
                    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    fillPaint.setStrokeWidth(2);
                    fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    fillPaint.setColor(colors[i]);
                    outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    outlinePaint.setStrokeWidth(6);
                    outlinePaint.setStyle(Paint.Style.STROKE);
                    outlinePaint.setColor(colors[i]);
                }
                slicePaths[i] = path;
                fillPaints[i] = fillPaint;
            }
        }
        complete = false;
        // -1 skips clipping, so the whole pie shows, and onDraw keeps redrawing until
        // onScrollWatchEnded sets complete.
        sweepAngle = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // With no data, this returns before beginScaled, so no scaled section is left without
            // its endScaled.
            if (slicePaths == null)
                return;
            beginScaled(canvas);
            // Clips to the sector from 12 o'clock through sweepAngle and rotates the slices by the
            // same angle. At 90 degrees, the visible quarter from 12 to 3 o'clock shows what lies
            // between 9 and 12 o'clock in the unrotated pie.
            if (sweepAngle < 360 && sweepAngle >= 0) {
                Path circleClip = new Path();
                circleClip.moveTo(100, 100);
                circleClip.lineTo(100, 0);
                circleClip.arcTo(bounds, -90, sweepAngle);
                circleClip.close();
                canvas.clipPath(circleClip);
                canvas.rotate(sweepAngle, 100, 100);
            }
            int n = slicePaths.length;
            for (int i = 0; i < n; ++i) {
                if (fillPaints[i] != null)
                    canvas.drawPath(slicePaths[i], fillPaints[i]);
                if (outlinePaint != null)
                    canvas.drawPath(slicePaths[i], outlinePaint);
            }
            endScaled(canvas);
            // With sweepAngle 0 and complete false, nothing is visible and no new frame is
            // requested. onScrollWatchEnded supplies the next invalidate.
            if (!complete) {
                if (sweepAngle == -1)
                    invalidate();
                return;
            }
            // Once the sweep reaches 360, no further frame is requested and the animator is no
            // longer read.
            if (sweepAngle >= 360)
                return;
            // Takes the animator's value and asks for another frame, looping until the value
            // reaches 360.
            sweepAngle = animator.getValue();
            invalidate();
        }
    }

    @Override
    public void onScrollWatchEnded() {
        complete = true;
        invalidate();
    }

}
