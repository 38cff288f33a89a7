/*
 * Draws a sleep chart on the TrendsView base. Each night gets a vertical bar whose top sits at its
 * duration on the value axis, plus a dot placed by quality score inside four shaded bands. setData
 * parses time:score:duration triples, keeps those inside the visible time range, and sets the axis
 * from the shortest and longest durations. onDraw reads the entries under the same lock and paints
 * the bands, labels, bars, dots and then the header. The band rectangles are built in initChart
 * and rebuilt in onSizeChanged with the current contentWidth.
 */
package com.ralsavik.tcm.views.trends;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.ralsavik.chart.views.TrendsView;
import com.ralsavik.tcm.R;

import java.util.LinkedList;

/**
 * 睡眠报表。
 */
public class SleepTrendsView extends TrendsView {

    /**
     * Height of one row. The top padding is six rows tall, and the header and each of the four
     * quality bands are one row tall.
     */
    private float rowHeight;
    private Paint backgroundPaint;
    private Paint greatPaint;
    private Paint goodPaint;
    private Paint moderatePaint;
    private Paint poorPaint;
    private RectF headerBounds;
    private RectF greatBounds;
    private RectF goodBounds;
    private RectF moderateBounds;
    private RectF poorBounds;
    private TextPaint labelPaint;
    private TextPaint headerPaint;
    private Paint dividerPaint;
    private String greatLabel;
    private String goodLabel;
    private String moderateLabel;
    private String poorLabel;
    private String qualityLabel;
    private String durationLabel;

    private RectF dotBounds;
    private Paint gridPaint;
    private Paint dotPaint;
    //线宽/圆点半径
    private int strokeWidth;

    /**
     * Shared by setData and onDraw, so the entries and the axis range are not changed mid-draw.
     */
    private final Object lock = new Object();

    /**
     * Parses one triple in field order time, score, duration. A non-numeric field throws
     * NumberFormatException.
     */
    private class SleepSample {
        private long time;
        private int score;
        private int duration;

        private SleepSample(String[] fields) {
            time = Long.parseLong(fields[0]);
            score = Integer.parseInt(fields[1]);
            duration = Integer.parseInt(fields[2]);
        }
    }

    private LinkedList<SleepSample> entries = new LinkedList<>();

    public SleepTrendsView(Context context) {
        super(context);
    }

    public SleepTrendsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SleepTrendsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initChart(Context context) {
        super.initChart(context);

        rowHeight = getResources().getDimension(R.dimen.diagram_sleep_insight);
        //图表从顶部6区域开始
        setPadding(0, (int) (6.0f * rowHeight), 0, 0);

        Resources resources = getResources();

        greatLabel = resources.getString(R.string.cpc_sleep_quality_great);
        goodLabel = resources.getString(R.string.cpc_sleep_quality_good);
        moderateLabel = resources.getString(R.string.cpc_sleep_quality_moderate);
        poorLabel = resources.getString(R.string.cpc_sleep_quality_poor);

        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(resources.getDimension(R.dimen.diagram_text_size));
        labelPaint.setColor(0xff404040);
        labelPaint.setTextAlign(Paint.Align.LEFT);

        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(0xff9b9b9b);
        dividerPaint.setStrokeWidth(4);
        dividerPaint.setStyle(Paint.Style.STROKE);

        qualityLabel = resources.getString(R.string.stats_data_detail_quality);
        durationLabel = resources.getString(R.string.stats_data_detail_duration);

        headerPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        headerPaint.setTextSize(resources.getDimension(R.dimen.diagram_text_size));
        headerPaint.setColor(0xff404040);
        headerPaint.setTextAlign(Paint.Align.LEFT);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        goodPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        moderatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        poorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        backgroundPaint.setColor(getResources().getColor(R.color.white));
        greatPaint.setColor(0x80e6e6e6);
        goodPaint.setColor(0x80cdcccd);
        moderatePaint.setColor(0x80b4b4b4);
        poorPaint.setColor(0x809b9b9b);

        backgroundPaint.setStyle(Paint.Style.FILL);
        greatPaint.setStyle(Paint.Style.FILL);
        goodPaint.setStyle(Paint.Style.FILL);
        moderatePaint.setStyle(Paint.Style.FILL);
        poorPaint.setStyle(Paint.Style.FILL);

        headerBounds = new RectF(0f, 0f, contentWidth, rowHeight + 0f);

        // The bands stack below a blank row after the header. With rowHeight 40, great spans
        // 80–120, good 120–160, moderate 160–200 and poor 200–240.
        float top = rowHeight * 2f;
        greatBounds = new RectF(0f, top, contentWidth, rowHeight + top);
        top += rowHeight;
        goodBounds = new RectF(0f, top, contentWidth, rowHeight + top);
        top += rowHeight;
        moderateBounds = new RectF(0f, top, contentWidth, rowHeight + top);
        top += rowHeight;
        poorBounds = new RectF(0f, top, contentWidth, rowHeight + top);

        unit = context.getString(R.string.time_hr);

        dotBounds = new RectF();
        // Twice the line-size dimension. It is used both as the duration bar stroke width and as
        // the score dot radius.
        strokeWidth = resources.getDimensionPixelOffset(R.dimen.diagram_line_size) * 2;

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(getResources().getColor(R.color.md_grey_600));
        gridPaint.setStrokeWidth(strokeWidth);
        gridPaint.setStyle(Paint.Style.STROKE);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(0xff4a4a4a);
        dotPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        headerBounds = new RectF(0f, 0f, contentWidth, rowHeight + 0f);

        // Here the great band starts one row down, directly under the header. With rowHeight 40
        // the four bands run from 40 to 200.
        float top = rowHeight;
        greatBounds = new RectF(0f, top, contentWidth, rowHeight + top);
        top += rowHeight;
        goodBounds = new RectF(0f, top, contentWidth, rowHeight + top);
        top += rowHeight;
        moderateBounds = new RectF(0f, top, contentWidth, rowHeight + top);
        top += rowHeight;
        poorBounds = new RectF(0f, top, contentWidth, rowHeight + top);
    }

