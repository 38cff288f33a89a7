/*
 * Maps between view pixels and data units through the viewport. GestureListener pans the viewport
 * and ScaleListener resizes it around the pinch focus; both clamp it into [0, dataWidth] through
 * setViewportX and then redraw. Drawing enters viewport data units with one save in drawUnderlay
 * and leaves them with one restore in leaveDataLayer. dataLayerSave records which state the canvas
 * is in, and onDraw clears it each frame.
 */
package com.ralsavik.chart.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

/**
 * Holder of InteractiveVectorView, a VectorView that the user can pan and pinch-zoom along x.
 */
public final class InteractiveChart {

	private InteractiveChart() {
	}

	/**
	 * Chart showing the part of its data inside the viewport, which the user drags and pinch-zooms
	 * along x within [0, dataWidth]. The viewport is in data units and always spans the full data
	 * height.
	 *
	 * The drawing helpers, in the order an onDraw uses them: drawBackground (which fills the
	 * content area first) or drawUnderlay switch the canvas into data units of the viewport;
	 * drawBaseLayer and drawAxes draw axes in those units; drawOverlay is a hook over the data;
	 * drawForeground or drawMarkerLine switch back to pixels and draw the watermark, and
	 * drawMarkerLine also a line at the last touch. Subclasses' onDraw must call super.onDraw
	 * first.
	 */
	public static abstract class InteractiveVectorView extends VectorView {

		/**
		 * Largest zoom: the viewport is never narrower than dataWidth / MAX_ZOOM.
		 */
		private static final float MAX_ZOOM = 10f;

		/**
		 * Visible part of the data, in data units.
		 */
		protected final RectF viewport = new RectF(0, 0, 1, 1);

		/**
		 * The same rectangle as viewport. Changes are not animated, so the current viewport is
		 * always the target one.
		 */
		protected final RectF currentViewport = viewport;

		private GestureDetector gestureDetector;
		private ScaleGestureDetector scaleDetector;
		private final Paint backgroundPaint = new Paint();
		private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		/**
		 * Last touch x in data units, or NaN before the first touch.
		 */
		private float markerX = Float.NaN;

		/**
		 * Save count that leaving data units restores to, or 0 while drawing in pixels.
		 */
		private int dataLayerSave = 0;

		public InteractiveVectorView(Context context) {
			super(context);
			init(context);
		}

		public InteractiveVectorView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		public InteractiveVectorView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init(context);
		}

		private void init(Context context) {
			backgroundPaint.setColor(Color.WHITE);
			// Stroke width 0 is a hairline, one pixel wide whatever the data scale.
			axisPaint.setColor(Color.GRAY);
			axisPaint.setStyle(Paint.Style.STROKE);
			markerPaint.setColor(0x80404040);
			markerPaint.setStrokeWidth(2);
			gestureDetector = new GestureDetector(context, new GestureListener());
			scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		}

		/**
		 * Sets the data range, each side at least 1, and shows all of it.
		 */
		protected void setDataSize(int width, int height) {
			// Zero or negative sizes become 1, keeping viewport.width() from being 0 for the
			// divisions in drawUnderlay, toDataX and onScale.
			setDataRange(Math.max(width, 1), Math.max(height, 1));
		}

		/**
		 * Also resets the viewport to the whole range.
		 */
		@Override
		protected void setDataRange(int width, int height) {
			super.setDataRange(width, height);
			viewport.set(0, 0, width, height);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// Content metrics are recomputed before subclasses are told, so onLayoutUpdated sees
			// the new contentWidth.
			computeLayout();
			onLayoutUpdated();
		}

		/**
		 * Recomputes the content area from size and padding. Subclasses add their own metrics
		 * after calling super.
		 */
		protected void computeLayout() {
			updateLayoutMetrics();
		}

		/**
		 * Called after computeLayout on every layout pass.
		 */
		protected void onLayoutUpdated() {
		}

		/**
		 * A touch at (x, y) in view pixels, on touch down and while dragging. Puts the marker
		 * there.
		 */
		protected void onDrag(float x, float y) {
			// Stored in data units, so the marker stays on the same data point while the viewport
			// pans or zooms.
			markerX = toDataX(x);
		}

		/**
		 * The viewport has been dragged; the finger is now at (x, y) in view pixels.
		 */
		protected void onScroll(float x, float y) {
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean handled = scaleDetector.onTouchEvent(event);
			// The gesture detector call comes first in the expression, so it sees every event even
			// when the scale detector handled it.
			handled = gestureDetector.onTouchEvent(event) || handled;
			return handled || super.onTouchEvent(event);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Each frame starts in pixels.
			dataLayerSave = 0;
		}

		/**
		 * Fills the content area, then switches into data units as drawUnderlay does.
		 */
		protected void drawBackground(Canvas canvas) {
			// Drawn in pixels before the switch, so it covers the whole content area whatever the
			// viewport.
			canvas.drawRect(contentLeft, contentTop, contentRight, contentBottom, backgroundPaint);
			drawUnderlay(canvas);
		}

