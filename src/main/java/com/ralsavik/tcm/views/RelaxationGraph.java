/*
 * Draws one day of relaxation data as a 24-hour chart. setData turns a DailyReport into paths in a
 * data space whose x axis counts minutes from midnight of the given date and whose y axis runs
 * from 0 to maxValue - minValue + 1, with a header band offsetY units tall at the top. onDraw
 * replays those paths between beginScaled and endScaled, then draws the time labels and the "now"
 * marker in pixel space. Both methods hold the same lock while they touch the paths and paint
 * lists, and the transitions created by setData are polled by onDraw, which keeps invalidating
 * until each transition reaches maxMinutes.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.chart.animation.ValueTransition;
import com.ralsavik.chart.views.VectorView;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.report.DailyReport;
import com.ralsavik.tcm.report.RelaxSegment;
import com.ralsavik.tcm.report.SleepSegment;
import com.ralsavik.tcmmodule.managers.ViewLevelManager;

import java.util.Calendar;
import java.util.LinkedList;

/**
 * VectorView extension class to show daily relaxation result.
 */

public class RelaxationGraph extends VectorView {
    /**
     * Held by setData while it rebuilds the paths and paint lists, and by onDraw while it reads
     * them, so a frame never draws a partly built set.
     */
    private final Object lock = new Object();

    /*
     * Attributes
     */
    private int maxMinutes = 0;
    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path shadedPath = new Path();

    private Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path headerPath = new Path();
    /**
     * Parallel to segmentPaths: the paint at index i fills the segment rectangle at the same
     * index.
     */
    private LinkedList<Paint> segmentPaints = null;

    private int currentValue = 0;
    /**
     * maxValue - minValue + 1 is the data-space height, 241 by default once the offset is added.
     * offsetY is the header band height in data units; plot values use the band from offsetY to
     * 200 + offsetY.
     */
    private int minValue = 0, maxValue = 200, offsetY = 40;
    private int colorAttr = 0xFFFCFCFC;
    private Paint gridLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private Path dataPath = null;
    private LinkedList<Path> segmentPaths = null;
    private LinkedList<Path> barPaths = null;
    private LinkedList<Path> gapPaths = null;

    private TextPaint leftLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint centerLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint rightLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String startLabel = "", morningLabel = "", noonLabel = "",
            eveningLabel = "", endLabel = "";

    private Paint nowMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path nowMarkerPath = null;

    private String nowLabel = "";
    /**
     * Fraction of the day elapsed at setData time, or -1 when the current time falls outside the
     * shown date; onDraw draws the now marker only when this is at least 0.
     */
    private float nowFraction = -1;
    private TextPaint nowTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Paint nowLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ValueTransition segmentAnimator = null;
    private ValueTransition barAnimator = null;

    /**
     * Gates extra detail: above 1 enables gradient segments and sleep gap shading, 3 or more adds
     * the resting heart rate line and its text.
     */
    private int themeLevel = 0;

    public RelaxationGraph(Context context) {
        super(context);
        applyAttributes(context, null, 0);
    }

