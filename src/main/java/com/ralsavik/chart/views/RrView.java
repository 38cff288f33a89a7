/*
 * Draws a sweeping trace on a 1000 by 200 data grid, moving one column every 5 ms, so a full sweep
 * takes 5 s. Each frame, onDraw turns the clock into a tick count and passes every tick since the
 * last frame to plotSample, which writes the sample heights into a ring of 1000 line segments. It
 * then draws the segments, a fading band ahead of the cursor and a dot at the cursor. Sample
 * heights come from waveformValue, and the window fields are read under lock. While noSignal is
 * set, it draws only a flat line and a centred message.
 */
package com.ralsavik.chart.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.ralsavik.at202.R;

public class RrView extends VectorView {

	/**
	 * Zero level in data units; values are subtracted from it because canvas y grows downward.
	 */
	private final int baseline = 120;

	/**
	 * The template is stretched across pointCount ticks by waveformValue, which interpolates
	 * linearly between its 50 entries and scales them by amplitude.
	 */
	static final float[] ecgTemplate = {
			0.0f,
			0.014084507f, 0.014084507f, 0.028169014f, 0.056338027f, 0.09859155f,
			0.15492958f, 0.1830986f, 0.1830986f, 0.15492958f, 0.09859155f,
			0.04225352f, 0.0f, 0.0f, 0.0f, 0.0f,
			-0.014084507f, -0.056338027f, -0.15492958f, 0.46478873f, 1.0f,
			0.6056338f, 0.08450704f, -0.1971831f, -0.26760563f, -0.07042254f,
			0.0f, 0.0f, 0.0f, 0.014084507f, 0.014084507f, 0.014084507f,
			0.014084507f, 0.028169014f, 0.028169014f, 0.056338027f, 0.112676054f, 0.16901408f,
			0.2112676f, 0.23943663f, 0.2535211f, 0.2535211f, 0.2535211f,
			0.23943663f, 0.2112676f, 0.15492958f, 0.09859155f, 0.056338027f, 0.014084507f, 0.0f};

	public RrView(Context context) {
		super(context);
		initView();
	}

	public RrView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public RrView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		setDataRange(1000, 200);

		setBackgroundColor(0xFF3C4586);

		// One full-width rectangle; onDraw translates it to the cursor to shade the trace ahead of
		// it.
		sweepPath.addRect(new RectF(0, 0, 1000, 200), Path.Direction.CW);

		gradientPaint.setStyle(Paint.Style.FILL);
		gradientPaint.setShader(new LinearGradient(0, 0, 1000, 0,
				new int[]{0xFF3C4586, 0x883C4586, 0x443C4586, 0x223C4586, 0x113C4586, 0x003C4586},
				null,
				Shader.TileMode.CLAMP));

		noSignalText = getResources().getString(R.string.lht_chart_ecg_no_signal);

		// Segment i runs from x=i to x=i+1, stored as x0,y0,x1,y1 starting at 4*i; x never changes
		// after this, and plotSample rewrites only the y entries.
		for (int i = 0; i < 1000; i++) {
			lineBuffer[4 * i + 0] = i;
			lineBuffer[4 * i + 1] = baseline;
			lineBuffer[4 * i + 2] = i + 1;
			lineBuffer[4 * i + 3] = baseline;
		}

		textPaint.setColor(Color.argb(0xff, 0x80, 0x80, 0x80));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.lht_chart_ecg_text_size));

		linePaint.setColor(0xFF19BDFF);
		linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		linePaint.setStrokeWidth(2);

		dotBounds = new RectF(-6, -4, 6, 4);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Enabling also activates, which onDraw needs before it keeps scheduling frames.
		if (enabled) setActivated(true);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (noSignal) {
			beginScaled(canvas);
			canvas.drawLine(0, baseline, 1000, baseline, linePaint); // draw baseline
			endScaled(canvas);
			canvas.drawText(noSignalText, getWidth() / 2, getHeight() / 2, textPaint);
		} else {
			beginScaled(canvas);

			// Ticks of 5 ms since the epoch, despite the Ms names; e.g. 12,345,678 ms gives
			// 2,469,135, which is column 135.
			long currentTime = System.currentTimeMillis() / sampleIntervalMs;
			// On the first frame the loop starts at now, so it does not replay every tick since
			// the epoch.
			if (lastTickMs == 0) lastTickMs = currentTime;

			int currentPosition = (int) (currentTime % 1000);

			int value = 0;
			synchronized (lock) {
				// One sample per elapsed tick, so columns skipped between frames are still filled;
				// ticks outside the window starting at startTimeMs are drawn flat.
				for (long i = lastTickMs; i < currentTime; i++) {
					long pos = i - startTimeMs;
					if (pos < 0 || pos >= pointCount) {
						plotSample(i, 0);
						value = 0;
					} else {
						value = waveformValue((int) pos, pointCount, amplitude);
						plotSample(i, value);
					}
				}

				lastTickMs = currentTime;
			}

			canvas.drawLines(lineBuffer, linePaint);

			// draw the shading
			canvas.save();
			// The band runs 1000 units right of the cursor; the copy shifted back by 1000 covers 0
			// to the cursor with the band's tail, so the fade wraps around the edge.
			canvas.translate(currentPosition, 0);
			canvas.drawPath(sweepPath, gradientPaint);
			if (currentPosition != 0) {
				canvas.translate(-1000, 0);
				canvas.drawPath(sweepPath, gradientPaint);
			}
			canvas.restore();

			// value holds the last tick's height, or 0 if no tick elapsed this frame.
			canvas.translate(currentPosition, baseline - value);
			canvas.drawOval(dotBounds, linePaint);
			endScaled(canvas);

			if (isEnabled() && isActivated()) invalidate();
		}
	}

	/**
	 * Sets the end y of segment time%1000 and the start y of the next segment, joining
	 * neighbouring samples; e.g. time 1234 writes indexes 939 and 941, and time 999 writes 3999
	 * and then wraps to 1.
	 */
	private void plotSample(long time, int value) {
		final int poz = (int) (time % 1000) * 4;
		final int pozn = (int) ((time + 1) % 1000) * 4;

		lineBuffer[poz + 3] = baseline - value;
		lineBuffer[pozn + 1] = baseline - value;
	}

	private int waveformValue(int position, int length, int amplitude) {
		// Position 3 of length 40 gives index 3.75, which blends entries 3 and 4 with weights 0.25
		// and 0.75; the int cast truncates toward zero.
		float index = (float) position / (float) length * ecgTemplate.length;
		int i = (int) index;
		if (i + 1 >= ecgTemplate.length) return (int) (ecgTemplate[ecgTemplate.length - 1] * amplitude);
		return (int) ((ecgTemplate[i] * (i + 1 - index) + ecgTemplate[i + 1] * (index - i)) * amplitude);
	}

	private Path sweepPath = new Path();

	private final int bufferSize = 4000;
	private float[] lineBuffer = new float[bufferSize];

	private Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private String noSignalText;

	private RectF dotBounds = null;

	private final Object lock = new Object();
	/**
	 * A tick count, not milliseconds; 0 means no frame has been drawn yet.
	 */
	private long lastTickMs = 0;
	private long startTimeMs = 0;
	private int pointCount = 0;
	private int amplitude = 0;

	private boolean noSignal = true;

	private final int sampleIntervalMs = 5;
}