		/**
		 * Switches the canvas into data units of the viewport, so that viewport.left falls on
		 * contentLeft and viewport.right on contentRight. Does nothing if already switched.
		 */
		protected void drawUnderlay(Canvas canvas) {
			if (dataLayerSave != 0)
				return;
			// The save count lets leaveDataLayer restore exactly to the state before these
			// transforms.
			dataLayerSave = canvas.save();
			canvas.concat(scaleMatrix);
			canvas.scale(dataWidth / viewport.width(), 1);
			// A point is translated, then stretched, then mapped by scaleMatrix. With dataWidth
			// 100 and viewport 25 to 75, x 25 becomes 0 and x 75 becomes 100, the ends of the full
			// range.
			canvas.translate(-viewport.left, 0);
		}

		/**
		 * Switches into data units if needed, then draws the requested axes.
		 */
		protected void drawBaseLayer(Canvas canvas, boolean xAxis, boolean yAxis) {
			drawUnderlay(canvas);
			drawAxes(canvas, xAxis, yAxis);
		}

		/**
		 * In data units: the x axis along the bottom of the data, the y axis at the left edge of
		 * the viewport.
		 */
		protected void drawAxes(Canvas canvas, boolean xAxis, boolean yAxis) {
			// Y is not flipped here, so dataHeight is the bottom edge; the x axis spans only the
			// visible part.
			if (xAxis)
				canvas.drawLine(viewport.left, dataHeight, viewport.right, dataHeight, axisPaint);
			if (yAxis)
				canvas.drawLine(viewport.left, 0, viewport.left, dataHeight, axisPaint);
		}

		/**
		 * Hook drawn over the data, still in data units. Draws nothing here.
		 */
		protected void drawOverlay(Canvas canvas) {
		}

		/**
		 * Switches back to pixels, drawing the watermark on top.
		 */
		protected void drawForeground(Canvas canvas) {
			leaveDataLayer(canvas);
		}

		/**
		 * Switches back to pixels, then draws a vertical line at the last touch if it is in view.
		 */
		protected void drawMarkerLine(Canvas canvas) {
			leaveDataLayer(canvas);
			if (Float.isNaN(markerX) || markerX < viewport.left || markerX > viewport.right)
				return;
			// Inverse of toDataX: with contentLeft 10, contentWidth 200 and viewport 25 to 75,
			// markerX 50 lands at pixel 110.
			float x = contentLeft + (markerX - viewport.left) * contentWidth / viewport.width();
			canvas.drawLine(x, contentTop, x, contentBottom, markerPaint);
		}

		/**
		 * Undoes drawUnderlay, along with any transform made since, and draws the watermark in
		 * pixels, as VectorView.endScaled does.
		 */
		private void leaveDataLayer(Canvas canvas) {
			if (dataLayerSave == 0)
				return;
			// Skipped when the canvas is already at or below that count, for instance after a
			// subclass restored it itself.
			if (canvas.getSaveCount() > dataLayerSave)
				canvas.restoreToCount(dataLayerSave);
			dataLayerSave = 0;
			drawWatermark(canvas);
		}

		private float toDataX(float x) {
			// Until layout gives a width, every touch maps to viewport.left.
			if (contentWidth <= 0)
				return viewport.left;
			return viewport.left + (x - contentLeft) * viewport.width() / contentWidth;
		}

		/**
		 * Moves the viewport's x span, keeping it inside [0, dataWidth].
		 */
		private void setViewportX(float left, float width) {
			// With dataWidth 100 and width 50, left 70 becomes 50 and left -5 becomes 0; a width
			// above dataWidth pins left to 0.
			left = Math.max(0, Math.min(left, dataWidth - width));
			viewport.left = left;
			viewport.right = left + width;
		}

		private class GestureListener extends GestureDetector.SimpleOnGestureListener {

			@Override
			public boolean onDown(MotionEvent e) {
				onDrag(e.getX(), e.getY());
				invalidate();
				// Returns true on down, or GestureDetector would not report the scroll that
				// follows.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// While a pinch is in progress the scale listener owns the viewport; panning as
				// well would move it twice per event.
				if (scaleDetector.isInProgress() || contentWidth <= 0)
					return false;
				// A mostly horizontal drag belongs to the chart, not to an enclosing ScrollView.
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					ViewParent parent = getParent();
					if (parent != null)
						parent.requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is positive when the finger moves left, which shows later data.
				setViewportX(viewport.left + distanceX * viewport.width() / contentWidth, viewport.width());
				onDrag(e2.getX(), e2.getY());
				// Qualified to reach the view's onScroll hook rather than recursing into this
				// listener.
				InteractiveVectorView.this.onScroll(e2.getX(), e2.getY());
				invalidate();
				return true;
			}
		}

		private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Taken before the width changes, since toDataX uses the old viewport.
				float focus = toDataX(detector.getFocusX());
				// Spreading the fingers gives a factor above 1 and a narrower viewport.
				float width = viewport.width() / detector.getScaleFactor();
				// With dataWidth 100 the width stays between 10 and 100.
				width = Math.max(dataWidth / MAX_ZOOM, Math.min(width, dataWidth));
				// Keeps the data under the focus point in place.
				setViewportX(focus - (focus - viewport.left) * width / viewport.width(), width);
				invalidate();
				return true;
			}
		}
	}
}
