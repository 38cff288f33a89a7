/*
 * Image view that, while enabled, draws twelve translucent white wedges around its content centre,
 * spun by a value transition, beneath the image drawn by the superclass. The wedge shape is
 * rebuilt on each size change, and each enabled frame requests another draw, so the spin lasts
 * only while the view stays enabled.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.ralsavik.chart.animation.ValueTransition;

public class BravoView extends AppCompatImageView {

    private ValueTransition animator = null;

    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int right = 0;
    private int bottom = 0;
    private int arrowWidth = 0;
    private int arrowHeight = 0;
    private Paint paint = null;
    private Path path = null;

    public BravoView(Context context) {
        super(context);
        initPaint();
    }

    public BravoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public BravoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        // The transition runs from 0 to 3599 over 5000; onDraw divides by 10, giving a rotation of
        // 0 to 359.9 degrees.
        animator = new ValueTransition(5000, 0, 3599, 1);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x80FFFFFF);
        paint.setStyle(Paint.Style.FILL);
        path = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        paddingLeft = this.getPaddingLeft();
        paddingTop = this.getPaddingTop();
        right = this.getWidth() - this.getPaddingRight();
        bottom = this.getHeight() - this.getPaddingBottom();
        arrowWidth = right - paddingLeft;
        arrowHeight = bottom - paddingTop;

        {
            // Ray with a half angle of 7.5 degrees (sin and cos)
            float width = Math.max(arrowWidth, arrowHeight);
            // The length follows the larger content side: for 200 by 100 content the tip sits at
            // 198.3 and the half width is 26.1, so rays can pass the shorter edge.
            float arrowHalfWidth = width * 0.13052619f;
            float arrowHead = width * 0.9914449f;
            path.reset();
            path.moveTo(0, 0);
            path.lineTo(arrowHead, -arrowHalfWidth);
            path.lineTo(arrowHead, arrowHalfWidth);
            path.close();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isEnabled()) {
            int saveCount = canvas.save();
            canvas.translate(paddingLeft + arrowWidth / 2f, paddingTop + arrowHeight / 2f);
            canvas.rotate(animator.getValue() / 10f);

            // Each rotation comes before its draw, so the twelve wedges land at 30 to 360 degrees
            // from the animated start.
            for (int i = 0; i < 360; i += 30) {
                canvas.rotate(30);
                canvas.drawPath(path, paint);
            }

            canvas.restoreToCount(saveCount);
            // Requesting another frame here keeps the animation going; a disabled view skips this
            // and stops spinning.
            invalidate();
        }
        // Called after the wedges so the image is painted over them.
        super.onDraw(canvas);
    }
}