    public RelaxationGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public RelaxationGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        //acquire XML attributes
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.RelaxationGraph, defStyle, 0);

        //get theme level
        themeLevel = ViewLevelManager.getRiViewUnlock(context);

        //get foreground color (styleable index 0)
        colorAttr = a.getColor(0, colorAttr);

        //add label offset to max value
        maxValue += offsetY;

        //try to get desired minimum (index 3) / maximum (index 2) values
        try {
            // maxValue already includes offsetY at this point, so an XML maximum replaces the
            // padded default instead of being added to it; if reading fails, the defaults stay.
            minValue = a.getInteger(3, minValue);
            maxValue = a.getInteger(2, maxValue);
        } catch (Exception e) {
            //just leave default minimum and maximum values
        }

        //initialize background paints
        backgroundPaint.setColor(getResources().getColor(R.color.md_grey_D5));
        backgroundPaint.setStyle(Paint.Style.FILL);

        headerPaint.setColor(getResources().getColor(R.color.white));
        headerPaint.setStyle(Paint.Style.FILL);

        //initialize grid paint
        Resources res = getResources();
        // unitLabel is static, so the first instance loads the string and every later instance
        // reuses it.
        if (unitLabel == null)
            unitLabel = res.getString(R.string.bpm);
        float textSize = res.getDimension(R.dimen.subtext_text_size);
        int subBottom = res.getDimensionPixelSize(R.dimen.subtext_text_size);
        int gray = ContextCompat.getColor(context, R.color.colorTextContent);

        leftLabelPaint.setColor(gray);
        leftLabelPaint.setTextSize(textSize);
        leftLabelPaint.setTextAlign(Paint.Align.LEFT);

        centerLabelPaint.setColor(gray);
        centerLabelPaint.setTextSize(textSize);
        centerLabelPaint.setTextAlign(Paint.Align.CENTER);

        rightLabelPaint.setColor(gray);
        rightLabelPaint.setTextSize(textSize);
        rightLabelPaint.setTextAlign(Paint.Align.RIGHT);

        // The bottom padding is one text size tall, the strip where onDraw writes the time labels
        // at h - 4.
        setPadding(0, 0, 0, subBottom);

        gridLinePaint.setColor(0xFF424242);
        gridLinePaint.setStrokeWidth(2f);
        gridLinePaint.setStyle(Paint.Style.STROKE);

        valuePaint.setColor(0xFF424242);
        valuePaint.setTextSize(textSize);
        valuePaint.setTextScaleX(0.8f);
        valuePaint.setTextAlign(Paint.Align.RIGHT);


        nowTextPaint.setColor(getResources().getColor(R.color.bright_pink));
        nowTextPaint.setTextSize(textSize * 1.2f);
        nowTextPaint.setTextAlign(Paint.Align.CENTER);

        //initialize timeline paints
        nowMarkerPaint.setStrokeWidth(2f);
        nowMarkerPaint.setColor(getResources().getColor(R.color.bright_pink));
        nowMarkerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        nowMarkerPaint.setAntiAlias(true);

        nowLinePaint.setColor(getResources().getColor(R.color.bright_pink));
        nowLinePaint.setStrokeWidth(2f);
        nowLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        nowLabel = getResources().getString(R.string.time_now);
        Rect nowBounds = new Rect();
        nowTextPaint.getTextBounds(nowLabel, 0, nowLabel.length(), nowBounds);
        nowBounds.offset(-nowBounds.width() / 2, 0);
        nowBounds.inset(-8, -8);

        //initialize detail data paints
        outlinePaint.setColor(0xFFFFFFFF);
        outlinePaint.setStrokeWidth(4f);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStyle(Paint.Style.STROKE);

        barPaint.setColor(0xFF3849B9);
        barPaint.setStyle(Paint.Style.FILL);

        dimPaint.setColor(0xFF0EBAFA);
        dimPaint.setStyle(Paint.Style.FILL);

        //recycle typed array
        a.recycle();
    }

    /**
     * With null relaxSegments this only resets the range to 10 minutes and the transitions, then
     * returns before invalidate, leaving earlier paths and labels as they were. Otherwise it
     * rebuilds the labels, now position, heart rate line, segment fills, bars and gaps for the
     * given date.
     */
    public void setData(Calendar date, DailyReport data, boolean animate) {
        //enter synchronized block
        synchronized (lock) {
            //check for missing relaxation data
            if (data.relaxSegments == null) {
                //reset domain/maximum values
                maxMinutes = 10;
                setDataRange(maxMinutes, maxValue - minValue + 1);
                //check if animated
                if (animate) {
                    //attach animator
                    segmentAnimator = new ValueTransition(600, 0, maxMinutes);
                    barAnimator = new ValueTransition(800, 0, maxMinutes);
                }
                return;  //do nothing
            }

            //store current value
            currentValue = data.restHeartRate;

            //get current time
            Calendar startCal = Calendar.getInstance();
            // Current time, kept before startCal is reused for midnight.
            long start = startCal.getTimeInMillis();

            //set start to midnight of the given date
            startCal.setTimeInMillis(0);
            // setTimeInMillis(0) ran first because set(...) leaves the millisecond field alone, so
            // midnight would otherwise carry the current milliseconds.
            startCal.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                    date.get(Calendar.DATE), 0, 0, 0);
            long startMillis = startCal.getTimeInMillis();

            Calendar morningCal = Calendar.getInstance();
            // The label times are fixed millisecond offsets from midnight: 6, 12 and 18 hours.
            morningCal.setTimeInMillis(startMillis + 6 * 3600000);

            Calendar noonCal = Calendar.getInstance();
            noonCal.setTimeInMillis(startMillis + 12 * 3600000);

            Calendar eveningCal = Calendar.getInstance();
            eveningCal.setTimeInMillis(startMillis + 18 * 3600000);

            Calendar endCal = Calendar.getInstance();
            // One second before the next midnight, so with "H:mm" the end label reads 23:59, and
            // maxMinutes becomes 86399000 / 60000 = 1439.
            endCal.setTimeInMillis(startMillis + 24 * 3600000 - 1000);

            //update labels
            startLabel = TimeFormatter.format(startCal, "H:mm");
            morningLabel = TimeFormatter.format(morningCal, "H:mm");
            noonLabel = getResources().getString(R.string.time_noon);
            eveningLabel = TimeFormatter.format(eveningCal, "H:mm");
            endLabel = TimeFormatter.format(endCal, "H:mm");

            long startTime = startCal.getTimeInMillis();
            long endTime = endCal.getTimeInMillis();
            // Example: at 06:00 on the shown date, (21600000) / 86400000 gives 0.25, a quarter of
            // the width.
            if (start >= startTime && start < endTime)
                nowFraction = (start - startTime) / 86400000f;
            else
                nowFraction = -1;

            //get temporary domain/maximum values
            maxMinutes = calendarMinutes(endCal, startTime);

            //update view's domain/maximum values
            setDataRange(maxMinutes, maxValue - minValue + 1);
            //check if animated
            if (animate) {
                //attach animator
                segmentAnimator = new ValueTransition(600, 0, maxMinutes);
                barAnimator = new ValueTransition(800, 0, maxMinutes);
            }

            //create background paths
            headerPath.addRect(new RectF(0, 0, maxMinutes, offsetY), Path.Direction.CW);
            // The shaded background starts below the header band and reaches the full data height.
            shadedPath.addRect(new RectF(0, offsetY, maxMinutes, maxValue - minValue + 1),
                    Path.Direction.CW);

            //create segment paths
            segmentPaths = new LinkedList<>();
            segmentPaints = new LinkedList<>();
            barPaths = new LinkedList<>();

            //create graph path
            dataPath = new Path();

            //calculate total relaxation segments
            int count = data.relaxSegments.size();
            //deal with individual activity segments
            for (int i = 0; i < count; i++) {
                //get activity segment/value count
                RelaxSegment rs = data.relaxSegments.get(i);
                // relaxValues is read at the same positions, so it must be at least as long as
                // heartRates.
                int valueCount = rs.heartRates.length;
                //ignore empty value segment
                if (valueCount == 0) continue;
                //get total activity marker spread
                int startMin = calendarMinutes(rs.startTime, startTime);
                //insert first segment data
                dataPath.moveTo(startMin, 200 - rs.heartRates[0] + offsetY);
                // Example: a segment from 08:00 to 08:30 gives startMin 480 and markerWidth 30.
                // The moveTo above runs before this check, so a zero-width segment still moves the
                // pen.
                int markerWidth = calendarMinutes(rs.endTime, startTime) - startMin;
                //ignore empty marker segment
                if (markerWidth == 0) continue;
                //compose shader colors
                int[] colors = new int[valueCount];
                //update data path
                colors[0] = colorForValue(rs.relaxValues[0]);
                addBarSegment(startMin, rs.relaxValues[0], false);
                //relative increments
                int unitSegments = valueCount - 1;
                for (int j = 1; j < unitSegments; j++) {
                    // Values spread evenly over the segment. With markerWidth 30 and 4 values,
                    // unitSegments is 3 and the points sit at startMin, +10, +20 and +30. With one
                    // value the loop is skipped and the line goes straight to the end using
                    // heartRates[0].
                    float pos = startMin + (j * markerWidth) / (float) unitSegments;
                    dataPath.lineTo(pos, 200 - rs.heartRates[j] + offsetY);
                    colors[j] = colorForValue(rs.relaxValues[j]);
                    addBarSegment(pos, rs.relaxValues[j], false);
                }
                //insert last segment data
                dataPath.lineTo(startMin + markerWidth, 200 - rs.heartRates[unitSegments] + offsetY);
                colors[unitSegments] = colorForValue(rs.relaxValues[unitSegments]);
                addBarSegment(startMin + markerWidth, rs.relaxValues[unitSegments], true);

                //update segment path/paint
                Path segment = new Path();
                // Each segment fill covers the plot band from offsetY to 200 + offsetY across the
                // segment's minutes.
                segment.addRect(new RectF(startMin, offsetY, startMin + markerWidth, 200 + offsetY), Path.Direction.CW);
                segmentPaths.add(segment);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                // A gradient needs at least two colors; with null positions LinearGradient spaces
                // them evenly from startMin to startMin + markerWidth, matching the point spacing
                // above.
                if (themeLevel > 1) {
                    if (colors.length > 1) {
                        paint.setShader(new LinearGradient(startMin, 0,
                                startMin + markerWidth, 0, colors, null, Shader.TileMode.CLAMP));
                    } else {
                        paint.setColor(colors[0]);
                    }
                } else {
                    paint.setColor(0xFF19A298);
                }
                segmentPaints.add(paint);
            }

            // Built after the relaxation loop; onDraw reaches it only through the segmentPaints
            // check, which this same pass fills.
            gapPaths = new LinkedList<>();

            //deal with individual sleep segments
            for (SleepSegment ss : data.sleepSegments) {
                int startMin = calendarMinutes(ss.startTime, startTime);
                int markerWidth = calendarMinutes(ss.endTime, startTime) - startMin;
                if (markerWidth <= 0) continue;

                // Each run of consecutive stages equal to 1 becomes one gap. The run from index
                // gapStart ends at the first later index whose stage differs.
                int markerCount = ss.stages.length;
                int gapStart = -1;
                for (int i = 0; i < markerCount; i++) {
                    if (ss.stages[i] != 1) {
                        if (gapStart != -1) {
                            addGapPath(startMin, markerWidth + startMin, markerCount, gapStart, i);
                            gapStart = -1;
                        }
                    } else if (gapStart == -1) {
                        gapStart = i;
                    }
                }
                if (gapStart != -1) {
                    // A run still open at the end is closed at index markerCount - 1.
                    addGapPath(startMin, markerWidth + startMin, markerCount, gapStart, markerCount - 1);
                }

                //update segment clip path
                Path segment = new Path();
                segment.addRect(new RectF(startMin, 0 + offsetY, startMin + markerWidth, 200 + offsetY),
                        Path.Direction.CW);
                // The whole sleep segment also becomes a bar, drawn under any gaps found above.
                barPaths.add(segment);
            }

            // A sleepTimeOfDay of zero means there is none. Otherwise a bar runs from it to
            // data.rangeEnd.
            if (data.sleepTimeOfDay != 0) {
                // sleepTimeOfDay is in milliseconds, converted with the same truncating minute
                // division as calendarMinutes.
                int startMin = minutesBetween(data.sleepTimeOfDay, startTime);
                int markerWidth = calendarMinutes(data.rangeEnd, startTime) - startMin;

                if (markerWidth > 0) {
                    //update segment clip path
                    Path segment = new Path();
                    segment.addRect(new RectF(startMin, 0 + offsetY, startMin + markerWidth, 200 + offsetY),
                            Path.Direction.CW);
                    barPaths.add(segment);
                }
            }
        }

        //invalidate view
        invalidate();
    }

    /**
     * Maps marker indexes to minutes as startMin + index * width / markerCount with integer
     * division. Example: width 100, 8 markers, run 2 to 5 gives minutes startMin + 25 to startMin
     * + 62.
     */
    private void addGapPath(int startMin, int endMin, int markerCount, int sectionStart, int sectionEnd) {
        //calculate marker width
        if (markerCount == 0) return;
        int markerWidth = endMin - startMin;
        if (markerWidth == 0) return;

        //find chunk start/end
        int gapStart = (sectionStart * markerWidth) / markerCount + startMin;
        int gapEnd = (sectionEnd * markerWidth) / markerCount + startMin;

        //build chunk path
        Path gapPath = new Path();
        gapPath.addRect(new RectF(gapStart, 0 + offsetY, gapEnd, 200 + offsetY), Path.Direction.CW);
        gapPaths.add(gapPath);
    }

    /**
     * Minute position where an open run of relax values of 999 or more began, or -1 when no run is
     * open.
     */
    private float pendingStart = -1;

    /**
     * A value of 999 or more that is not a segment's last value opens a run. The run closes at the
     * first later value below 999, or at the last value, adding a bar up to that position.
     * Example: values 5, 1000, 1000, 20 at minutes 0, 10, 20, 30 give one bar from 10 to 30.
     * Because the last value always closes a run, no run carries into the next segment.
     */
    private void addBarSegment(float currentPos, int markerValue, boolean lastValue) {
        if (pendingStart >= 0) {
            if (markerValue < 999 || lastValue) {
                Path barSegment = new Path();
                barSegment.addRect(new RectF(pendingStart, 0 + offsetY, currentPos, 200 + offsetY), Path.Direction.CW);
                barPaths.add(barSegment);
                pendingStart = -1;
            }
        } else if (markerValue >= 999 && !lastValue) {
            pendingStart = currentPos;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //pack view layout (automation)
        beginScaled(canvas);

        //synchronize view access
        synchronized (lock) {
            //draw path shaded background
            canvas.drawPath(shadedPath, backgroundPaint);
            //draw path header
            canvas.drawPath(headerPath, headerPaint);

            //draw segment paths (with animation)
            int layer = canvas.save(Canvas.ALL_SAVE_FLAG);
            // While the transition value is below maxMinutes this requests another frame, so
            // drawing repeats until it reaches the end.
            if (segmentAnimator != null) {
                //get transition value
                int value = segmentAnimator.getValue();
                //check if transition values not used up
                if (value < maxMinutes) {
                    //scale segment to current animated state
                    int index = canvas.save(Canvas.MATRIX_SAVE_FLAG);
                    canvas.scale(value / (float) maxMinutes, 1);
                    canvas.clipPath(shadedPath);
                    canvas.restoreToCount(index);
                    //request new frame
                    invalidate();
                }

            }

            //recheck segment paints
            if (segmentPaints != null) {
                // segmentPaths has the same length as segmentPaints because setData adds to both
                // in the same step.
                int count = segmentPaints.size();
                for (int i = 0; i < count; i++) {
                    //get segment paint and path
                    Paint paint = segmentPaints.get(i);
                    Path segment = segmentPaths.get(i);
                    //draw segment onto canvas
                    canvas.drawPath(segment, paint);
                }

                // barPaths and gapPaths are created in the same setData pass as segmentPaints, so
                // the null check above covers them too.
                for (Path path : barPaths) {
                    canvas.drawPath(path, barPaint);
                }
                // Gaps come after the bars, so their fill covers the bar color where they overlap.
                if (themeLevel > 1) {
                    for (Path gapPath : gapPaths) {
                        canvas.drawPath(gapPath, dimPaint);
                    }
                }
            }

            canvas.restoreToCount(layer);

            //draw minor grid lines
            for (int column = 1; column <= 23; column++) {
                // Hour ticks from 1 to 23 in the bottom 10 units. With maxMinutes 1439, hour 6
                // lands at x = 359.75.
                float hourFraction = (column / 24f);
                float x = maxMinutes * hourFraction;
                canvas.drawLine(x, 190 + offsetY, x, 200 + offsetY, gridLinePaint);
            }

            //draw major grid lines
            for (int column = 6; column <= 18; column += 6) {
                // Hours 6, 12 and 18 get a longer tick extending upward from the short ones.
                float hourFraction = (column / 24f);
                float x = maxMinutes * hourFraction;
                canvas.drawLine(x, 170 + offsetY, x, 190 + offsetY, gridLinePaint);
            }

            //draw current value
            if (themeLevel >= 3 && currentValue > 0)
                canvas.drawLine(0, 200 - currentValue + offsetY,
                        maxMinutes, 200 - currentValue + offsetY, gridLinePaint);

            //draw data path
            if (dataPath != null) {
                // The data line is drawn last in the scaled pass so its white stroke sits over the
                // fills and bars.
                layer = canvas.save(Canvas.ALL_SAVE_FLAG);
                if (barAnimator != null) {
                    int value = barAnimator.getValue();
                    if (value < maxMinutes) {
                        int index = canvas.save(Canvas.MATRIX_SAVE_FLAG);
                        canvas.scale(value / (float) maxMinutes, 1);
                        canvas.clipPath(shadedPath);
                        canvas.restoreToCount(index);
                        invalidate();
                    }
                }
                // Higher heart rates plot higher: a rate of 60 maps to y = 200 - 60 + 40 = 180.
                canvas.drawPath(dataPath, outlinePaint);
                canvas.restoreToCount(layer);
            }
        }

        //unpack view layout
        endScaled(canvas);

        // From here on drawing is in pixels; offsetY is reused as a pixel offset.
        int w = getWidth();
        int h = getHeight();

        // The resting rate text is right-aligned 8 px from the edge, at three quarters of the
        // height plus offsetY.
        if (themeLevel >= 3 && currentValue > 0)
            canvas.drawText(currentValue + unitLabel, w - 8, h * 0.75f + offsetY, valuePaint);

        // The start label is left-aligned at the left edge, the 6, 12 and 18 hour labels are
        // centered at quarter points, and the end label is right-aligned at the right edge.
        canvas.drawText(startLabel, 8, h - 4, leftLabelPaint);
        canvas.drawText(morningLabel, w * 0.25f, h - 4, centerLabelPaint);
        canvas.drawText(noonLabel, w * 0.5f, h - 4, centerLabelPaint);
        canvas.drawText(eveningLabel, w * 0.75f, h - 4, centerLabelPaint);
        canvas.drawText(endLabel, w - 8, h - 4, rightLabelPaint);

        // The now position scales the day fraction by the pixel width, so 0.25 on a 400 px view
        // puts the marker at x = 100.
        if (nowFraction >= 0) {
            float nx = w * nowFraction;
            canvas.drawLine(nx, contentTop + offsetY + 5,
                    nx, contentHeight, nowLinePaint);
            //build now marker
            nowMarkerPath = new Path();
            // A downward triangle 24 px wide and 12 px tall, with its base on the header bottom
            // and its tip touching the top of the now line.
            nowMarkerPath.setFillType(Path.FillType.EVEN_ODD);
            nowMarkerPath.moveTo(nx - 12, contentTop + offsetY);
            nowMarkerPath.lineTo(nx + 12, contentTop + offsetY);
            nowMarkerPath.lineTo(nx, contentTop + offsetY + 12);
            nowMarkerPath.close();

            //draw now marker
            canvas.drawPath(nowMarkerPath, nowMarkerPaint);

            //push canvas state
            int sl = canvas.save();
            // Moving the origin to nx lets the centered label be drawn at x 0, directly above the
            // marker.
            canvas.translate(nx, 0);
            canvas.drawText(nowLabel, 0, offsetY - 12, nowTextPaint);
            //pop canvas state
            canvas.restoreToCount(sl);
        }

    }


    /*
     * RelaxationGraph private methods (Base algorithm)
     */
    private int calendarMinutes(Calendar c, long time) {
        // Integer division truncates toward zero: 90 seconds after time gives 1, and a time before
        // the start gives a negative count.
        return (int) ((c.getTimeInMillis() - time) / 60000);
    }

    private int minutesBetween(long current, long start) {
        return (int) ((current - start) / 60000);
    }

    /**
     * Negative values get a translucent color, below 13 a fixed green, and 88 or more the same
     * color as dimPaint. In between, three 25-step bands blend linearly with weights a and t that
     * sum to 25, meeting exactly at 13, 38, 63 and 88. Example: 25 gives a = 13, t = 12, so r =
     * 1812 / 25 = 72, g = 5393 / 25 = 215, b = 3804 / 25 = 152.
     */
    private int colorForValue(int value) {
        if (value < 0) {
            return 0x20000000;
        } else if (value < 13) {
            return 0xFF00C578;
        } else if (value < 38) {
            int a = 38 - value, t = (value - 13);
            int r = (a * 0 + t * 151) / 25;
            int g = (a * 197 + t * 236) / 25;
            int b = (a * 120 + t * 187) / 25;
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        } else if (value < 63) {
            int a = 63 - value, t = (value - 38);
            int r = (a * 151 + t * 134) / 25;
            int g = (a * 236 + t * 235) / 25;
            int b = (a * 187 + t * 243) / 25;
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        } else if (value < 88) {
            int a = 88 - value, t = (value - 63);
            int r = (a * 134 + t * 14) / 25;
            int g = (a * 235 + t * 186) / 25;
            int b = (a * 243 + t * 250) / 25;
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        } else {
            return 0xFF0EBAFA;
        }
    }

    /*
     * RelaxationGraph static attributes
     */
    private static String unitLabel;
}