    public void setData(final String data) {
        synchronized (lock) {
            entries.clear();

            String[] segments = data.split(";");
            int min = -1;
            int max = -1;
            for (String segment : segments) {
                if (segment.length() == 0)
                    continue;
                String[] values = segment.split(":");
                if (values.length != 3)
                    continue;
                SleepSample entry = new SleepSample(values);
                // Samples earlier than rangeStartMs, or at or before prevMonthStartMs, are dropped
                // and do not affect min or max.
                if (entry.time >= rangeStartMs && entry.time > prevMonthStartMs) {
                    entries.add(entry);
                    // A value of -1 marks that no kept sample has been seen yet, so the first kept
                    // sample seeds both bounds.
                    if (min == -1) {
                        min = max = entry.duration;
                    } else {
                        if (min > entry.duration)
                            min = entry.duration;
                        if (max < entry.duration)
                            max = entry.duration;
                    }
                }
            }

            // Integer division by 60, then widening by one unit on each side. For example, min 410
            // and max 530 give 410/60 - 1 = 5 and 530/60 + 1 = 9, so the axis runs from 5 to 9 in
            // steps of 1. With no kept samples both stay -1, which gives min 0 after the clamp and
            // max -1/60 + 1 = 1.
            min = min / 60 - 1;
            if (min < 0) min = 0;
            max = max / 60 + 1;
            setRange(min, max, 1, unit);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // The bands are painted first so the bars, dots and text lie over them.
            canvas.drawRect(greatBounds, greatPaint);
            canvas.drawRect(goodBounds, goodPaint);
            canvas.drawRect(moderateBounds, moderatePaint);
            canvas.drawRect(poorBounds, poorPaint);

            //绘制标签
            canvas.drawText(greatLabel, 2 * padding, greatBounds.bottom - padding, labelPaint);
            canvas.drawText(goodLabel, 2 * padding, goodBounds.bottom - padding, labelPaint);
            canvas.drawText(moderateLabel, 2 * padding, moderateBounds.bottom - padding,
                    labelPaint);
            canvas.drawText(poorLabel, 2 * padding, poorBounds.bottom - padding, labelPaint);
            canvas.drawText(durationLabel, timeToX(prevMonthStartMs), contentTop - 2 * padding, headerPaint);
            canvas.drawLine(0, contentTop - padding, contentWidth, contentTop - padding, dividerPaint);

            for (SleepSample entry : entries) {
                //先画时间段
                float x = timeToX(entry.time);
                // Float division keeps fractions, so a duration of 450 gives 450 / 60f = 7.5 on
                // the value axis. The bar ends at y = contentHeight - xLabelHeight + contentTop.
                canvas.drawLine(x, valueToY(entry.duration / 60f), x, contentHeight - xLabelHeight + contentTop, gridPaint);
                //然后是得分
                float y = scaleY(entry.score);
                // Reuses one RectF for every dot. The dot radius is strokeWidth.
                dotBounds.set(x - strokeWidth, y - strokeWidth, x + strokeWidth, y + strokeWidth);
                canvas.drawOval(dotBounds, dotPaint);
            }

            // Painted after the bars and dots, so anything reaching into the header row is covered
            // before the quality label and divider are drawn on top.
            canvas.drawRect(headerBounds, backgroundPaint);
            canvas.drawText(qualityLabel, timeToX(prevMonthStartMs), greatBounds.top - padding,
                    headerPaint);
            canvas.drawLine(0, rowHeight, contentWidth, rowHeight, dividerPaint);
        }
    }

    /**
     * Maps a score from 0 to 100 onto the four band rows below the first row: y = rowHeight +
     * 4·rowHeight·(1 − score/100). With rowHeight 40, score 100 gives 40, score 50 gives 120 and
     * score 0 gives 200. Scores above 100 or below 0 land outside that span.
     */
    private float scaleY(int score) {
        return rowHeight + (4f * rowHeight - 4f * rowHeight * score / 100f);
    }
}
