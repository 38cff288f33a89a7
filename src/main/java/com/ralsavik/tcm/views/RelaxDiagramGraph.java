/*
 * Draws a one-day chart of heart rate and relaxation level that can be zoomed and dragged. setData
 * must run first. Under a lock it turns a report into data-space geometry, with x in minutes since
 * the day's midnight and y as (211 - bpm) * 8 on a data area 1448 units high, and it also builds a
 * packed minute-to-sample map and maps of time labels. onDraw then paints per-segment colour
 * gradients, rectangles from the report's sleep segments and high levels, solid and dashed
 * heart-rate curves, the bpm axis, time ticks that depend on zoom, and a tooltip cursor. Each data
 * x goes through scaleX using the viewport's zoom and left edge, and a drag moves the cursor by
 * turning the touch x back into a minute.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.chart.views.InteractiveChart.InteractiveVectorView;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.report.DailyReport;
import com.ralsavik.tcm.report.RelaxSegment;
import com.ralsavik.tcm.report.SleepSegment;
import com.ralsavik.tcmmodule.managers.ViewLevelManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Extends the interactive vector view, so the inherited viewport (left edge and width in data
 * units) and the content rectangle drive every conversion from data to pixels here.
 */
public class RelaxDiagramGraph extends InteractiveVectorView {
    /**
     * Minute of the day last chosen by a drag; drawCursor shows the first sample at or after it.
     * It starts at 0, so before any drag the cursor sits on the first sample.
     */
    private float viewOffset = 0;

    /**
     * Rest heart rate from the report in bpm. The horizontal marker line is drawn only when it is
     * above zero and the device level is at least 3.
     */
    private int markerValue = 0;

    /**
     * A polyline in data coordinates (minutes and scaled bpm) that becomes screen pixels only when
     * drawn, so zooming or dragging needs no rebuild.
     */
    private class ChartSegment{
        private LinkedList<PointF> points = new LinkedList<>();
        private void addPoint(float x, float y) {
            PointF tp = new PointF(x, y);
            points.add(tp);
        }

        /**
         * ys is pixels per data-y unit, viewportShift is the negated viewport left and originX is
         * the content's left edge. Fewer than two points draws nothing.
         */
        private void drawSegments(Canvas canvas, Paint paint, float pxPerMinute, float ys, float viewportShift, float originX) {
            int count = points.size();
            if (count < 2) {
                return;
            }

            PointF tp0 = points.get(0);
            // Each y is scaled into pixels and moved down by the content top. Each x goes through
            // the same scaleX mapping as the time labels and cursor, so the curve lines up with
            // them.
            float xx0 = scaleX(tp0.x, pxPerMinute, viewportShift, originX), yy0 = contentTop + scaleY(tp0.y, ys);
            for (int i = 1; i < count; i++) {
                PointF tp1 = points.get(i);
                float xx1 = scaleX(tp1.x, pxPerMinute, viewportShift, originX), yy1 = contentTop + scaleY(tp1.y, ys);
                // Points are joined in insertion order, so they must be added from left to right.
                canvas.drawLine(xx0, yy0, xx1, yy1, paint);
                xx0 = xx1;
                yy0 = yy1;
            }
        }
    }

    /**
     * setData holds this lock while it rebuilds the lists, and onDraw holds it while painting
     * fills and overlays, so that section never sees half-rebuilt lists.
     */
    private final Object lock = new Object();
    /**
     * Set in onLayoutUpdated; onDraw clips to it, so layout must happen before the first draw.
     */
    private RectF clipBounds = null;
    /**
     * Fill paints for each segment, matched by index with fillPaths. setData adds to both lists in
     * the same step, and onDraw reads fillPaths.get(i) for each paint. Null means there is no
     * data.
     */
    private LinkedList<Paint> segmentPaints = null;
    private Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint axisBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int leftInset;
    private int leftMargin;
    private int labelGap;

    /**
     * Solid heart-rate curves, one for each relax segment with a duration above zero.
     */
    ArrayList<ChartSegment> rangeSegments = null;
    /**
     * Dashed connectors from the end of one segment to the start of the next, plus a final run to
     * the end of the day.
     */
    ArrayList<ChartSegment> lineSegments = null;
    private LinkedList<Path> fillPaths = null;

