/*
 * Half-dial gauge drawn in fixed coordinates within the 420 by 300 space passed to setDataRange.
 * It draws a grey upper semicircle track, a gradient arc whose sweep is proportional to value
 * between min and max, fixed 0 to 100 labels, a white centre disc and one of three face icons
 * chosen by the same proportion. animateTo sets a new target and a fresh 500-unit transition from
 * the current value, and each onDraw then copies the transition's value into value and redraws
 * until it finishes.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.ralsavik.at202.R;
import com.ralsavik.chart.animation.ValueTransition;
import com.ralsavik.chart.views.VectorView;

public class DialChartView2 extends VectorView implements VectorView.DetachCallback {

    private int value = 0;
    private int target = 0;
    private int min = 0;
    private int max = 100;
    private Drawable greatIcon = null;
    private Drawable normalIcon = null;
    private Drawable poorIcon = null;
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF dialRect = null;
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF arcRect = null;
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path arrowPath = new Path();
    private float textOffset = 0f;
    private TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private boolean animating = false;
    private ValueTransition animator = null;

    public DialChartView2(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public DialChartView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public DialChartView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            // Attribute indices follow the ProgressTextView styleable: 0 is max, 1 is min, 2 is
            // target. Any failure leaves the defaults, and if it happens before the transition is
            // built, animator stays null until animateTo creates one.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressTextView, defStyleAttr, 0);
            min = a.getInteger(1, min);
            max = a.getInteger(0, max);
            target = a.getInteger(2, target);
            // Built here but not run: animating stays false until animateTo or onScrollWatchEnded.
            animator = new ValueTransition(500, value, target);
            a.recycle();
        } catch (Exception e) {

        }

        // Both rects share the centre (210, 210). The arc rect has radius 120 and a 60-wide
        // stroke, so the band spans radius 90 to 150, and the dial rect's radius of 90 fills
        // exactly the inside of that band.
        dialRect = new RectF(120f, 120f, 300f, 300f);
        arcRect = new RectF(90f, 90f, 330f, 330f);

        fillPaint.setColor(0xFFFFFFFF);
        fillPaint.setStyle(Paint.Style.FILL);
        progressPaint.setStrokeWidth(60f);
        progressPaint.setColor(0xFF15B7A7);
        progressPaint.setStyle(Paint.Style.STROKE);
        // The gradient runs across x 60 to 360, the band's outer horizontal extent, from light on
        // the left to dark on the right.
        LinearGradient lg = new LinearGradient(60f, 0f, 360f, 0f, 0xFF89DDD3, 0xFF18968B, Shader.TileMode.CLAMP);
        progressPaint.setShader(lg);

        trackPaint.setStrokeWidth(60f);
        trackPaint.setColor(0XFF9B9B9B);
        trackPaint.setStyle(Paint.Style.STROKE);

        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        markerPaint.setColor(0xFF19A298);

        textPaint.setTextSize(30f);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Shifting baselines down by 40% of the text size, 12 here, roughly centres each label on
        // its given y.
        textOffset = textPaint.getTextSize() * 0.4f;

        labelPaint.setTextSize(30f);
        labelPaint.setColor(0XFF9B9B9B);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        arrowPath.addOval(new RectF(0, 185, 50, 235), Path.Direction.CW);
        arrowPath.moveTo(25, 185);
        arrowPath.lineTo(58, 210);
        arrowPath.lineTo(25, 235);
        arrowPath.close();

        greatIcon = ContextCompat.getDrawable(context, com.ralsavik.tcm.R.drawable.ic_dial_chart_great);
        normalIcon = ContextCompat.getDrawable(context, com.ralsavik.tcm.R.drawable.ic_dial_chart_normal);
        poorIcon = ContextCompat.getDrawable(context, com.ralsavik.tcm.R.drawable.ic_dial_chart_poor);
        // Icons sit in a 100-pixel square centred on the dial at (210, 210).
        greatIcon.setBounds(160, 160, 260, 260);
        normalIcon.setBounds(160, 160, 260, 260);
        poorIcon.setBounds(160, 160, 260, 260);

        setDataRange(420, 300);
    }

    public void animateTo(ScrollView scrollView, int target) {
        this.target = target;
        animator = new ValueTransition(500, value, this.target);
        // With no scroll view the animation starts at once. Otherwise it waits for onScrollWatchEnded.
        if (scrollView == null)
            animating = true;
        else
            attachScrollListener(scrollView, this);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        beginScaled(canvas);

        canvas.drawArc(arcRect, -180, 180, false, trackPaint);

        // Integer arithmetic runs before the float conversion, and max must differ from min or
        // this divides by zero. With min 0, max 100 and value 40 the sweep is 72 degrees, starting
        // from the left end at -180 and turning clockwise over the top.
        float progressWidth = 180 * (value - min) / (max - min);
        canvas.drawArc(arcRect, -180, progressWidth, false, progressPaint);

        // The label text is fixed and does not follow min or max.
        canvas.drawText("0", 30f, 210f + textOffset, labelPaint);
        canvas.drawText("25", 82f, 82f + textOffset, labelPaint);
        canvas.drawText("50", 210f, 30f + textOffset, labelPaint);
        canvas.drawText("75", 338f, 82f + textOffset, labelPaint);
        canvas.drawText("100", 390f, 210f + textOffset, labelPaint);

        canvas.drawOval(dialRect, fillPaint);

        // The same proportion as a whole percent: above 50 shows the great icon, 26 to 50 the
        // normal one, and 25 or less the poor one, so 40 picks normal.
        int progressRatio = 100 * (value - min) / (max - min);
        int saveCount = canvas.save();
        if (progressRatio > 50)
            greatIcon.draw(canvas);
        else if (progressRatio > 25)
            normalIcon.draw(canvas);
        else
            poorIcon.draw(canvas);
        canvas.restoreToCount(saveCount);

        endScaled(canvas);

        // value is read after this frame is drawn, so each frame shows the previous step. Once the
        // transition reports finished, value holds its final reading and drawing stops requesting
        // frames.
        if (animating) {
            value = animator.getValue();
            invalidate();
            if (animator.isFinished())
                animating = false;
        }
    }

    @Override
    public void onScrollWatchEnded() {
        animating = true;
        invalidate();
    }
}
