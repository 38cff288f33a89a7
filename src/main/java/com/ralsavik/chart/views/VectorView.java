/*
 * Maps a fixed data grid onto the padded content area through scaleMatrix, which
 * updateLayoutMetrics recomputes whenever the data range or the size changes. Subclasses draw
 * between beginScaled and endScaled, and endScaled restores pixel space before drawing the
 * watermark. The scroll watch checks visibility after every scroll change and every layout. It
 * ends the first time the view is in sight or is detached, calls the callback and drops both
 * references.
 */
package com.ralsavik.chart.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.ralsavik.VersionGate;

public abstract class VectorView extends View implements ViewTreeObserver.OnScrollChangedListener {
	/*
		Base class of a view that draws in data coordinates scaled onto its content area.

		It draws a transparent watermark text over the view on test builds,
		and can notify a callback once the view has scrolled into sight in a ScrollView.
	 */

	public VectorView(Context context) {
		super(context);
		initWatermark(context);
	}

	public VectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWatermark(context);
	}

	public VectorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWatermark(context);
	}

	/**
	 * Registers for scroll changes. The callback's onScrollWatchEnded fires once, when the view
	 * comes into sight or is detached, then both references are dropped.
	 */
	protected void attachScrollListener(ScrollView parent, DetachCallback callback) {
		scrollView = parent;
		scrollCallback = callback;
		getViewTreeObserver().addOnScrollChangedListener(this);

	}

	/**
	 * If called before layout, the size is 0, and the matrix is computed again when onSizeChanged
	 * runs.
	 */
	protected void setDataRange(int width, int height) {
		dataWidth = width;
		dataHeight = height;
		updateLayoutMetrics();
	}

	protected void beginScaled(Canvas canvas) {
		// Only one save count is kept, so calls must come in pairs and cannot nest.
		saveCount = canvas.save(Canvas.ALL_SAVE_FLAG); // all coordinates mapped using scaleMatrix
		canvas.concat(scaleMatrix);
	}

	protected void endScaled(Canvas canvas) {
		// When beginScaled has not run, the restore is skipped and only the watermark is drawn.
		if (saveCount != 0) {
			canvas.restoreToCount(saveCount);
			saveCount = 0;
		}

		drawWatermark(canvas);
	}

	@Override
	public void onScrollChanged() {
		int viewPos[] = new int[2];
		Rect coveredRect = new Rect();

		scrollView.getHitRect(coveredRect);

		getLocationOnScreen(viewPos);
		// In sight once the view's top on screen, less 32 px, is above the bottom of the scroll
		// view's hit rect; e.g. top 1000 with bottom 980 gives 968 < 980.
		if (viewPos[1] - 32 < coveredRect.bottom) {
			// detach scroll
			getViewTreeObserver().removeOnScrollChangedListener(this);
			scrollCallback.onScrollWatchEnded();
			scrollCallback = null;
			scrollView = null;
		}
	}

	protected void updateLayoutMetrics() {
		contentLeft = getPaddingLeft();
		contentTop = getPaddingTop();
		contentWidth = getWidth() - contentLeft - getPaddingRight();
		contentHeight = getHeight() - contentTop - getPaddingBottom();
		contentRight = contentLeft + contentWidth;
		contentBottom = contentTop + contentHeight;
		// Scale first, then translate, so data content 500x100 drawn from data 1000x200 maps the
		// point (1000, 120) to (contentLeft+500, contentTop+60).
		scaleMatrix.setScale((float) contentWidth / (float) dataWidth,
				(float) contentHeight / (float) dataHeight);


		scaleMatrix.postTranslate(contentLeft, contentTop);

		if (watermarkPaint != null) { // Calculate watermark
			// The text size is three eighths of the content height, and watermarkX, an eighth of
			// it, is the vertical inset used by both lines.
			watermarkY = contentHeight * 0.5f;
			watermarkX = contentHeight * 0.125f;
			watermarkPaint.setTextSize(watermarkY * 0.75f);

			float textWidth = watermarkPaint.measureText("Acme-Care");
			// Fallback for a zero measure, e.g. a zero text size before layout.
			if (textWidth == 0) textWidth = watermarkY * 6;
			// Stretches the text horizontally to 80% of the content width.
			watermarkPaint.setTextScaleX(contentWidth * 0.8f / textWidth);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateLayoutMetrics();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Checks once after layout, so a view that is already in sight ends the watch without
		// waiting for a scroll.
		if (scrollView != null) onScrollChanged();
	}

	@Override
	protected void onDetachedFromWindow() { // clean up attached scroll listener
		super.onDetachedFromWindow();
		// The watch also ends on detach, so the callback fires once whether or not the view was
		// ever seen.
		if (scrollView != null) {
			getViewTreeObserver().removeOnScrollChangedListener(this);
			scrollCallback.onScrollWatchEnded();
			scrollCallback = null;
			scrollView = null;
		}
	}

	protected void drawWatermark(Canvas canvas) {
		if (watermarkPaint != null) { // draw watermark if requested
			// Both lines are centred horizontally; the first sits just above the vertical middle
			// and the second watermarkX above the content bottom.
			canvas.drawText("Acme-Care", contentWidth / 2 + contentLeft, watermarkY + contentTop - watermarkX, watermarkPaint);
			canvas.drawText("Test Version", contentWidth / 2 + contentLeft, contentBottom - watermarkX, watermarkPaint);
		}
	}

	private void initWatermark(Context context) {
		// watermarkPaint stays null on release builds, which turns off every watermark branch.
		if (!VersionGate.isReleaseBuild(context)) { // watermark on test builds
			watermarkPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			watermarkPaint.setTextSize(20);
			watermarkPaint.setColor(0x40000000);
			watermarkPaint.setTextAlign(Paint.Align.CENTER);

			watermarkX = 0;
			watermarkY = 20;
		}
	}

	/**
	 * A saturation 0 filter on a hardware layer draws the whole view in gray; passing false
	 * removes the layer.
	 */
	public void setGrayScaled(boolean grayScale) {
		if (grayScale) {
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation(0);

			Paint mPaint = new Paint();
			mPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

			// run gpu accelerated grayscaling
			setLayerType(View.LAYER_TYPE_HARDWARE, mPaint);
		} else {
			// disable gpu accelerate grayscaling
			setLayerType(View.LAYER_TYPE_NONE, null);
		}
	}

	protected Matrix scaleMatrix = new Matrix();

	protected int contentLeft = 0;
	protected int contentTop = 0;
	protected int contentRight = 0;
	protected int contentBottom = 0;
	protected int contentWidth = 0;
	protected int contentHeight = 0;
	protected int dataWidth = 1;
	protected int dataHeight = 1;

	private ScrollView scrollView;

	private int saveCount = 0;
	private TextPaint watermarkPaint = null;
	private float watermarkX = 0, watermarkY = 0;

	public interface DetachCallback {
		abstract void onScrollWatchEnded();
	}

	private DetachCallback scrollCallback = null;
}
