/*
 * Turns each value's share of the sum into an arc sweep and draws the arcs over a grey ring in a
 * 200 by 200 data space. setDataWithCallback stores colours and sweeps, then either shows the arcs
 * at once or hands a ChartDetachCallback to the scroll view, which sets animationDone later.
 * onDraw reads only colors, sweeps and animationDone.
 */
package com.ralsavik.chart.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.Arrays;

/**
 * Ring split into arcs, clockwise from 12 o'clock, one per value, each sweeping its share of the
 * sum in its colour. Until animationDone is set only the empty ring is drawn.
 */
public class CircleDistributionChart extends VectorView {

	private static final float RING_WIDTH = 16;
	// Android measures angles clockwise from 3 o'clock, so -90 starts at the top.
	private static final float START_ANGLE = -90;

	/**
	 * Set by ChartDetachCallback once the chart has scrolled into sight.
	 */
	boolean animationDone = false;

	/**
	 * Centred in the 200 by 200 range set in init; the 16-wide stroke straddles the oval, so the
	 * ring spans 12 to 188.
	 */
	private final RectF ringBounds = new RectF(20, 20, 180, 180);
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int[] colors = new int[0];
	private float[] sweeps = new float[0];

	public CircleDistributionChart(Context context) {
		super(context);
		init();
	}

	public CircleDistributionChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleDistributionChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setDataRange(200, 200);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(RING_WIDTH);
		ringPaint.setColor(0xFFE0E0E0);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(RING_WIDTH);
	}

	/**
	 * colors[i] draws values[i]; negative values count as 0. The arcs appear, and the callbacks
	 * run, once the chart has scrolled into sight in scrollView. Without a scroll view the arcs
	 * show at once and the callbacks are not run, as in PieDistributionChart.
	 */
	public void setDataWithCallback(ScrollView scrollView, ScrollCallback[] callbacks, int[] colors, double[] values) {
		// Colours or values beyond the shorter array are ignored.
		int n = Math.min(colors.length, values.length);
		double sum = 0;
		for (int i = 0; i < n; ++i)
			sum += Math.max(values[i], 0);
		// Trimmed to n so that colors[i] exists for every sweep onDraw draws.
		this.colors = Arrays.copyOf(colors, n);
		sweeps = new float[n];
		// With an empty sum every sweep stays 0 and only the ring shows.
		if (sum > 0) {
			for (int i = 0; i < n; ++i)
				sweeps[i] = (float) (Math.max(values[i], 0) * 360 / sum);
		}

		if (scrollView == null) {
			animationDone = true;
		} else {
			// Reset so that data set again on a chart already shown waits for scrolling once more.
			animationDone = false;
			attachScrollListener(scrollView, new ChartDetachCallback(this, asDetachCallbacks(callbacks)));
		}
		invalidate();
	}

	/**
	 * ChartDetachCallback takes DetachCallbacks; ScrollCallback has the same method but is a
	 * separate type, so each one is wrapped.
	 */
	private static DetachCallback[] asDetachCallbacks(ScrollCallback[] callbacks) {
		if (callbacks == null)
			return new DetachCallback[0];
		DetachCallback[] wrapped = new DetachCallback[callbacks.length];
		for (int i = 0; i < callbacks.length; ++i) {
			// Copied to a final local on each iteration so each wrapper calls its own callback.
			final ScrollCallback callback = callbacks[i];
			wrapped[i] = new DetachCallback() {
				@Override
				public void onScrollWatchEnded() {
					callback.onScrollWatchEnded();
				}
			};
		}
		return wrapped;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		beginScaled(canvas);
		// The ring is drawn first so the arcs cover it; zero sweeps leave it grey.
		canvas.drawOval(ringBounds, ringPaint);
		if (animationDone) {
			float start = START_ANGLE;
			for (int i = 0; i < sweeps.length; ++i) {
				arcPaint.setColor(colors[i]);
				canvas.drawArc(ringBounds, start, sweeps[i], false, arcPaint);
				// Each arc starts where the previous one ended; with a positive sum the sweeps add
				// to 360, so the last arc ends back at the top.
				start += sweeps[i];
			}
		}
		endScaled(canvas);
	}
}
