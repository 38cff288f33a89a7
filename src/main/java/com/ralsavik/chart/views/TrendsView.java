/*
 * Abstract chart base that draws a two-month trend frame: a dashed value grid, shading outside the
 * previous and current month, month markers and names, and y-axis value labels. initChart fixes
 * the time window at construction, from 62 days before today's local midnight up to that midnight.
 * setRange sets the value scale and unit, sizes the y-axis and builds the grid path; onSizeChanged
 * rebuilds the path for the new content size. valueToY and timeToX convert values and times to
 * pixels, and they are shared by the grid and by subclass drawing.
 */
package com.ralsavik.chart.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.ralsavik.at202.R;
import com.ralsavik.chart.animation.TimeFormatter;

import java.util.Calendar;

public abstract class TrendsView extends VectorView {

	public TrendsView(Context context) {
		super(context);
		initChart(context);
	}

	public TrendsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initChart(context);
	}

	public TrendsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initChart(context);
	}

	protected void initChart(Context context) {
		final Resources res = context.getResources();

		padding = (float) res.getDimensionPixelOffset(R.dimen.trends_padding);

		shadePaint.setColor(0xffe0e0e0);
		shadePaint.setStyle(Paint.Style.FILL);

		valuePaint.setTextSize(res.getDimension(R.dimen.trends_text_size_small));
		valuePaint.setColor(0xff404040);
		valuePaint.setTextAlign(Paint.Align.LEFT);

		monthPaint.setTextSize(res.getDimension(R.dimen.trends_text_size_large));
		monthPaint.setColor(0xff9b9b9b);

		baselinePaint.setColor(0xff9b9b9b);
		baselinePaint.setStrokeWidth(8);
		baselinePaint.setStyle(Paint.Style.STROKE);

		markerPaint.setColor(0xff9b9b9b);
		markerPaint.setStrokeWidth(4);
		markerPaint.setStyle(Paint.Style.STROKE);

		dashedPaint.setColor(0xff9b9b9b);
		dashedPaint.setStrokeWidth(4);
		dashedPaint.setPathEffect(new DashPathEffect(new float[]{20, 20}, 0));
		dashedPaint.setStyle(Paint.Style.STROKE);

		// Clearing to the epoch first zeroes the seconds and milliseconds, which set(year, month,
		// day, hour, minute) leaves untouched, so dayStartMs is exact local midnight.
		Calendar currentTime = Calendar.getInstance();
		Calendar timeOfStart = Calendar.getInstance();
		timeOfStart.setTimeInMillis(0);
		timeOfStart.set(currentTime.get(Calendar.YEAR),
				currentTime.get(Calendar.MONTH),
				currentTime.get(Calendar.DAY_OF_MONTH),
				0, 0);
		dayStartMs = timeOfStart.getTimeInMillis();
		// The L makes the last multiply long, since 62 days in ms (5,356,800,000) exceeds the int
		// range.
		rangeStartMs = dayStartMs - 62 * 24 * 60 * 60 * 1000L;

		Calendar startOfCurrentMonth = Calendar.getInstance();
		// Cleared the same way, so this is exact midnight of the 1st.
		startOfCurrentMonth.setTimeInMillis(0);
		startOfCurrentMonth.set(currentTime.get(Calendar.YEAR),
				currentTime.get(Calendar.MONTH),
				1,
				0, 0);
		curMonthStartMs = startOfCurrentMonth.getTimeInMillis();

		curMonthLabel = TimeFormatter.format(startOfCurrentMonth, "MMM");

		// Calendar carries January back to December of the previous year.
		startOfCurrentMonth.add(Calendar.MONTH, -1);
		prevMonthStartMs = startOfCurrentMonth.getTimeInMillis();

		prevMonthLabel = TimeFormatter.format(startOfCurrentMonth, "MMM");
	}

	/**
	 * stepValue must be positive or the grid loops never end, and maxVal must differ from minVal
	 * because valueToY divides by their difference.
	 */
	protected void setRange(int minVal, int maxVal, int delta, String unitName) {
		this.minValue = minVal;
		this.maxValue = maxVal;
		this.stepValue = delta;
		this.unit = unitName;

		String maxLabel = maxValue + "";
		float yAxisWidthMax = valuePaint.measureText(maxLabel);
		float yAxisWidthUnit = unit != null ? valuePaint.measureText("(" + unit + ")") : 0;

		// The axis fits the wider of the max value label and the unit label, plus four paddings;
		// e.g. 40 px of text with padding 8 gives 72.
		yAxisWidth = (int) Math.max(yAxisWidthUnit, yAxisWidthMax)
				+ (int) (4 * padding);

		labelX = (int) padding * 2;

		Rect bounds = new Rect();
		// The glyph height of a capital month name sets textHeight, and the bottom label band is
		// three times that.
		monthPaint.getTextBounds("DEC", 0, "DEC".length(), bounds);
		xLabelHeight = bounds.height() * 3;
		textHeight = bounds.height();

		gridPath = new Path();
		// One horizontal line per step from minValue to maxValue inclusive, each spanning the full
		// content width; 0..100 by 10 gives 11 lines.
		for (int v = minValue; v <= maxValue; v += stepValue) {
			float gridLineY = valueToY(v);
			gridPath.moveTo(0, gridLineY);
			gridPath.lineTo(contentWidth, gridLineY);
		}

		// The y-axis line, then lines at a quarter, half and three quarters of the previous month,
		// and at the same offsets (using the previous month's length) after the current month
		// start; all stop at the top of the label band.
		float gridLineX = yAxisWidth;
		gridPath.moveTo(gridLineX, 0);
		gridPath.lineTo(gridLineX, contentHeight - xLabelHeight + contentTop);

		gridLineX = timeToX(prevMonthStartMs + (curMonthStartMs - prevMonthStartMs) / 4);
		gridPath.moveTo(gridLineX, 0);
		gridPath.lineTo(gridLineX, contentHeight - xLabelHeight + contentTop);

		gridLineX = timeToX(prevMonthStartMs + (curMonthStartMs - prevMonthStartMs) / 2);
		gridPath.moveTo(gridLineX, 0);
		gridPath.lineTo(gridLineX, contentHeight - xLabelHeight + contentTop);

		gridLineX = timeToX(prevMonthStartMs + 3 * (curMonthStartMs - prevMonthStartMs) / 4);
		gridPath.moveTo(gridLineX, 0);
		gridPath.lineTo(gridLineX, contentHeight - xLabelHeight + contentTop);

		gridLineX = timeToX(curMonthStartMs + (curMonthStartMs - prevMonthStartMs) / 4);
		gridPath.moveTo(gridLineX, 0);
		gridPath.lineTo(gridLineX, contentHeight - xLabelHeight + contentTop);

		gridLineX = timeToX(curMonthStartMs + (curMonthStartMs - prevMonthStartMs) / 2);
		gridPath.moveTo(gridLineX, 0);
		gridPath.lineTo(gridLineX, contentHeight - xLabelHeight + contentTop);

		gridLineX = timeToX(curMonthStartMs + 3 * (curMonthStartMs - prevMonthStartMs) / 4);
		gridPath.moveTo(gridLineX, 0);
		gridPath.lineTo(gridLineX, contentHeight - xLabelHeight + contentTop);

		// Shading covers times before the previous month and everything from the current month
		// start to the right edge.
		leftShade = new RectF(yAxisWidth, 0, timeToX(prevMonthStartMs), contentHeight - xLabelHeight + contentTop);
		rightShade = new RectF(timeToX(curMonthStartMs), 0, contentWidth, contentHeight - xLabelHeight + contentTop);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// super runs first, so contentWidth and contentHeight are already updated when the path is
		// rebuilt; yAxisWidth from setRange is reused as is.
		super.onSizeChanged(w, h, oldw, oldh);

		gridPath = new Path();
		for (int v = minValue; v <= maxValue; v += stepValue) {
			float gridLineY = valueToY(v);
			gridPath.moveTo(0, gridLineY);
			gridPath.lineTo(contentWidth, gridLineY);
		}

		float gridLineX = yAxisWidth;
		gridPath.moveTo(gridLineX, 0);
		gridPath.lineTo(gridLineX, contentHeight - xLabelHeight + contentTop);

		gridLineX = timeToX(prevMonthStartMs + (curMonthStartMs - prevMonthStartMs) / 4);
		gridPath.moveTo(gridLineX, 0);
		gridPath.lineTo(gridLineX, contentHeight - xLabelHeight + contentTop);

		gridLineX = timeToX(prevMonthStartMs + (curMonthStartMs - prevMonthStartMs) / 2);
		gridPath.moveTo(gridLineX, 0);
		gridPath.lineTo(gridLineX, contentHeight - xLabelHeight + contentTop);

		gridLineX = timeToX(prevMonthStartMs + 3 * (curMonthStartMs - prevMonthStartMs) / 4);
		gridPath.moveTo(gridLineX, 0);
		gridPath.lineTo(gridLineX, contentHeight - xLabelHeight + contentTop);

		gridLineX = timeToX(curMonthStartMs + (curMonthStartMs - prevMonthStartMs) / 4);
		gridPath.moveTo(gridLineX, 0);
		gridPath.lineTo(gridLineX, contentHeight - xLabelHeight + contentTop);

		gridLineX = timeToX(curMonthStartMs + (curMonthStartMs - prevMonthStartMs) / 2);
		gridPath.moveTo(gridLineX, 0);
		gridPath.lineTo(gridLineX, contentHeight - xLabelHeight + contentTop);

		gridLineX = timeToX(curMonthStartMs + 3 * (curMonthStartMs - prevMonthStartMs) / 4);
		gridPath.moveTo(gridLineX, 0);
		gridPath.lineTo(gridLineX, contentHeight - xLabelHeight + contentTop);

		leftShade = new RectF(0, 0, timeToX(prevMonthStartMs), contentHeight - xLabelHeight + contentTop);
		rightShade = new RectF(timeToX(curMonthStartMs), 0, contentWidth, contentHeight - xLabelHeight + contentTop);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Drawing order sets the layering: shades lowest, then baseline and markers, then the
		// dashed grid, then the labels, with the watermark on top.
		canvas.drawRect(leftShade, shadePaint);
		canvas.drawRect(rightShade, shadePaint);

		// The baseline sits at the top of the label band, while the month markers reach down to
		// one text height above the content bottom, where the month names are drawn.
		canvas.drawLine(0, contentHeight - xLabelHeight + contentTop, contentWidth, contentHeight - xLabelHeight + contentTop, baselinePaint);
		canvas.drawLine(timeToX(prevMonthStartMs), 0, timeToX(prevMonthStartMs), contentHeight - textHeight + contentTop, markerPaint);
		canvas.drawLine(timeToX(curMonthStartMs), 0, timeToX(curMonthStartMs), contentHeight - textHeight + contentTop, markerPaint);

		canvas.drawPath(gridPath, dashedPaint);

		for (int v = minValue; v <= maxValue; v += stepValue) {
			float gridLine = valueToY(v);
			// Each label sits one padding above its grid line at the left margin.
			canvas.drawText(v + "", labelX, gridLine - padding, valuePaint);
		}
		if (unit != null) {
			canvas.drawText("(" + unit + ")", labelX, textHeight + padding + contentTop, valuePaint);
		}

		float labelPosition = timeToX(prevMonthStartMs);
		canvas.drawText(prevMonthLabel, labelPosition + padding, contentHeight - textHeight + contentTop, monthPaint); // start of month

		labelPosition = timeToX(curMonthStartMs);
		canvas.drawText(curMonthLabel, labelPosition + padding, contentHeight - textHeight + contentTop, monthPaint); // start of month

		drawWatermark(canvas);
	}

	protected float valueToY(float value) {
		// minValue maps to the top of the label band and maxValue to xLabelHeight below the
		// content top. E.g. with content height 500, xLabelHeight 30, top 0 and range 0..100,
		// value 50 gives 470 - 50*440/100 = 250.
		return contentHeight - xLabelHeight - ((value - minValue) * (contentHeight - xLabelHeight * 2)) / (maxValue - minValue) + contentTop;
	}

	protected float timeToX(long ms) {
		// rangeStartMs maps to the y-axis line and dayStartMs to one padding short of the right
		// edge; a time 31 days into the 62-day window lands halfway between them.
		float out = ((ms - rangeStartMs) * (contentWidth - yAxisWidth - padding)) / (dayStartMs - rangeStartMs);
		// Times before the window go to -10, left of the view; later times are not clamped.
		if (out < 0) return -10; // invisible if time out of range
		return out + yAxisWidth;
	}

	protected int minValue = 0;
	protected int maxValue = 100;
	protected int stepValue = 10;
	protected String unit = null;
	protected int yAxisWidth = 0;
	protected int xLabelHeight = 0;
	protected int labelX = 0;
	protected int textHeight = 0;
	protected float padding = 0;
	/**
	 * Set once in initChart, so the window stays where it was when the view was built.
	 */
	protected long rangeStartMs;
	protected long dayStartMs;
	protected long prevMonthStartMs;
	protected long curMonthStartMs;
	protected String curMonthLabel;
	protected String prevMonthLabel;
	/**
	 * Built by setRange and rebuilt by onSizeChanged; onDraw reads them without a null check.
	 */
	private Path gridPath;
	private RectF leftShade;
	private RectF rightShade;

	private TextPaint valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private Paint baselinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint monthPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
}
