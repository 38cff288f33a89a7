/*
 * Draws a scrollable, zoomable sleep chart: setData turns per-minute stage and posture arrays into
 * filled rectangle paths in data units, with minutes along x and rows 2 to 6 along y. It also
 * builds the time-of-day mark maps and the ordered run-start lists that the cursor tooltip
 * searches. computeLayout turns contentHeight into pixel row positions, and onDraw layers
 * captions, time markers, stage fills, the track strip, posture tags, row lines and the tooltip in
 * that order. onScroll moves the cursor, in minutes, to the touched x and redraws. setData holds
 * dataLock for its whole rebuild, and onDraw holds it only while drawing the five stage paths.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;

import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.chart.views.InteractiveChart.InteractiveVectorView;
import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.managers.ViewLevelManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SleepDiagramGraph extends InteractiveVectorView {
    /**
     * Guards the swap of the stage paths in setData against onDraw drawing them at the same
     * moment; the other data fields are read without it.
     */
    private final Object dataLock = new Object();

    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint nonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint wakePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint remPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint deepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Rebuilt in computeLayout so it covers everything right of the caption column; onDraw clips
     * to it after drawing the captions.
     */
    private Path clipPath = new Path();
    /**
     * The stage paths are in data units: x is the minute offset from the start time, and y is the
     * row band (wake 2–3, REM 3–4, light 4–5, deep 5–6, while "none" spans 2–6).
     */
    private Path nonePath = new Path();
    private Path wakePath = new Path();
    private Path remPath = new Path();
    private Path lightPath = new Path();
    private Path deepPath = new Path();
    /**
     * A thin strip in data units along the bottom of the deep band, sized to the full time range
     * by setData.
     */
    private RectF trackRect = null;

    private Paint upTagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint downTagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint leftTagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint rightTagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint upTagEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint downTagEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint leftTagEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint rightTagEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint tagTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Width of the "up" label text, used as the size unit for all posture tag geometry: the tag
     * box is 2 units wide and 1.4 units tall.
     */
    private float tagTextWidth = 0;
    private RectF tagRect = null;

    private TextPaint tooltipTextPaint;
    private Paint tooltipPaint;

    private String postureLabel;
    private String wakeLabel;
    private String remLabel;
    private String lightLabel;
    private String deepLabel;
    private String unknownPostureLabel = null;
    private String upLabel = null;
    private String downLabel = null;
    private String leftLabel = null;
    private String rightLabel = null;

    private TextPaint timeLabelPaint;
    private TextPaint startTimePaint;
    private TextPaint endTimePaint;

    private int leftMargin;
    private int lineWidth;
    private int postureRowY;
    private int wakeRowY;
    private int remRowY;
    private int lightRowY;
    private int deepRowY;
    private int timeLabelY;
    private int remTopY;
    private int postureLabelY;
    private int lightTopY;
    private int deepTopY;
    /**
     * Width of "  00:00  ", the smallest pixel spacing at which a level of time marks is drawn,
     * and the clearance kept from the start and end labels.
     */
    private float timeLabelWidth;

    private TextPaint labelPaint;
    private int labelPadding;
    private int timeLineY;
    private float cursorX = 0;

    /**
     * Start minutes of labelled stage runs, added in time order so the list is ascending;
     * drawCursorInfo scans it for the last start at or before the cursor. Runs of stage 0 and of
     * unknown stage codes are never added.
     */
    private LinkedList<Integer> segmentStarts = new LinkedList<>();
    private HashMap<Integer, SleepSegment> segmentsByStart = new HashMap<>();
    /**
     * Start minutes of every posture run, ascending, including runs with the "?" label.
     */
    private LinkedList<Integer> postureStarts = new LinkedList<>();
    private HashMap<Integer, SleepSegment> postureByStart = new HashMap<>();

    /**
     * Whole minutes from start time to end time, and the data width passed to setDataSize; it
     * stays 0 until setData runs.
     */
    private int totalMinutes = 0;
    private long startMillis = 0;
    /**
     * Any value above zero turns on the posture caption, the posture tags and the posture text in
     * the tooltip.
     */
    private int postureEnabled = 0;
    /**
     * The four mark maps key each "HH:mm" text to its minute offset, so two marks with the same
     * clock text (a span over 24 hours) keep only the later one.
     */
    private HashMap<String, Integer> twoHourMarks;
    private HashMap<String, Integer> hourMarks;
    private HashMap<String, Integer> halfHourMarks;
    private HashMap<String, Integer> tenMinuteMarks;
    /**
     * Posture code keyed by the start minute of each posture run; drawPostureTags sorts its keys
     * to rebuild the run order.
     */
    private SparseIntArray stageByIndex;

    /**
     * One run, covering minutes [startMinute, endMinute) from the start time, with the text shown
     * for it in the tooltip; this is not the report type that setData takes.
     */
    private class SleepSegment {
        private long startMinute;
        private long endMinute;
        private String label;
    }

    public SleepDiagramGraph(Context context) {
        super(context);
        initViews(context);
    }

    public SleepDiagramGraph(Context context, AttributeSet attr) {
        super(context, attr);
        initViews(context);
    }

    public SleepDiagramGraph(Context context, AttributeSet attr, int styleId) {
        super(context, attr, styleId);
        initViews(context);
    }


    /**
     * Sets up every paint and label, measures the captions to size the left padding, and forces
     * software rendering for this view.
     */
    private void initViews(Context context) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        postureEnabled = ViewLevelManager.getSleepViewUnlock(context);

        twoHourMarks = new HashMap<String, Integer>();
        hourMarks = new HashMap<String, Integer>();
        halfHourMarks = new HashMap<String, Integer>();
        tenMinuteMarks = new HashMap<String, Integer>();
        stageByIndex = new SparseIntArray();

        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        timeLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        startTimePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        endTimePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        trackPaint.setColor(ContextCompat.getColor(context, R.color.colorSleepDiagramTrack));
        nonePaint.setColor(ContextCompat.getColor(context, R.color.colorSleepStageNone));
        wakePaint.setColor(ContextCompat.getColor(context, R.color.colorSleepStageWake));
        remPaint.setColor(ContextCompat.getColor(context, R.color.colorSleepStageDream));
        lightPaint.setColor(ContextCompat.getColor(context, R.color.colorSleepStageLight));
        deepPaint.setColor(ContextCompat.getColor(context, R.color.colorSleepStageDeep));
        backgroundPaint.setColor(Color.argb(0xff, 0xf0, 0xf0, 0xf0));

        trackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        nonePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        wakePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        remPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        lightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        deepPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        Resources rm = context.getResources();

        unknownPostureLabel = "?";
        upLabel = rm.getString(R.string.sleep_posture_up);
        downLabel = rm.getString(R.string.sleep_posture_down);
        leftLabel = rm.getString(R.string.sleep_posture_left);
        rightLabel = rm.getString(R.string.sleep_posture_right);
        tagTextPaint.setTextSize(rm.getDimension(R.dimen.diagram_text_size));
        tagTextPaint.setColor(0xffffffff);
        tagTextPaint.setTextAlign(Paint.Align.CENTER);

        upTagPaint.setColor(0xff08636d);
        downTagPaint.setColor(0xff2b388f);
        leftTagPaint.setColor(0xff15b5ca);
        rightTagPaint.setColor(0xff424242);
        upTagEdgePaint.setColor(0x8008636d);
        downTagEdgePaint.setColor(0x802b388f);
        leftTagEdgePaint.setColor(0x8015b5ca);
        rightTagEdgePaint.setColor(0x80424242);

        // The tag unit comes from the "up" label alone, so longer posture labels can run past the
        // tag box.
        tagTextWidth = tagTextPaint.measureText(upLabel);
        tagRect = new RectF(0, 0, tagTextWidth * 2, tagTextWidth * 1.4f);

        tooltipTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tooltipTextPaint.setTextSize(rm.getDimension(R.dimen.diagram_text_size));
        tooltipTextPaint.setColor(0xffffffff);

        tooltipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tooltipPaint.setStrokeWidth(4);
        tooltipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tooltipPaint.setColor(0xff404040);

        labelPaint.setTextSize(rm.getDimension(R.dimen.diagram_text_size));
        labelPaint.setColor(ContextCompat.getColor(context, R.color.colorTextContent));
        labelPaint.setColor(ContextCompat.getColor(context, R.color.colorTextContent));

        timeLabelPaint.setTextSize(rm.getDimension(R.dimen.diagram_text_size));
        timeLabelPaint.setTextScaleX(0.8f);
        timeLabelPaint.setTextAlign(Paint.Align.CENTER);

        startTimePaint.setTextSize(rm.getDimension(R.dimen.diagram_text_size));
        startTimePaint.setTextScaleX(0.8f);
        startTimePaint.setColor(Color.argb(0xff, 0xea, 0x7e, 0x56));
        startTimePaint.setTextAlign(Paint.Align.LEFT);

        endTimePaint.setTextSize(rm.getDimension(R.dimen.diagram_text_size));
        endTimePaint.setTextScaleX(0.8f);
        endTimePaint.setColor(Color.argb(0xff, 0xea, 0x7e, 0x56));
        endTimePaint.setTextAlign(Paint.Align.RIGHT);

        // The cast truncates the measured width to whole pixels before it is stored as a float.
        timeLabelWidth = (int)timeLabelPaint.measureText("  00:00  ");

        if(postureEnabled > 0)
            postureLabel = rm.getString(R.string.sleep_posture);
        else
            postureLabel = "";
        wakeLabel = rm.getString(R.string.sleep_wake);
        remLabel = rm.getString(R.string.sleep_rem);
        lightLabel = rm.getString(R.string.sleep_light);
        deepLabel = rm.getString(R.string.sleep_deep);

        // The left padding makes room for the widest row caption plus leftMargin on both sides;
        // for example, leftMargin 16 and a widest caption of 60 px give 92 px.
        int maxCaptionWidth = 0;
        String[] labelTexts = new String[]{
                postureLabel, wakeLabel, remLabel, lightLabel, deepLabel
        };

        for(String labelText : labelTexts) {
            float captionWidth = labelPaint.measureText(labelText);
            if(maxCaptionWidth < captionWidth)
                maxCaptionWidth = (int) captionWidth;
        }
        leftMargin = rm.getDimensionPixelSize(R.dimen.diagram_left);
        // When posture is off, its caption is the empty string, so it adds no width here.
        int padding_left = leftMargin * 2 + maxCaptionWidth;
        int padding_right = rm.getDimensionPixelSize(R.dimen.diagram_right);
        int padding_bottom = rm.getDimensionPixelSize(R.dimen.diagram_bottom);
        labelPadding = rm.getDimensionPixelSize(R.dimen.diagram_text_bottom);
        lineWidth = rm.getDimensionPixelSize(R.dimen.diagram_line_size);

        gridPaint.setColor(ContextCompat.getColor(context, R.color.colorSleepStageNone));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(lineWidth);
        gridDashPaint.setColor(Color.argb(0xff, 0x60, 0x60, 0x60));
        gridDashPaint.setStyle(Paint.Style.STROKE);
        gridDashPaint.setStrokeWidth(1);
        gridDashPaint.setPathEffect(new DashPathEffect(new float[]{lineWidth * 4, lineWidth * 2}, 0));
        markerPaint.setColor(Color.argb(0xff, 0xea, 0x7e, 0x56));
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2);

        trackRect = new RectF(0, 4.94f, 10, 5);

        // The bottom padding leaves room below the deep row for the time labels placed at
        // timeLabelY.
        setPadding(padding_left, 0, padding_right, padding_bottom);
    }

    @Override
    protected void computeLayout() {
        super.computeLayout();

        // Rows sit at sixths of contentHeight, the same split as the data height 6 given to
        // setDataSize; for example, contentHeight 600 gives row lines at 200, 300, 400, 500 and
        // 600.
        int rowh = contentHeight/6;
        postureRowY = rowh * 2;
        wakeRowY = rowh * 3;
        remRowY = rowh * 4;
        lightRowY = rowh * 5;
        deepRowY = contentHeight;

        Rect timeBound = new Rect();
        timeLabelPaint.getTextBounds("0", 0, 1, timeBound);
        // Time labels sit one digit height plus two line widths below the deep row line.
        timeLabelY = deepRowY + timeBound.height() + lineWidth*2;

        // The tag and time-line heights stack upward from the posture row: half a tag unit above
        // it, then one digit height per step, with timeLineY another 1.5 digit heights above
        // remTopY. Only lightTopY (the tag position) and timeLineY are read when drawing.
        postureLabelY = (int)(postureRowY - tagTextWidth * 0.5f);
        deepTopY = postureLabelY - timeBound.height();
        lightTopY = deepTopY - timeBound.height();
        remTopY = lightTopY - timeBound.height();
        timeLineY = remTopY - timeBound.height() * 3 / 2;
        // The clip starts leftMargin left of the content so scrolled fills and tags cannot cover
        // the captions drawn before the clip.
        clipPath = new Path();
        clipPath.addRect(new RectF(contentLeft - leftMargin, 0, getWidth(), getHeight()), Path.Direction.CW);
    }

    /**
     * Rebuilds all the drawing state from a report. It expects data.postures to be at least as
     * long as data.stages, since both are read at the same index. It also expects endTime to be no
     * earlier than startTime; the minute span is truncated, so 23:05:40 to 06:35:10 gives 449.
     */
    public void setData(com.ralsavik.tcm.report.SleepSegment data) {
        synchronized(dataLock) {
            // -99 matches no stage code, so the first sample always opens a new run.
            int lastStage = -99;
            nonePath = new Path();
            wakePath = new Path();
            remPath = new Path();
            lightPath = new Path();
            deepPath = new Path();

            twoHourMarks.clear();
            hourMarks.clear();
            halfHourMarks.clear();
            tenMinuteMarks.clear();
            segmentStarts.clear();
            segmentsByStart.clear();
            postureStarts.clear();
            postureByStart.clear();

            startMillis = data.startTime.getTimeInMillis();
            fillTimeMarks(data.startTime, data.endTime);
            // Samples are one per minute, so index i is minute i from the start time.
            int minuteLength = (int) ((data.endTime.getTimeInMillis() - startMillis) / 60000);

            int start = 0;
            int count = 0;

            int[] stages = data.stages;
            int n = stages.length;
            // Run-length encodes the stages: a change of code flushes the previous run to
            // addStageSegment. For example, stages [1,1,3,3,3] with minuteLength 7 flush (0,1,2)
            // when 3 starts, (2,3,3) when the padding 0s begin at minute 5, and (5,0,2) after the
            // loops.
            for (int i = 0; i < n; i++) {
                int p = stages[i];

                // Stage 0 with posture code 5 is shown as awake
                if(p == 0 && data.postures[i] == 5)
                    p = 1;

                if (lastStage != p) {
                    if (count != 0) {
                        addStageSegment(start, lastStage, count);
                    }
                    lastStage = p;
                    start = i;
                    count = 1;
                } else {
                    count++;
                }
            }

            // Minutes after the last sample up to the end time get stage 0, as no data
            for(int i=n;i<minuteLength;i++) {
                int p = 0;
                if (lastStage != p) {
                    if (count != 0) {
                        addStageSegment(start, lastStage, count);
                    }
                    lastStage = p;
                    start = i;
                    count = 1;
                } else {
                    count++;
                }
            }

            // The last run is still pending after both loops, so it is flushed here.
            if (count != 0) {
                addStageSegment(start, lastStage, count);
            }

            // A second pass does the same run-length encoding over the posture codes, with the
            // sentinel reset.
            lastStage = -99;
            int[] states = data.postures;
            stageByIndex.clear();

            start = 0;
            count = 0;
            // Codes 0–4 open or continue a run, while any other code keeps the current run going.
            // For example, postures [7,1,1] leave the sentinel -99 in place at minute 0, giving
            // run (0,-99,1) labelled "?", and then (1,1,2) labelled up.
            for (int i = 0; i < n; i++) {
                int state = states[i];
                int stage = lastStage;
                switch(state) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        stage = state;
                        break;
                }

                if (lastStage != stage) {
                    if (count != 0) {
                        addPostureSegment(start, lastStage, count);
                    }
                    lastStage = stage;
                    start = i;
                    count = 1;
                } else {
                    count++;
                }
            }

            // Minutes after the last sample extend the final posture run rather than starting a
            // new one; nothing happens when minuteLength is not above n.
            for (int i = n; i < minuteLength; i++) {
                count++;
            }

            if (count != 0) {
                addPostureSegment(start, lastStage, count);
            }

            totalMinutes = minuteLength;
            // The track strip spans the whole range at the bottom 0.06 of the deep band.
            trackRect = new RectF(0, 5.94f, totalMinutes, 6.0f);
            setDataSize(totalMinutes, 6);
            invalidate();
        }
    }

    /**
     * Fills the four mark maps with a mark every 10 minutes, from the first 10-minute boundary at
     * or after the start time up to the end time. The level of each mark comes from a counter that
     * cycles over 120 minutes, starting at the rounded start minute. So the "two-hour" marks fall
     * two hours apart from the start hour, not on even clock hours.
     */
    private void fillTimeMarks(Calendar start, Calendar end) {
        long t = start.getTimeInMillis();
        long te = end.getTimeInMillis();

        int year = start.get(Calendar.YEAR);
        int month = start.get(Calendar.MONTH);
        int date = start.get(Calendar.DATE);
        int hour = start.get(Calendar.HOUR_OF_DAY);
        int minute = start.get(Calendar.MINUTE);
        // Rounds up to a multiple of 10, so 23:07 becomes 23:10 and 23:55 becomes 60, which the
        // lenient Calendar.set rolls over to 00:00 of the next hour.
        minute = ((minute + 9) / 10) * 10;
        Calendar drawTime = Calendar.getInstance();
        // Clearing to epoch first leaves the milliseconds at zero, since set() does not touch
        // them.
        drawTime.setTimeInMillis(0);
        drawTime.set(year, month, date, hour, minute, 0);

        long drawTime2 = drawTime.getTimeInMillis();
        while(drawTime2 < te) {
            drawTime = Calendar.getInstance();
            drawTime.setTimeInMillis(drawTime2);
            String drawTimeText = TimeFormatter.format(drawTime, "HH:mm");
            // Offsets are truncated to whole minutes after the start, including its seconds; for
            // example, a 23:10 mark after a 23:07:30 start gets offset 2.
            int drawTimeOffset = (int)((drawTime2 - t) / 1000 / 60);

            // For example, a start at 23:07 gives 23:10 (10, ten-minute), 23:30 (30, half-hour),
            // 00:00 (60, hour), 00:30 (90, half-hour), 01:00 (0, two-hour), then 03:00 as the next
            // two-hour mark.
            switch(minute) {
                case 60:
                    hourMarks.put(drawTimeText, drawTimeOffset);
                    break;
                case 90:
                    halfHourMarks.put(drawTimeText, drawTimeOffset);
                    break;
                case 30:
                    halfHourMarks.put(drawTimeText, drawTimeOffset);
                    break;
                case 0:
                    twoHourMarks.put(drawTimeText, drawTimeOffset);
                    break;
                default:
                    tenMinuteMarks.put(drawTimeText, drawTimeOffset);
                    break;
            }

            drawTime2 += 1000 * 60 * 10;
            // The counter wraps at 120, so 0 recurs every two hours after the start.
            minute = (minute + 10) % 120;
        }
    }

    /**
     * Adds one stage run as a rectangle in its row band, with y written as 10 minus an offset (10
     * − 8 = 2 for wake, down to 10 − 4 = 6). The codes are 1 wake, -2 REM, -1 light, 3 deep and 0
     * none. Other codes add no rectangle, and only the four labelled stages are recorded for the
     * tooltip.
     */
    private void addStageSegment(int start, int stage, int length) {
        String stageLabel = null;
        if(stage == 1) {
            wakePath.addRect(new RectF(start, 10 - 8, start + length, 10 - 7), Path.Direction.CW);
            stageLabel = wakeLabel;
        }
        else if(stage == -2) {
            remPath.addRect(new RectF(start, 10 - 7, start + length, 10 - 6), Path.Direction.CW);
            stageLabel = remLabel;
        }
        else if(stage == -1) {
            lightPath.addRect(new RectF(start, 10 - 6, start + length, 10 - 5), Path.Direction.CW);
            stageLabel = lightLabel;
        }
        else if(stage == 3) {
            deepPath.addRect(new RectF(start, 10 - 5, start + length, 10 - 4), Path.Direction.CW);
            stageLabel = deepLabel;
        }
        else if(stage == 0) {
            nonePath.addRect(new RectF(start, 10 - 8, start + length, 10 - 4), Path.Direction.CW);
        }

        if(stageLabel != null) {
            SleepSegment segment = new SleepSegment();
            segment.startMinute = (long) start;
            segment.endMinute = (long) (start + length);
            segment.label = stageLabel;
            segmentsByStart.put(start, segment);
            segmentStarts.add(start);
        }
    }

    /**
     * Records each posture run for the tags and the tooltip. Codes 1–4 get their labels, and 0 or
     * the -99 sentinel get "?".
     */
    private void addPostureSegment(int start, int stage, int length) {
        stageByIndex.put(start, stage);
        SleepSegment segment = new SleepSegment();
        segment.startMinute = (long) start;
        segment.endMinute = (long) (start + length);
        switch(stage) {
            case 1:
                segment.label = upLabel;
                break;
            case 2:
                segment.label = downLabel;
                break;
            case 3:
                segment.label = leftLabel;
                break;
            case 4:
                segment.label = rightLabel;
                break;
            default:
                segment.label = unknownPostureLabel;
                break;
        }

        postureByStart.put(start, segment);
        postureStarts.add(start);
    }

    /**
     * Draws the captions first and unclipped, then clips, and then draws the markers, fills,
     * track, tags, row lines and tooltip, so each later layer lies over the earlier ones.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawRowLabels(canvas);

        canvas.clipPath(clipPath);

        // The zoom factor: data width 480 with a viewport 120 wide gives 4.
        float scale = dataWidth / currentViewport.width();

        float dx = -currentViewport.left;

        // For example, contentWidth 800, scale 4 and 480 minutes give about 6.67 px per minute;
        // this value and dx drive every mapX call below.
        float pxPerMinute = (contentWidth * scale) / this.totalMinutes;

        drawTimeMarkers(canvas, pxPerMinute, dx, contentLeft);
        drawUnderlay(canvas);
        drawAxes(canvas, true, false);

        // The stage paths are in data units, so they depend on the transform that applies between
        // drawUnderlay and drawOverlay.
        synchronized(dataLock) {
            canvas.drawPath(nonePath, nonePaint);
            canvas.drawPath(wakePath, wakePaint);
            canvas.drawPath(remPath, remPaint);
            canvas.drawPath(lightPath, lightPaint);
            canvas.drawPath(deepPath, deepPaint);
        }
        drawOverlay(canvas);

        // This translate and scale apply only to the track rect: drawForeground restores the
        // canvas to the save made by drawUnderlay, so the draws after it run in pixels.
        if(scale != 1) {
            // At scale 1 the track strip is not drawn.
            canvas.translate(-dx, 0);
            canvas.scale(1 / scale, 1);
            canvas.drawRect(trackRect, trackPaint);
        }
        drawForeground(canvas);

        // Posture tags are drawn after drawForeground, so they are placed in pixels through mapX.
        if(postureEnabled > 0) {
            drawPostureTags(canvas, pxPerMinute, dx, contentLeft);
        }

        drawRowLines(canvas);
        drawCursorInfo(canvas, pxPerMinute, dx, contentLeft);
    }

    /**
     * Fills a grey band from the wake row line to the deep row line, then draws the time line and
     * each row caption labelPadding above its row line. These captions are drawn before the clip,
     * so they stay in the left column.
     */
    private void drawRowLabels(Canvas canvas) {
        int w = getWidth();
        canvas.drawRect(new RectF(0, wakeRowY, w, deepRowY), backgroundPaint);

        canvas.drawLine(0, timeLineY, w, timeLineY, gridPaint);

        canvas.drawText(postureLabel, leftMargin, postureRowY-labelPadding, labelPaint);
        canvas.drawText(wakeLabel, leftMargin, wakeRowY-labelPadding, labelPaint);
        canvas.drawText(remLabel, leftMargin, remRowY-labelPadding, labelPaint);
        canvas.drawText(lightLabel, leftMargin, lightRowY-labelPadding, labelPaint);
        canvas.drawText(deepLabel, leftMargin, deepRowY-labelPadding, labelPaint);
    }

    /**
     * Draws the posture row as a stroked line, and each stage row as a filled bar lineWidth tall
     * in that stage's colour, drawn over the fills.
     */
    private void drawRowLines(Canvas canvas) {
        int w = getWidth();
        canvas.drawLine(0, postureRowY, w, postureRowY, gridPaint);
        canvas.drawRect(new RectF(0, wakeRowY, w, wakeRowY+lineWidth), wakePaint);
        canvas.drawRect(new RectF(0, remRowY, w, remRowY+lineWidth), remPaint);
        canvas.drawRect(new RectF(0, lightRowY, w, lightRowY+lineWidth), lightPaint);
        canvas.drawRect(new RectF(0, deepRowY, w, deepRowY+lineWidth), deepPaint);
    }

    /**
     * Solid markers at minute 0 and at totalMinutes carry the start and end times. These are left-
     * and right-aligned so the text reaches inward from each marker. Each finer level of dashed
     * marks is drawn only when its spacing in pixels exceeds timeLabelWidth; for example, with
     * width 50 and 2 px per minute, the 120-, 60- and 30-minute levels (240, 120 and 60 px) are
     * drawn but the 10-minute level (20 px) is not.
     */
    private void drawTimeMarkers(Canvas canvas, float pxPerMinute, float dx, float originX) {
        float x1 = mapX(0, pxPerMinute, dx, originX);
        Path verticalLine = new Path();
        verticalLine.moveTo(x1, timeLineY);
        verticalLine.lineTo(x1, contentTop + contentHeight);
        canvas.drawPath(verticalLine, markerPaint);

        String startTime = TimeFormatter.format(startMillis, "HH:mm");
        canvas.drawText(startTime, x1, timeLabelY, startTimePaint);

        float x2 = mapX(totalMinutes, pxPerMinute, dx, originX);
        verticalLine = new Path();
        verticalLine.moveTo(x2, timeLineY);
        verticalLine.lineTo(x2, contentTop + contentHeight);
        canvas.drawPath(verticalLine, markerPaint);

        String endTime = TimeFormatter.format(startMillis + 1000L * 60 * totalMinutes, "HH:mm");
        canvas.drawText(endTime, x2, timeLabelY, endTimePaint);
        if(totalMinutes > 0) {
            if(pxPerMinute * 120 > timeLabelWidth) {
                Set<String> timeValues = twoHourMarks.keySet();
                for (String time : timeValues) {
                    float x = mapX(twoHourMarks.get(time), pxPerMinute, dx, originX);
                    verticalLine = new Path();
                    verticalLine.moveTo(x, timeLineY);
                    verticalLine.lineTo(x, contentTop + contentHeight);
                    canvas.drawPath(verticalLine, gridDashPaint);

                    // A mark's text is left out within timeLabelWidth of the start or end marker,
                    // so it cannot overlap their labels.
                    if (x - x1 >= timeLabelWidth && x2 - x >= timeLabelWidth)
                        canvas.drawText(time, x, timeLabelY, timeLabelPaint);
                }
            }

            if(pxPerMinute * 60 > timeLabelWidth) {
                Set<String> timeValues = hourMarks.keySet();
                for (String time : timeValues) {
                    float x = mapX(hourMarks.get(time), pxPerMinute, dx, originX);
                    verticalLine = new Path();
                    verticalLine.moveTo(x, timeLineY);
                    verticalLine.lineTo(x, contentTop + contentHeight);
                    canvas.drawPath(verticalLine, gridDashPaint);

                    if (x - x1 >= timeLabelWidth && x2 - x >= timeLabelWidth)
                        canvas.drawText(time, x, timeLabelY, timeLabelPaint);
                }
            }

            if(pxPerMinute * 30 > timeLabelWidth) {
                Set<String> timeValues = halfHourMarks.keySet();
                for (String time : timeValues) {
                    float x = mapX(halfHourMarks.get(time), pxPerMinute, dx, originX);
                    verticalLine = new Path();
                    verticalLine.moveTo(x, timeLineY);
                    verticalLine.lineTo(x, contentTop + contentHeight);
                    canvas.drawPath(verticalLine, gridDashPaint);

                    if (x - x1 >= timeLabelWidth && x2 - x >= timeLabelWidth)
                        canvas.drawText(time, x, timeLabelY, timeLabelPaint);
                }
            }

            if(pxPerMinute * 10 > timeLabelWidth) {
                Set<String> timeValues = tenMinuteMarks.keySet();
                for (String time : timeValues) {
                    float x = mapX(tenMinuteMarks.get(time), pxPerMinute, dx, originX);
                    verticalLine = new Path();
                    verticalLine.moveTo(x, timeLineY);
                    verticalLine.lineTo(x, contentTop + contentHeight);
                    canvas.drawPath(verticalLine, gridDashPaint);

                    if (x - x1 >= timeLabelWidth && x2 - x >= timeLabelWidth)
                        canvas.drawText(time, x, timeLabelY, timeLabelPaint);
                }
            }
        }
    }

    /**
     * Draws one tag per posture run at lightTopY, with runs taken in sorted start order. Each run
     * ends at the next run's start, or at totalMinutes for the last run.
     */
    private void drawPostureTags(Canvas canvas, float pxPerMinute, float dx, float originX) {
        List<Integer> postureChanges = new ArrayList<>();
        for(int i=0,n=stageByIndex.size(); i < n; ++i) {
            postureChanges.add(stageByIndex.keyAt(i));
        }
        Collections.sort(postureChanges);

        int n = postureChanges.size();
        for(int i=0; i < n; ++i) {
            int startMinute = postureChanges.get(i);
            int endMinute = (i == n - 1) ? this.totalMinutes : postureChanges.get(i + 1);

            int curTagY = this.lightTopY;
            Paint tagPaint =  null;
            Paint tagEdgePaint = null;
            String tagLabel = null;

            switch(stageByIndex.get(startMinute)) {
                case 1:
                    tagPaint = upTagPaint;
                    tagEdgePaint = upTagEdgePaint;
                    tagLabel = upLabel;
                    break;
                case 2:
                    tagPaint = downTagPaint;
                    tagEdgePaint = downTagEdgePaint;
                    tagLabel = downLabel;
                    break;
                case 3:
                    tagPaint = leftTagPaint;
                    tagEdgePaint = leftTagEdgePaint;
                    tagLabel = leftLabel;
                    break;
                case 4:
                    tagPaint = rightTagPaint;
                    tagEdgePaint = rightTagEdgePaint;
                    tagLabel = rightLabel;
                    break;
            }

            // Runs with codes other than 1–4 draw nothing, but they still end the run before them.
            if(tagPaint == null)
                continue;

            float startX = mapX((float)startMinute, pxPerMinute, dx, originX);
            float endX = mapX((float)endMinute, pxPerMinute, dx, originX);

            // A run that starts left of the content edge is clamped to the edge if it reaches past
            // it and is skipped if not. Runs past the right edge are left to the clip.
            if(startX < originX) {
                if(endX > originX) {
                    startX = originX;
                }
                else
                    continue;
            }
            else if(endX < originX) {
                continue;
            }

            float tagLength = endX - startX;

            int state = canvas.save();
            // The translate puts the tag's top-left at the origin, so the box and text below are
            // in tag units.
            canvas.translate(startX, curTagY - tagTextWidth);
            // The translucent arrow band, with its point at 0.7 units, is drawn only when the run
            // is longer than 3 units; for example, a unit of 20 px needs more than 60 px, while
            // the box is 40 × 28.
            if(tagLength > tagTextWidth * 3) {
                Path tagEdgePath = new Path();
                tagEdgePath.moveTo(0, 0);
                tagEdgePath.lineTo(tagLength - tagTextWidth * 0.5f, 0);
                tagEdgePath.lineTo(tagLength, tagTextWidth * 0.7f);
                tagEdgePath.lineTo(tagLength - tagTextWidth * 0.5f, tagTextWidth * 1.4f);
                tagEdgePath.lineTo(0, tagTextWidth * 1.4f);
                tagEdgePath.close();
                canvas.drawPath(tagEdgePath, tagEdgePaint);
            }
            canvas.drawRect(tagRect, tagPaint);
            // The text is centre-aligned, so x = 1 unit puts it in the middle of the 2-unit box,
            // with its baseline 1 unit down.
            canvas.drawText(tagLabel, tagTextWidth, tagTextWidth, tagTextPaint);
            canvas.restoreToCount(state);
        }
    }

    /**
     * Draws the cursor line and, when a labelled stage run contains the cursor, a two-line tooltip
     * with its time range and stage, plus the posture when posture is enabled. Both lookups take
     * the last start at or before cursorX; this depends on the start lists being ascending.
     */
    private void drawCursorInfo(Canvas canvas, float pxPerMinute, float dx, float originX) {
        float x1 = mapX(cursorX, pxPerMinute, dx, originX);
        canvas.drawLine(x1, contentTop, x1, contentTop + contentHeight, tooltipPaint);

        String segmentTime = null;
        String posture = null;
        LinkedList<String> lines = new LinkedList<>();

        Integer postureStart = null;
        for(Integer postureStartIndex: postureStarts) {
            if(postureStartIndex > cursorX)
                break;
            postureStart = postureStartIndex;
        }

        if(postureEnabled > 0 && postureStart != null)
            posture = postureByStart.get(postureStart).label;

        Integer segmentStart = null;
        for(Integer segmentStartIndex: segmentStarts) {
            if(segmentStartIndex > cursorX)
                break;
            segmentStart = segmentStartIndex;
        }

        if(segmentStart != null) {
            SleepSegment segment = segmentsByStart.get(segmentStart);
            // Stage 0 runs are not in the list, so a cursor in a no-data stretch finds the run
            // before it. That run's end is at or before the cursor, so no tooltip is shown; for
            // example, with run [10,40) and the cursor at 55, nothing is drawn.
            if(cursorX < segment.endMinute) {
                segmentTime = formatTime(segment.startMinute) + " - " + formatTime(segment.endMinute);
                lines.add(segmentTime);
                lines.add(segment.label + (posture==null ? "" : " ("+posture+")"));
            }
        }

        if(lines.size() > 0) {
            Rect textBounds = new Rect();
            // The line height comes from the bounds of the first character only, times 1.3.
            tooltipTextPaint.getTextBounds(lines.get(0), 0, 1, textBounds);

            float lineHeight = textBounds.height() * 1.3f;

            float labelWidth = 0;
            for (String segmentTimeLine : lines) {
                float w = tooltipTextPaint.measureText(segmentTimeLine);
                if (labelWidth < w)
                    labelWidth = w;
            }

            labelWidth += labelPadding * 2;

            int labelTop = 0;
            // The box runs from the top of the view to half a padding above the time line, and its
            // point is at half that height.
            int labelBottom = timeLineY - labelPadding / 2;
            Path tooltipPath = new Path();
            // Flip the tooltip to the left of the cursor when it would pass the right edge
            if(x1 + labelWidth > this.contentRight) {
                // After the flip, the box's right edge lies on the cursor line.
                x1 -= labelWidth;
                tooltipPath.moveTo(x1, labelTop);
                tooltipPath.lineTo(x1 + labelWidth, labelTop);
                tooltipPath.lineTo(x1 + labelWidth, labelBottom);
                tooltipPath.lineTo(x1, labelBottom);
                tooltipPath.lineTo(x1 - labelPadding, labelBottom * 0.5f);
                tooltipPath.close();
            }
            else {
                tooltipPath.moveTo(x1, labelTop);
                tooltipPath.lineTo(x1 + labelWidth, labelTop);
                tooltipPath.lineTo(x1 + labelWidth + labelPadding, labelBottom * 0.5f);
                tooltipPath.lineTo(x1 + labelWidth, labelBottom);
                tooltipPath.lineTo(x1, labelBottom);
                tooltipPath.close();
            }

            canvas.drawPath(tooltipPath, tooltipPaint);

            // Centres the block of lines in the box, raised by 0.15 of a line. Each line advances
            // y before drawing because drawText takes a baseline.
            float y = labelTop + (labelBottom - labelTop - lineHeight * lines.size())/2 - lineHeight * 0.15f;
            for (String showText : lines) {
                y += lineHeight;
                canvas.drawText(showText, x1 + labelPadding, y, tooltipTextPaint);
            }
        }
    }

    /**
     * Turns a minute offset into clock time by adding it to startMillis; for example, 90 after a
     * 23:07 start gives 00:37.
     */
    private String formatTime(long minute) {
        Calendar cl = Calendar.getInstance();
        cl.setTimeInMillis(startMillis + minute * 60 * 1000);
        return TimeFormatter.format(cl, "HH:mm");
    }

    /**
     * Moves the cursor to the touched x, in data x units, which are the minutes given to
     * setDataSize.
     */
    @Override
    protected void onScroll(float cx, float cy) {
        super.onScroll(cx, cy);
        float diff = cx - contentLeft;
        // For example, a viewport from 60 to 180 (width 120), contentWidth 600 and a touch 300 px
        // past contentLeft give 60 + 60 = minute 120.
        cursorX = (currentViewport.width() * diff / contentWidth) + currentViewport.left;
        invalidate();
    }

    /**
     * Maps a minute to a pixel x; dx is the negative viewport left, so a viewport left of 60 at 4
     * px per minute puts minute 90 at 4 × 30 + originX.
     */
    private float mapX(float input, float pxPerMinute, float dx, float originX) {
        return pxPerMinute * (input + dx) + originX;
    }
}