    /**
     * Rectangles over sleep segments, over the span from the sleep time of day to past midnight,
     * and over runs of levels 999 and above.
     */
    private LinkedList<Path> activePaths = null;
    /**
     * Rectangles over runs of stage 1 inside sleep segments, painted after activePaths so they sit
     * on top.
     */
    private LinkedList<Path> inactivePaths = null;
    /**
     * Sampled minutes from valueMap, sorted ascending; drawCursor scans them in order.
     */
    private LinkedList<Integer> cursorTimes = new LinkedList<>();
    /**
     * Each map links label text to its minute. Every 10-minute label goes into exactly one map,
     * the coarsest interval (240, 120, 60, 30 or 10 minutes) it falls on, so zooming in adds the
     * finer maps on top of the coarser ones.
     */
    private HashMap<String, Integer> tickLabels240;
    private HashMap<String, Integer> tickLabels120;
    private HashMap<String, Integer> tickLabels60;
    private HashMap<String, Integer> tickLabels30;
    private HashMap<String, Integer> tickLabels10;
    /**
     * Maps a minute of the day to heart rate plus 1024 times the relax value. A later sample at
     * the same whole minute overwrites an earlier one.
     */
    private HashMap<Integer, Integer> valueMap = new HashMap<>();
    /**
     * Start and end minute pairs for each overlay rectangle added to activePaths.
     */
    private LinkedList<Point> rangePoints = new LinkedList<>();
    private String bpmUnit;
    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint stagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint axisTextPaint;
    private TextPaint timeTextPaint;
    /**
     * Pixel size from resources. It sets the length of each dash and gap and the space left below
     * the content for time labels.
     */
    private int lineSize;
    /**
     * Width of a padded label. A tick level is shown only when its spacing in pixels is larger
     * than this width.
     */
    private float timeLabelWidth;
    private int timeLabelY;
    /**
     * Strip along the bottom 32 data units (1416 to 1448), spanning the full data width.
     */
    private RectF bottomBar = null;
    private TextPaint tooltipTextPaint;
    private Paint tooltipPaint;
    /**
     * Data width in minutes, from the day's midnight to the next one; set to 10 when the report
     * has no relax segments.
     */
    private int totalWidth = 0;
    /**
     * Level read at construction. Below 2, every segment uses one basic colour; at 3 or more, the
     * rest-rate marker line is also drawn.
     */
    private int deviceLevel = 0;
    /**
     * Data x where an open run of levels 999 and above began, or -1 when no run is open.
     */
    private float pendingX = -1;

    public RelaxDiagramGraph(Context context) {
        super(context);
        initView(context);
    }

    public RelaxDiagramGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RelaxDiagramGraph(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // The curve and outline paints use setShadowLayer, which hardware-accelerated drawing
        // supports only for text on older Android releases.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        deviceLevel = ViewLevelManager.getRiViewUnlock(context);
        bandPaint.setColor(0xFFE0E0E0);
        activePaint.setColor(0xFF5560A5);
        activePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setColor(0xFF19A298);
        inactivePaint.setStyle(Paint.Style.FILL);

        tickLabels240 = new HashMap<>();
        tickLabels120 = new HashMap<>();
        tickLabels60 = new HashMap<>();
        tickLabels30 = new HashMap<>();
        tickLabels10 = new HashMap<>();
        axisTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        timeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        int stage_color = ContextCompat.getColor(context, R.color.colorSleepDiagramTrack);

        trackPaint.setColor(ContextCompat.getColor(context, R.color.colorSleepDiagramTrack));
        stagePaint.setColor(ContextCompat.getColor(context, R.color.colorSleepStageNone));
        trackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        stagePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        Resources resource = context.getResources();
        bpmUnit = resource.getString(R.string.bpm);
        axisTextPaint.setTextSize(resource.getDimension(R.dimen.diagram_text_size));
        axisTextPaint.setTextAlign(Paint.Align.RIGHT);
        timeTextPaint.setTextSize(resource.getDimension(R.dimen.diagram_text_size));
        timeTextPaint.setTextScaleX(0.8f);
        timeTextPaint.setTextAlign(Paint.Align.CENTER);
        // Padded with spaces so labels appear only at a spacing that leaves room around them; the
        // cast drops the fraction.
        timeLabelWidth = (int) timeTextPaint.measureText("  00:00  ");
        lineSize = resource.getDimensionPixelSize(R.dimen.diagram_line_size);
        curvePaint.setColor(0xFF3CA49B);
        curvePaint.setShadowLayer(2f, 0f, 1f, 0x80000000);
        curvePaint.setStrokeWidth(4f);
        curvePaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(stage_color);
        gridPaint.setStrokeWidth(2f);
        gridPaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(getResources().getColor(R.color.white));
        outlinePaint.setShadowLayer(2f, 0f, 1f, 0x80000000);
        outlinePaint.setStrokeWidth(4f);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStyle(Paint.Style.STROKE);

        dashPaint.setColor(0xff888888);
        dashPaint.setStrokeWidth(3f);
        dashPaint.setStyle(Paint.Style.STROKE);
        // Each dash and each gap is twice the line size.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{lineSize * 2, lineSize * 2}, 0));
        axisBackgroundPaint.setColor(0xA0FFFFFF);
        axisBackgroundPaint.setStyle(Paint.Style.FILL);
        tooltipTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tooltipTextPaint.setTextSize(resource.getDimension(R.dimen.diagram_text_size));
        tooltipTextPaint.setColor(Color.WHITE);

        tooltipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tooltipPaint.setStrokeWidth(4f);
        tooltipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tooltipPaint.setColor(0xFF404040);

        tickPaint.setColor(Color.argb(64, 0, 0, 0));
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(1f);
        // The axis column must fit the wider of a three-digit value and the unit string.
        float w1 = axisTextPaint.measureText("200"), w2 = axisTextPaint.measureText(bpmUnit);
        float w = w1 > w2 ? w1 : w2;
        leftMargin = resource.getDimensionPixelSize(R.dimen.diagram_left);
        // The left inset is that width plus a margin on each side; drawAxis right-aligns its
        // labels at leftInset - leftMargin.
        leftInset = 2 * leftMargin + (int) w;

        labelGap = resource.getDimensionPixelSize(R.dimen.diagram_text_bottom);
        int rightInset = resource.getDimensionPixelSize(R.dimen.diagram_right);
        int bottomInset = resource.getDimensionPixelSize(R.dimen.diagram_bottom);

        // The padding reserves the axis column on the left and room below the content for the time
        // labels.
        setPadding(leftInset, 0, rightInset, bottomInset);

        // totalWidth is still 0 here, so this bar has no width until setData replaces it.
        bottomBar = new RectF(0, 1416, totalWidth, 1448);
    }

