// A plain stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served; only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws the given line data sets scaled to the data's min and max, with axis labels on both
 * sides and below, a legend under the plot and the description while enabled. Without data it
 * shows the no-data text. Markers and pinch zoom are kept as settings only: this chart takes no
 * touches.
 */
public class LineChart extends View {
    private LineData data;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.rgb(247, 189, 51);
    private boolean drawMarkers = true;
    private boolean pinchZoom = false;
    private boolean drawGridBackground = false;
    private int maxVisibleValueCount = 100;
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    /** Drops the data and redraws, so the no-data text shows. */
    public void clear() {
        data = null;
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public void setDrawMarkers(boolean enabled) {
        drawMarkers = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** Values are drawn only while the data holds fewer entries than this. */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public Description getDescription() {
        return description;
    }

    /** null leaves no description to draw. */
    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(noDataTextColor);
            paint.setTextSize(12 * dp);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, w / 2, h / 2, paint);
            return;
        }
        float axisText = 10 * dp, legendText = legend.getTextSize() * dp;
        float left = 4 * axisText, right = w - 4 * axisText, top = axisText;
        float bottom = h - 2 * axisText - 2 * legendText;
        float[] b = data.getBounds();
        // The plot spans exactly the data's min and max here, so the extreme points touch its
        // edges; MPAndroidChart's YAxis adds 10 percent space above and below by default.
        float xMin = b[0], xMax = b[1] > b[0] ? b[1] : b[0] + 1, yMin = b[2], yMax = b[3] > b[2] ? b[3] : b[2] + 1;
        float sx = (right - left) / (xMax - xMin), sy = (bottom - top) / (yMax - yMin);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }
        // axis labels, every step a multiple of the axis granularity
        paint.setColor(Color.BLACK);
        paint.setTextSize(axisText);
        paint.setTextAlign(Paint.Align.CENTER);
        // Here the X labels are drawn under the plot; MPAndroidChart's XAxis sits at the top
        // unless its position is changed.
        float step = labelStep(xAxis, xMax - xMin, 6);
        for (float x = (float) Math.ceil(xMin / step) * step; x <= xMax; x += step) {
            canvas.drawText(xAxis.getFormattedLabel(x), left + (x - xMin) * sx, bottom + 1.2f * axisText, paint);
        }
        for (float y = (float) Math.ceil(yMin / (step = labelStep(axisLeft, yMax - yMin, 5))) * step; y <= yMax; y += step) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(axisLeft.getFormattedLabel(y), left - axisText / 2, bottom - (y - yMin) * sy, paint);
        }
        for (float y = (float) Math.ceil(yMin / (step = labelStep(axisRight, yMax - yMin, 5))) * step; y <= yMax; y += step) {
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(axisRight.getFormattedLabel(y), right + axisText / 2, bottom - (y - yMin) * sy, paint);
        }
        // lines, circles and values
        boolean valuesFit = data.getEntryCount() < maxVisibleValueCount;
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = left + (e.getX() - xMin) * sx, py = bottom - (e.getY() - yMin) * sy;
                if (i == 0) path.moveTo(px, py);
                else path.lineTo(px, py);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                if (set.isDrawCirclesEnabled()) canvas.drawCircle(px, py, 4 * dp, paint);
                if (set.isDrawValuesEnabled() && valuesFit) {
                    paint.setTextAlign(Paint.Align.CENTER);
                    // Values are labelled with the left axis's formatter here; MPAndroidChart uses
                    // the data set's own value formatter.
                    canvas.drawText(axisLeft.getFormattedLabel(e.getY()), px, py - 5 * dp, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * dp);
            canvas.drawPath(path, paint);
        }
        // legend: a colour square and the label of each set
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(legendText);
        paint.setTextAlign(Paint.Align.LEFT);
        float lx = left, ly = h - legendText / 2;
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(lx, ly - legendText * 0.8f, lx + legendText * 0.8f, ly, paint);
            paint.setColor(Color.BLACK);
            String label = set.getLabel() != null ? set.getLabel() : "";
            canvas.drawText(label, lx + legendText, ly, paint);
            lx += legendText * 1.5f + paint.measureText(label);
        }
        if (description != null && description.isEnabled()) {
            paint.setTextSize(8 * dp);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), right, bottom - axisText / 2, paint);
        }
    }

    /** The label step: range / maxLabels rounded up to a whole number of granularity steps. */
    private static float labelStep(AxisBase axis, float range, int maxLabels) {
        float g = axis.getGranularity() > 0 ? axis.getGranularity() : 1f;
        return g * (float) Math.max(1, Math.ceil(range / maxLabels / g));
    }
}
