/*
 * Plots resting heart-rate readings on the TrendsView chart as dots joined by a solid line.
 * setData parses a semicolon-separated list of time:bpm pairs into the point list under a lock and
 * then requests a redraw. onDraw reads the same list under that lock and maps each point through
 * the base class's timeToX and valueToY. One dashed gray line runs from time zero to the first
 * reading at that reading's level. Another crosses the full width at the last reading's level.
 */
package com.ralsavik.tcm.views.trends;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.ralsavik.chart.views.TrendsView;
import com.ralsavik.tcm.R;

import java.util.LinkedList;

/**
 * 静息心率报表。
 */
public class RestingTrendsView extends TrendsView {

    /**
     * Reused for every dot in onDraw, so no RectF is allocated per frame.
     */
    private RectF dotBounds;
    private Paint linePaint;
    //虚线
    private Paint dashedPaint2;
    private Paint dotPaint;
    //线宽
    private int strokeWidth;

    /**
     * Held by both setData and onDraw, so the point list is not cleared and refilled while it is
     * being drawn.
     */
    private final Object lock = new Object();

    private class RestingPoint {
        private long time;
        private int bpm;

        private RestingPoint(long time, int bpm) {
            this.time = time;
            this.bpm = bpm;
        }
    }

    private LinkedList<RestingPoint> points = new LinkedList<>();

    public RestingTrendsView(Context context) {
        super(context);
    }

    public RestingTrendsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RestingTrendsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initChart(Context context) {
        super.initChart(context);

        setRange(30, 100, 10, context.getString(R.string.bpm));
        Resources resources = context.getResources();
        dotBounds = new RectF();
        strokeWidth = resources.getDimensionPixelOffset(R.dimen.diagram_line_size);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(getResources().getColor(R.color.light_sea_green));
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setStyle(Paint.Style.STROKE);

        dashedPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashedPaint2.setColor(Color.GRAY);
        dashedPaint2.setStrokeWidth(strokeWidth);
        dashedPaint2.setStyle(Paint.Style.STROKE);
        // Each dash and each gap is twice the line width, and the pattern starts with no phase
        // offset.
        dashedPaint2.setPathEffect(new DashPathEffect(new float[]{strokeWidth * 2,
                strokeWidth * 2}, 0));

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(getResources().getColor(R.color.light_sea_green));
        dotPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * @param data data format: [timestamp]:[value];
     */
    public void setData(final String data) {
        synchronized (lock) {
            points.clear();
            // For "1000:62;2000:65;" the split yields two segments, and both are kept. Empty
            // segments from a trailing or doubled semicolon are skipped. A non-numeric field
            // throws NumberFormatException out of the method, leaving the list cleared or partly
            // filled and skipping invalidate.
            String[] segments = data.split(";");
            for (String segment : segments) {
                if (segment.length() == 0)
                    continue;
                String[] values = segment.split(":");
                if (values.length != 2)
                    continue;
                long time = Long.parseLong(values[0]);
                int bpm = Integer.parseInt(values[1]);
                // Only readings from 30 to 180 inclusive are kept, even though the axis set in
                // initChart runs from 30 to 100.
                if (bpm >= 30 && bpm <= 180) {
                    points.add(new RestingPoint(time, bpm));
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // A value of -1 means no previous point yet, so the first point gets the dashed
            // lead-in instead of a connecting segment.
            float lastX = -1f, lastY = -1f;
            for (RestingPoint point : points) {
                float x = timeToX(point.time);
                float y = valueToY(point.bpm);
                if (lastX != -1f) {
                    canvas.drawLine(lastX, lastY, x, y, linePaint);
                } else {
                    canvas.drawLine(timeToX(0), y, x, y, dashedPaint2);
                }
                // Draws a filled circle of radius strokeWidth centred on the point.
                dotBounds.set(x - strokeWidth, y - strokeWidth, x + strokeWidth, y +
                        strokeWidth);
                canvas.drawOval(dotBounds, dotPaint);
                lastX = x;
                lastY = y;
            }
            // Runs only when at least one point was drawn. An empty list leaves just the base
            // chart.
            if (lastY != -1f) {
                canvas.drawLine(0, lastY, contentWidth, lastY, dashedPaint2);
            }
        }
    }
}