    /**
     * Places the time label baseline below the content bottom: one digit's height plus two line
     * sizes of gap.
     */
    @Override
    protected void onLayoutUpdated() {
        super.onLayoutUpdated();
        Rect bounds = new Rect();
        timeTextPaint.getTextBounds("0", 0, 1, bounds);
        timeLabelY = contentHeight  + bounds.height() + 2 * lineSize;
        // The clip starts at the left padding, so the chart's content never paints over the axis
        // column.
        clipBounds = new RectF(getPaddingLeft(), 0, getWidth(), getHeight());
    }

    /**
     * Rebuilds all geometry for the day given by today from the report. When relax segments are
     * present, x runs in whole minutes from local midnight to the next midnight, and each sample's
     * y comes from valueToY. When there are none, the data width drops to 10 and the fill and
     * curve lists are set to null, so onDraw skips them. In both cases the data size is updated
     * and a redraw is requested.
     */
    public void setData(Calendar today, DailyReport report) {
        synchronized (lock) {
            tickLabels60.clear();
            tickLabels30.clear();
            tickLabels10.clear();
            cursorTimes.clear();
            valueMap.clear();

            if (report.relaxSegments != null) {
                markerValue = report.restHeartRate;
                Calendar fromDate = Calendar.getInstance();
                Calendar toDate = Calendar.getInstance();
                // Clearing the milliseconds first makes both bounds exact, because set() leaves
                // the millisecond field untouched.
                fromDate.setTimeInMillis(0);
                fromDate.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
                toDate.setTimeInMillis(0);
                // In the default lenient Calendar, hour 24 rolls over to the next midnight.
                toDate.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 24, 0, 0);
                long from = fromDate.getTimeInMillis();
                // start holds the end minute of the previous segment and tempPos its last y; both
                // stay 0 until a segment sets them.
                int start = 0;
                int tempPos = 0;
                totalWidth = minutesSince(toDate, from);
                fillPaths = new LinkedList<>();
                segmentPaints = new LinkedList<>();
                rangeSegments = new ArrayList<>();
                lineSegments = new ArrayList<>();
                rangePoints.clear();
                activePaths = new LinkedList<>();
                inactivePaths = new LinkedList<>();

                int count = report.relaxSegments.size();
                for (int i = 0; i < count; i++) {
                    RelaxSegment re0 = report.relaxSegments.get(i);
                    int cnt = re0.heartRates.length;
                    if (cnt == 0) {
                        continue;
                    }

                    int low0 = valueToY(re0.heartRates[0]);
                    // While start is still 0, the connector begins level with this first sample,
                    // so the dashed line runs flat from minute 0.
                    if (start == 0) {
                        tempPos = low0;
                    }

                    int pos0 = minutesSince(re0.startTime, from);
                    ChartSegment series = new ChartSegment();
                    // The connector steps from the previous end to this start. When the heights
                    // differ, it goes vertically to their midpoint, across at that height, then
                    // vertically again; for tempPos 800 and low0 880 it crosses at 840.
                    series.addPoint(start, tempPos);
                    if (tempPos != low0) {
                        series.addPoint(start, (tempPos + low0) / 2);
                        series.addPoint(pos0, (tempPos + low0) / 2);
                    }
                    series.addPoint(pos0, low0);
                    lineSegments.add(series);

                    ChartSegment rangeSeries = new ChartSegment();
                    rangeSeries.addPoint(pos0, low0);
                    int pos1 = minutesSince(re0.endTime, from);
                    // The next connector begins where this segment ends, even when the segment is
                    // skipped below because it has zero width.
                    start = pos1;
                    int dist = pos1 - pos0;
                    // A zero-width segment adds no fill, paint, solid curve or range, which keeps
                    // fillPaths and segmentPaints the same length.
                    if (dist == 0) {
                        tempPos = low0;
                        continue;
                    }

                    // One colour per sample. With no positions given, LinearGradient spreads the
                    // colours evenly from pos0 to pos1, which matches the even x spacing of the
                    // samples below.
                    int[] colors = new int[cnt];
                    colors[0] = colorFor(re0.relaxValues[0]);
                    markRange(pos0, re0.relaxValues[0], false);
                    // Heart rate and relax value are packed into one int. For 72 bpm and level 5
                    // the value is 72 + 5120 = 5192, which drawCursor splits with % and / 1024.
                    valueMap.put(pos0, re0.heartRates[0] + 1024 * re0.relaxValues[0]);
                    for (int j = 1; j < cnt - 1; j++) {
                        // Inner samples are spaced evenly by index. With pos0 100, pos1 160 and 5
                        // samples, j = 1, 2 and 3 fall at 115, 130 and 145; the first and last
                        // samples are handled outside the loop.
                        float xx = (float) dist * j / (cnt - 1) + pos0;
                        int cdiValue = re0.heartRates[j] + 1024 * re0.relaxValues[j];
                        // Keys are truncated to whole minutes, so nearby samples can share a key,
                        // and the later one wins.
                        valueMap.put((int) xx, cdiValue);
                        rangeSeries.addPoint(xx, valueToY(re0.heartRates[j]));
                        colors[j] = colorFor(re0.relaxValues[j]);
                        markRange(xx, re0.relaxValues[j], false);
                    }

                    valueMap.put(pos1, re0.heartRates[cnt - 1] + 1024 * re0.relaxValues[cnt - 1]);
                    // This forced call closes any run still open at the segment end, so no
                    // high-level run spans two segments.
                    markRange(pos1, re0.relaxValues[cnt - 1], true);
                    // Saved as the starting height for the next connector.
                    tempPos = valueToY(re0.heartRates[cnt - 1]);
                    rangeSeries.addPoint(pos1, tempPos);

                    rangeSegments.add(rangeSeries);

                    colors[cnt - 1] = colorFor(re0.relaxValues[cnt - 1]);

                    Path fill = new Path();
                    // The fill band covers data y 240 to 1440, which valueToY gives for 181 bpm
                    // down to 31 bpm.
                    RectF src = new RectF(pos0, 30 * 8, pos1 + 0.0f, 180 * 8);
                    fill.addRect(src, Path.Direction.CW);
                    fillPaths.add(fill);

                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL);
                    // A segment with one sample uses a solid colour, because LinearGradient needs
                    // at least two colours.
                    if (colors.length > 1) {
                        Shader shader = new LinearGradient(pos0, 0, pos1, 0, colors, null, Shader.TileMode.CLAMP);
                        paint.setShader(shader);
                    } else {
                        paint.setColor(colors[0]);
                    }

                    segmentPaints.add(paint);
                }

                // Final dashed run from the last segment's end to the end of the day, at the last
                // height.
                ChartSegment series = new ChartSegment();
                series.addPoint(start, tempPos);
                series.addPoint(totalWidth, tempPos);
                lineSegments.add(series);

                // Each sleep segment adds an overlay rectangle and a range pair; segments whose
                // end is not after their start are skipped.
                for (SleepSegment seg : report.sleepSegments) {
                    int pos0 = minutesSince(seg.startTime, from);
                    int pos1 = minutesSince(seg.endTime, from);
                    int rsz = pos1 - pos0;
                    if (rsz <= 0) {
                        continue;
                    }
                    rangePoints.add(new Point(pos0, pos1));
                    // stages are spread evenly across pos0..pos1, and each run of state 1 becomes
                    // an inactive overlay.
                    int dist = seg.stages.length;
                    int f = -1;
                    for (int i = 0; i < dist; i++) {
                        if (seg.stages[i] == 1) {
                            if (f == -1) {
                                f = i;
                            }
                        } else {
                            // A run of stage 1 ends at index i, the first stage after it.
                            if (f != -1) {
                                addGapPath(pos0, pos1, dist, f, i);
                                f = -1;
                            }
                        }
                    }
                    if (f != -1) {
                        addGapPath(pos0, pos1, dist, f, dist - 1);
                    }
                    Path fill = new Path();
                    RectF src = new RectF(pos0, 240, pos1 + 0.0f, 1440);
                    fill.addRect(src, Path.Direction.CW);
                    activePaths.add(fill);
                }

                // Zero means no sleep time. Otherwise an overlay runs from that time to one hour
                // past the day's end, which is beyond the data width.
                if (report.sleepTimeOfDay != 0) {
                    int pos0 = minutesBetween(report.sleepTimeOfDay, from);
                    int pos1 = minutesSince(toDate, from) + 60;
                    int rsz = pos1 - pos0;

                    if (rsz > 0) {
                        rangePoints.add(new Point(pos0, pos1));
                        Path fill = new Path();
                        RectF src = new RectF(pos0, 240, pos1 + 0.0f, 1440);
                        fill.addRect(src, Path.Direction.CW);
                        activePaths.add(fill);
                    }
                }

                // Labels are built for the same midnight-to-midnight range as the data.
                buildTimeLabels(fromDate, toDate);

                bottomBar = new RectF(0, 1416, totalWidth, 1448);
                // The cursor stops at every sampled minute. They are sorted ascending so
                // drawCursor can stop at the first one at or after the drag position.
                cursorTimes.addAll(valueMap.keySet());
                Collections.sort(cursorTimes);
                // A data height of 1448 matches the range of valueToY: 211 bpm gives 0 and 30 bpm
                // gives 1448.
                setDataSize(totalWidth, 1448);
                invalidate();
            } else {
                totalWidth = 10;
                segmentPaints = null;
                rangeSegments = null;
                setDataSize(totalWidth, 1448);
                bottomBar = new RectF(0, 1416, totalWidth, 1448);
                invalidate();
            }
        }
    }

    /**
     * Turns a range of stage indexes into a rectangle inside the segment's minute span. Positions
     * use integer math, multiplying before dividing. For pos0 100, pos1 160, 12 stages and indexes
     * 3 to 6, the rectangle runs from minute 115 to 130. Zero stages or zero width add nothing.
     */
    private void addGapPath(int pos0, int pos1, int dist, int f, int i) {
        if (dist == 0) {
            return;
        }

        int nn = pos1 - pos0;
        if (nn == 0) {
            return;
        }

        int ps0 = f * nn / dist + pos0;
        int ps1 = i * nn / dist + pos0;

        Path fill = new Path();
        RectF source = new RectF(ps0, 30 * 8, ps1 + 0.0f, 180 * 8);
        fill.addRect(source, Path.Direction.CW);
        inactivePaths.add(fill);
    }

    // Levels of 999 and above open a range that the next lower level (or a forced call) closes
    private void markRange(float xx, int cdi, boolean force) {
        // While a run is open, more high levels are ignored until a lower level or the forced call
        // at the segment end closes it at xx. For example, levels 500, 999, 999 and 400 at x 0,
        // 10, 20 and 30 open a run at 10 and close it at 30, giving the range 10 to 30.
        if (pendingX >= 0) {
            if (cdi >= 999 && !force) {
                return;
            }

            rangePoints.add(new Point((int) pendingX, (int) xx));
            Path path = new Path();
            RectF rect = new RectF(pendingX, 240, xx, 1440);
            path.addRect(rect, Path.Direction.CW);
            activePaths.add(path);
            pendingX = -1;
        } else if (cdi >= 999 && !force) {
            pendingX = xx;
        }
    }

    /**
     * Walks in 10-minute steps from the start, rounded up to a multiple of 10, through the end
     * inclusive, and files each label by its place in a 240-minute cycle. Cycle position 0 goes to
     * the 4-hour map, 120 to the 2-hour map, 60 and 180 to the hourly map, 30, 90, 150 and 210 to
     * the half-hourly map, and every other position to the 10-minute map. The cycle counts from
     * the start, so labels line up with clock hours when the start is midnight, as setData passes.
     */
    private void buildTimeLabels(Calendar start, Calendar end) {
        long first = start.getTimeInMillis(), last = end.getTimeInMillis();
        int startYear = start.get(Calendar.YEAR), startMonth = start.get(Calendar.MONTH), startDay = start.get(Calendar.DATE);
        // Rounds up to a multiple of 10: minute 7 becomes 10, and 20 stays 20.
        int startHour = start.get(Calendar.HOUR_OF_DAY), startMinute = (start.get(Calendar.MINUTE) + 9) / 10 * 10;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(0);
        cal.set(startYear, startMonth, startDay, startHour, startMinute, 0);
        long labelTime = cal.getTimeInMillis();

        String s;
        while (labelTime <= last) {
            cal = Calendar.getInstance();
            cal.setTimeInMillis(labelTime);
            if (labelTime == last) {
                // The end instant is labelled 24:00 instead of the next day's 00:00.
                s = "24:00";
            } else {
                s = TimeFormatter.format(cal, "HH:mm");
            }

            // Label position in whole minutes from the start, in the same x units as the data.
            int minutes = (int) ((labelTime - first) / 60000);
            switch (startMinute) {
                case 0:
                    tickLabels240.put(s, minutes);
                    break;
                case 60:
                    tickLabels60.put(s, minutes);
                    break;
                case 30:
                    tickLabels30.put(s, minutes);
                    break;
                case 90:
                    tickLabels30.put(s, minutes);
                    break;
                case 120:
                    tickLabels120.put(s, minutes);
                    break;
                case 150:
                    tickLabels30.put(s, minutes);
                    break;
                case 180:
                    tickLabels60.put(s, minutes);
                    break;
                case 210:
                    tickLabels30.put(s, minutes);
                    break;
                default:
                    tickLabels10.put(s, minutes);
                    break;
            }
            labelTime += 10 * 60 * 1000;
            // Wraps at 240 so the same pattern repeats every four hours.
            startMinute = (startMinute + 10) % 240;
        }
    }

    /**
     * Paints in layers. Fills and overlays are drawn under the lock; then the optional bottom bar,
     * the marker line and the curves. The axis, time labels and cursor come last, after the canvas
     * is restored.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The saved state rc is restored before the axis and labels, so neither the clip nor the
        // zoom transform set below affects them.
        int rc = canvas.save();
        canvas.clipRect(clipBounds);
        drawBackground(canvas);

        // sx is the zoom factor, data width over visible width, and viewportShift shifts by the
        // viewport's left edge.
        float sx = dataWidth / viewport.width(), viewportShift = -viewport.left;
        synchronized (lock) {
            int src = canvas.save();
            drawBaseLayer(canvas, true, false);

            if (segmentPaints != null) {
                int cnt = segmentPaints.size();

                // fillPaths and segmentPaints always have the same length, so index i pairs each
                // fill with its gradient.
                for (int i = 0; i < cnt; i++) {
                    Paint paint = segmentPaints.get(i);
                    canvas.drawPath(fillPaths.get(i), paint);
                }

                // Replaces the colour set in initView on every draw.
                inactivePaint.setColor(0xFF0EBAFA);
                // Overlays are drawn after the gradients, and the stage-1 runs are drawn last, so
                // they stack in that order.
                for (Path path : activePaths) {
                    canvas.drawPath(path, activePaint);
                }
                for (Path path : inactivePaths) {
                    canvas.drawPath(path, inactivePaint);
                }
            }

            drawOverlay(canvas);
            canvas.restoreToCount(src);
        }

        // Runs only when the view is zoomed. The bottom bar is drawn in data units by undoing the
        // shift and scaling x by 1 / sx, and this transform stays in effect until
        // restoreToCount(rc).
        if (sx != 1.0f) {
            canvas.translate(-viewportShift, 0);
            canvas.scale(1.0f / sx, 1);
            canvas.drawRect(bottomBar, trackPaint);

        }

        drawMarkerLine(canvas);

        if (deviceLevel >= 3) {
            if (markerValue > 0) {
                // Rest-rate marker in pixels: with contentHeight 905 and a rest rate of 60, ym =
                // 905 * 150 / 181 = 750.
                int ym = contentHeight * (210 - markerValue) / 181;
                canvas.drawLine(leftInset, ym, contentRight, ym, curvePaint);
            }
        }

        // Pixels per minute: for a 1440-minute day, 720 px of content and zoom 2, this gives 1.0.
        float pxPerMinute = sx * contentWidth / totalWidth;

        if (rangeSegments != null) {
            // Converts data y to pixels. With contentHeight 724, each unit is 0.5 px, so 61 bpm (y
            // 1200) lands 600 px below the content top.
            float r2 = contentHeight / 1448.0f;
            for (ChartSegment series : rangeSegments) {
                series.drawSegments(canvas, outlinePaint, pxPerMinute, r2, viewportShift, contentLeft);
            }


            // lineSegments is built together with rangeSegments, so the same null check covers it.
            for (ChartSegment series : lineSegments) {
                series.drawSegments(canvas, dashPaint, pxPerMinute, r2, viewportShift, contentLeft);
            }
        }

        canvas.restoreToCount(rc);

        // Drawn after the restore, on top of the clipped chart, in view pixels.
        drawAxis(canvas, pxPerMinute, viewportShift, contentLeft);

        drawTimeLabels(canvas, pxPerMinute, viewportShift, contentLeft);
    }

    /**
     * Draws tick lines from one sixth of the content height down to its bottom, with labels below,
     * for each interval whose spacing in pixels exceeds timeLabelWidth. At 0.3 px per minute and a
     * 40 px label width, only the 4-hour labels fit (72 px), while the 2-hour ones (36 px) are
     * hidden. The cursor is drawn last, over the ticks.
     */
    private void drawTimeLabels(Canvas canvas, float pxPerMinute, float viewportShift, float originX) {
        float ys0 = contentHeight * 30 / 180;
        float ys1 = contentTop + contentHeight;
        if (totalWidth > 0) {
            if (240 * pxPerMinute > timeLabelWidth) {
                for (String s : tickLabels240.keySet()) {
                    int pos = tickLabels240.get(s);
                    float xs = scaleX(pos, pxPerMinute, viewportShift, originX);

                    canvas.drawLine(xs, ys0, xs, ys1, tickPaint);
                    canvas.drawText(s, xs, timeLabelY, timeTextPaint);
                }
            }

            if (120 * pxPerMinute > timeLabelWidth) {
                for (String s : tickLabels120.keySet()) {
                    int pos = tickLabels120.get(s);
                    float xs = scaleX(pos, pxPerMinute, viewportShift, originX);

                    canvas.drawLine(xs, ys0, xs, ys1, tickPaint);
                    canvas.drawText(s, xs, timeLabelY, timeTextPaint);
                }
            }

            if (60 * pxPerMinute > timeLabelWidth) {
                for (String s : tickLabels60.keySet()) {
                    int pos = tickLabels60.get(s);
                    float xs = scaleX(pos, pxPerMinute, viewportShift, originX);

                    canvas.drawLine(xs, ys0, xs, ys1, tickPaint);
                    canvas.drawText(s, xs, timeLabelY, timeTextPaint);
                }
            }
            if (30 * pxPerMinute > timeLabelWidth) {
                for (String s : tickLabels30.keySet()) {
                    int pos = tickLabels30.get(s);
                    float xs = scaleX(pos, pxPerMinute, viewportShift, originX);

                    canvas.drawLine(xs, ys0, xs, ys1, tickPaint);
                    canvas.drawText(s, xs, timeLabelY, timeTextPaint);
                }
            }

            if (10 * pxPerMinute > timeLabelWidth) {
                for (String s : tickLabels10.keySet()) {
                    int pos = tickLabels10.get(s);
                    float xs = scaleX(pos, pxPerMinute, viewportShift, originX);

                    canvas.drawLine(xs, ys0, xs, ys1, tickPaint);
                    canvas.drawText(s, xs, timeLabelY, timeTextPaint);
                }
            }
        }

        drawCursor(canvas, pxPerMinute, viewportShift, originX);
    }

    /**
     * Draws a line and a tooltip at the first sampled minute at or after viewOffset. If the drag
     * lies past the last sample, or there is no data, nothing is drawn.
     */
    private void drawCursor(Canvas canvas, float pxPerMinute, float viewportShift, float originX) {
        Integer nextKey = null;
        for (Integer key : cursorTimes) {
            if (key >= viewOffset) {
                nextKey = key;
                break;
            }
        }

        if (nextKey == null) {
            return;
        }

        // The key comes from valueMap itself, because both lists are filled and cleared together
        // in setData, so the lookup finds a value.
        int value = valueMap.get(nextKey);
        // Unpacks what setData stored. The remainder is the heart rate, shown with the unit; this
        // holds for rates from 0 to 1023 with relax values of zero or above.
        int cdi = value % 1024;
        int phase = value / 1024;
        float xs = scaleX(nextKey, pxPerMinute, viewportShift, originX);

        canvas.drawLine(xs, contentTop, xs, contentTop + contentHeight, tooltipPaint);

        // Converts minutes since midnight to clock time: 605 becomes 10:05.
        int hour = nextKey / 60, minutes = nextKey % 60;
        String s0 = String.format("%02d:%02d", hour, minutes);

        for (Point point : rangePoints) {
            if (point.x <= nextKey && point.y > nextKey) {
                break;
            }
        }

        String s1 = cdi + bpmUnit;
        Rect rect0 = new Rect();
        Rect rect1 = new Rect();
        tooltipTextPaint.getTextBounds(s0, 0, s0.length(), rect0);
        tooltipTextPaint.getTextBounds(s1, 0, s1.length(), rect1);

        // The tooltip spans from the content top to just above the tick area, which starts at one
        // sixth of the content height.
        float y0 = contentTop, y1 = contentHeight * 30 / 180 - labelGap * 0.5f;
        // The box width is the wider of the two texts plus one label gap on each side.
        float rectSize = Math.max(rect0.width(), rect1.width()) + 2 * labelGap;
        // Centres two text lines, spaced 1.3 line heights apart, in that box; y is the first
        // baseline.
        float y = y0 + (y1 - y0 - 2 * rect1.height() * 1.3f) / 2 + 1.3f * rect1.height() - 0.15f * rect1.height();
        float xx = !(xs + rectSize > contentRight) ? xs + labelGap : xs - rectSize + labelGap;

        // The tooltip flips to the left of the cursor when it would pass the right edge
        Path path = new Path();
        if (xs + rectSize > contentRight) {
            // The outline runs outward from the cursor line, with a point one label gap beyond the
            // box at mid-height.
            path.moveTo(xs, y0);
            path.lineTo(xs - rectSize, y0);
            path.lineTo(xs - rectSize - labelGap, (y0 + y1) / 2);
            path.lineTo(xs - rectSize, y1);
            path.lineTo(xs, y1);
            path.close();
            xx = xs - rectSize + labelGap;
        } else {
            path.moveTo(xs, y0);
            path.lineTo(xs + rectSize, y0);
            path.lineTo(xs + rectSize + labelGap, (y0 + y1) / 2);
            path.lineTo(xs + rectSize, y1);
            path.lineTo(xs, y1);
            path.close();
        }
        canvas.drawPath(path, tooltipPaint);

        canvas.drawText(s0, xx, y, tooltipTextPaint);
        canvas.drawText(s1, xx, y + 1.3f * rect1.height(), tooltipTextPaint);
    }

    /**
     * Draws a translucent strip behind the axis column, then right-aligned bpm labels from 30 to
     * 180 every 30, with grid lines across the view. At 210, which falls at y 0, the unit is drawn
     * instead of a number. Label y is contentHeight * (210 - value) / 180, so with contentHeight
     * 900 the label 120 lands at 450.
     */
    private void drawAxis(Canvas canvas, float pxPerMinute, float viewportShift, float originX) {
        canvas.drawRect(new RectF(0, 0, leftInset, contentHeight), axisBackgroundPaint);

        int xx = leftInset - leftMargin, cd = getWidth();
        for (int cdi = 30; cdi <= 210; cdi += 30) {
            int y = contentHeight * (210 - cdi) / 180;
            if (cdi == 210) {
                canvas.drawText(bpmUnit, xx, y + labelGap + axisTextPaint.getTextSize(), axisTextPaint);
            } else {
                canvas.drawText("" + cdi, xx, y - labelGap, axisTextPaint);
                // Grid lines start at data minute 1 mapped through scaleX, so their left end moves
                // with the drag.
                float xxs = scaleX(1, pxPerMinute, viewportShift, originX);
                canvas.drawLine(xxs, y, cd, y, gridPaint);
            }
        }
    }

    /**
     * Inverts scaleX for the touch point, turning pixels into a data minute. With the viewport
     * starting at 300 and 720 minutes wide over 720 px of content, a drag 60 px right of
     * contentLeft gives minute 360.
     */
    @Override
    protected void onDrag(float dragX, float dragY) {
        super.onDrag(dragX, dragY);
        viewOffset = (dragX - contentLeft) * viewport.width() / contentWidth + viewport.left;
        invalidate();
    }

    /**
     * Whole minutes from start to date, truncated toward zero; spans the size of a day fit easily
     * in an int.
     */
    private int minutesSince(Calendar date, long start) {
        return (int) ((date.getTimeInMillis() - start) / 60000);
    }

    /**
     * The same conversion for two raw millisecond values.
     */
    private int minutesBetween(long d1, long d2) {
        return (int) ((d1 - d2) / 60000);
    }

    /**
     * Maps a relax level to an ARGB colour. Below 0 it returns a translucent black and below 13 a
     * fixed opaque colour. From 13 to 87 it uses three linear blends, each starting at the
     * previous band's end colour. At 88 or more it returns one final colour, so the result is
     * continuous across every band edge.
     */
    private int colorFor(int cdi) {
        if (deviceLevel < 2) {
            return getResources().getColor(R.color.colorStatsRelaxationBasic);
        }

        if (cdi < 0) {
            return 0x20000000;
        }
        if (cdi < 13) {
            return 0xFF00C578;
        }
        // Linear blends between neighbouring colours over bands of 25
        if (cdi < 38) {
            int w0 = 38 - cdi;
            int w1 = cdi - 13;
            // At level 25, weights 13 and 12 give r 72, g 215 and b 152, which is 0xFF48D798.
            int r = (0 * w0 + 151 * w1) / 25;
            int g = (197 * w0 + 236 * w1) / 25;
            int b = (120 * w0 + 187 * w1) / 25;
            return r << 16 | 0xFF000000 | g << 8 | b;
        }
        if (cdi < 63) {
            int w0 = 63 - cdi;
            int w1 = cdi - 38;
            int r = (151 * w0 + 134 * w1) / 25;
            int g = (236 * w0 + 235 * w1) / 25;
            int b = (187 * w0 + 243 * w1) / 25;
            return r << 16 | 0xFF000000 | g << 8 | b;
        }
        if (cdi < 88) {
            int w0 = 88 - cdi;
            int w1 = cdi - 63;
            int r = (134 * w0 + 14 * w1) / 25;
            int g = (235 * w0 + 186 * w1) / 25;
            int b = (243 * w0 + 250 * w1) / 25;
            return r << 16 | 0xFF000000 | g << 8 | b;
        }

        // Equals the end colour of the last band (14, 186, 250), so the colour does not jump at
        // 88.
        return 0xFF0EBAFA;
    }

    /**
     * Shifts x by the viewport's left edge, scales it to pixels and adds the content left. At 1.0
     * px per minute with the viewport left at 300, minute 360 is 60 px right of originX.
     */
    private float scaleX(float xx, float pxPerMinute, float viewportShift, float originX) {
        return pxPerMinute * (xx + viewportShift) + originX;
    }

    private float scaleY(float yy, float sy) {
        return sy * yy;
    }

    /**
     * Higher rates give smaller y, so they plot nearer the top: 61 bpm maps to 1200 and 211 bpm to
     * 0.
     */
    private int valueToY(int n) {
        return (211 - n) * 8;
    }

}
