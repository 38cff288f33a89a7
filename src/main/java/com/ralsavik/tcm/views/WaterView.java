/*
 * Draws a circular gauge that shows accumulated minutes as a water level measured against a goal
 * in minutes. All constructors share init, which fixes a 900 by 1000 drawing grid, builds the
 * paths and paints, and reads colours, title, start position and goal from styled attributes. init
 * then starts animating the level from 0 to that position. setPosition retargets the level
 * animation and setMax changes the goal. onDraw reads the animated value each frame and draws a
 * not-worn, completed or partly filled view. It keeps invalidating while the level animates or,
 * when the view is enabled, while the wave moves.
 */
package com.ralsavik.tcm.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.ralsavik.chart.animation.ValueTransition;
import com.ralsavik.chart.views.VectorView;
import com.ralsavik.tcm.R;

/**
 * 以水位展示佩戴时长，单位为分钟
 */
public class WaterView extends VectorView {

    /** 画圆圈环状粗线 */
    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 画背景 */
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 画引导线 */
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * White guide line used in the completed view, in place of the darker borderPaint line used
     * while the water is filling.
     */
    private Paint lightBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 佩戴状态文字 */
    private String wornText;
    private String notWornText;

    /** 单位及说明文字 */
    private String hourUnit;
    private String minUnit;
    private String note;

    /** 完成达标文字信息 */
    private String completedText;

    /** 边缘线宽度 */
    private float edgeWidth;

    /** 当前值 */
    private int currentValue = 0;

    /** 设置水位置 */
    private int position = 0;

    /** 设置目标 单位分钟 */
    private int maxValue = 100;

    /** 画标题 */
    private TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String title;

    /** 外圆环 */
    private Path ringPath;

    /** 引导线 */
    private Path guidePath;

    /**
     * Front wave, filled down to the grid bottom and drawn over the back wave.
     */
    private Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Back wave, drawn first so the front wave overlaps it.
     */
    private Paint backWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 画说明文字 */
    private TextPaint notePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private TextPaint statusPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private TextPaint valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private TextPaint unitPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private TextPaint percentPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private TextPaint extraPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /** 整体区域 */
    private Path rectPath;

    /** 圆形区域 */
    private Path clipOvalPath;
    /** 水面波动曲线 */
    private Path wavePath= new Path();

    /** 水面后部曲线 */
    private Path backWavePath= new Path();

    /** 波动动画控制 */
    private ValueTransition waveAnimator = null;

    /** 水位高度动画控制 */
    private ValueTransition valueAnimator = null;

    /**
     * Kept so onDraw can format the overtime strings.
     */
    private Context context;

    public WaterView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public WaterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public WaterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        // All grid coordinates below, for paths and text positions alike, assume this 900 by 1000
        // range.
        this.setDataRange(900, 1000);
        // drawWave reads this value as a phase angle in degrees.
        waveAnimator = new ValueTransition(1500, 0, 359, 1);

        rectPath = new Path();
        rectPath.addRect(new RectF(0, 0, 900, 1000), Path.Direction.CW);

        clipOvalPath = new Path();
        // Oval inset 8 units inside the grid. onDraw clips to it, so the filled rectangle and the
        // waves appear as a disc.
        clipOvalPath.addOval(new RectF(8, 8, 892, 992), Path.Direction.CW);

        borderPaint.setColor(0xff424242);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(8);

        lightBorderPaint.setColor(0xffffffff);
        lightBorderPaint.setStyle(Paint.Style.STROKE);
        lightBorderPaint.setStrokeWidth(8);

        guidePath = new Path();
        guidePath.moveTo(200, 780);
        guidePath.lineTo(700, 780);

        // Load attributes
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.WaterView, defStyle, 0);

        int color;
        // Attributes are read by their index within R.styleable.WaterView: 0 is the fill colour, 1
        // the goal, 2 the start position, 3 the title, 4 the back wave colour and 5 the front wave
        // colour.
        color = array.getColor(0, 0xff08636d);
        fillPaint.setColor(color);

        color = array.getColor(5, 0xff47d7e9);
        wavePaint.setColor(color);

        color = array.getColor(4, 0xff7fe3ef);
        backWavePaint.setColor(color);

        title = array.getString(3);
        position = array.getInteger(2, position);
        maxValue = array.getInteger(1, maxValue);
        array.recycle();

        Resources resources = getResources();
        edgeWidth = resources.getDimension(R.dimen.water_view_edge_width);

        ringPaint.setColor(0xffffffff);
        ringPaint.setStrokeWidth(edgeWidth);
        ringPaint.setStyle(Paint.Style.STROKE);

        hourUnit = resources.getString(R.string.time_hr);
        minUnit = resources.getString(R.string.time_min);
        // Formatted with the goal in whole hours, e.g. 100 minutes gives 1; setMax rebuilds it.
        note = resources.getString(R.string.water_view_note, maxValue/60);
        wornText = resources.getString(R.string.water_view_worn);
        notWornText = resources.getString(R.string.water_view_not_worn);

        completedText = resources.getString(R.string.water_view_completed);

        setupTextPaint(titlePaint, 105.0f, 0xffffffff);
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        setupTextPaint(notePaint, 75.0f, 0xffffffff);
        setupTextPaint(statusPaint, 150.0f, 0xffffffff);
        setupTextPaint(valuePaint, 180.0f, 0xff404040);
        setupTextPaint(unitPaint, 80.0f, 0xff424242);
        setupTextPaint(percentPaint, 100.0f, 0xff424242);
        setupTextPaint(extraPaint, 100.0f, 0xffffffff);

        // Starts the first rise, from 0 up to the position read from the attributes.
        valueAnimator = new ValueTransition(500, currentValue, position);

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        ringPath = new Path();
        // Builds the ring inset by its stroke width from the content bounds, in view pixels,
        // because onDraw draws it after endScaled. onDraw relies on this path existing before its
        // first frame.
        ringPath.addOval(new RectF(contentLeft + edgeWidth, contentTop + edgeWidth,
                contentLeft + contentWidth - edgeWidth,
                contentTop + contentHeight - edgeWidth), Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean active = isEnabled();
        beginScaled(canvas);

        // Clipping first keeps every later grid drawing inside the oval.
        canvas.clipPath(clipOvalPath);
        canvas.drawPath(rectPath, fillPaint);

        // Each frame pulls the animated level and schedules another frame until the transition
        // finishes.
        if (valueAnimator != null) {
            currentValue = valueAnimator.getValue();
            if (!valueAnimator.isFinished()) {
                invalidate();
            }
        }

        // Chooses between three views. A level of zero or below reads as not worn. Meeting the
        // goal reads as completed and shows any overtime. Anything in between draws water at the
        // level.
        if (currentValue <= 0) {
            canvas.drawText(notWornText, 450, 600, statusPaint);
        } else if (currentValue >= maxValue) {
            canvas.drawText(completedText, 450, 600, statusPaint);
            // The guide line is drawn 100 units higher here, and the shift is then undone so the
            // later text stays in place.
            canvas.translate(0, -100);
            canvas.drawPath(guidePath, lightBorderPaint);
            canvas.translate(0, 100);
            // Overtime in minutes, shown in whole hours from 60 up. For example, 190 against a
            // goal of 100 gives 90 minutes, shown as 1 hour.
            int extra = currentValue - maxValue;
            if (extra >= 60) {
                canvas.drawText(context.getString(R.string.water_view_extra_hrs, extra/60), 450, 800, extraPaint);
            } else {
                canvas.drawText(context.getString(R.string.water_view_extra_mins, extra), 450, 800, extraPaint);
            }

        } else {
            // Scales the level to 0–1000. For example, 45 of 100 minutes gives 450, so the surface
            // sits at 1000 minus 450 = 550 and the shown percent is 45.
            int val = currentValue * 1000 / maxValue;
            drawWave(canvas, 1000 - val, waveAnimator.getValue(), active);
            // While the view is enabled the wave keeps moving, so it redraws every frame.
            if (active) {
                invalidate();
            }

            canvas.drawText(wornText, 450, 500, unitPaint);
            // From 60 minutes up, the figure switches to whole hours by integer division; for
            // example, 150 shows 2.
            if (currentValue >= 60) {
                canvas.drawText("" + currentValue/60, 450, 720, valuePaint);
                canvas.drawText(hourUnit, 650, 720, unitPaint);
            } else {
                canvas.drawText("" + currentValue, 450, 720, valuePaint);
                canvas.drawText(minUnit, 650, 720, unitPaint);
            }
            canvas.drawPath(guidePath, borderPaint);

            int percent = val / 10;
            canvas.drawText(percent + " %", 450, 900, percentPaint);
        }

        if (title != null) {
            canvas.drawText(title, 450, 220, titlePaint);
        }
        canvas.drawText(note, 450, 360, notePaint);

        // The ring is drawn after endScaled, so it uses the view pixels it was built in.
        endScaled(canvas);
        canvas.drawPath(ringPath, ringPaint);
    }

    /**
     * 绘制水面波动曲线
     * @param canvas 绘制区域
     * @param centerY 水面高度
     * @param offset 波动相位角度
     * @param active 是否波动
     */
    private void drawWave(Canvas canvas, float centerY, int offset, boolean active) {
        float backY;
        float frontY;
        // When active, the level is squeezed into the range 100–900 and moved by a sine of the
        // phase of up to 90 units. For example, a surface at 550 becomes 540, and a phase of 90
        // gives back 630 and front 450.
        if (active) {
            centerY = 0.8f * centerY + 100;
            float delta = (float) Math.sin(offset * Math.PI / 180) * 90;
            backY = delta + centerY;
            frontY = centerY - delta;
        } else {
            backY = centerY;
            frontY = centerY;
        }

        // Equal heights, which occur when inactive or when the sine is zero, draw one flat fill
        // down to the bottom.
        if (frontY == backY) {
            wavePath.reset();
            wavePath.moveTo(0, centerY);
            wavePath.lineTo(900, centerY);
            wavePath.lineTo(900, 1000);
            wavePath.lineTo(0, 1000);
            wavePath.close();

            canvas.drawPath(wavePath, wavePaint);
        } else {
            // The back wave only needs filling down to its deeper control height, because the
            // front fill covers everything below that.
            float bottomY = Math.max(frontY, backY);

            backWavePath.reset();
            /** 画平面后面曲线 */
            backWavePath.moveTo(0, centerY);
            backWavePath.cubicTo(150, backY, 300, backY,
                    450, centerY);
            backWavePath.cubicTo(600, frontY, 750, frontY,
                    900, centerY);
            backWavePath.lineTo(900, bottomY);
            backWavePath.lineTo(0, bottomY);
            backWavePath.close();

            canvas.drawPath(backWavePath, backWavePaint);

            /** 画平面中间曲线 */
            wavePath.reset();
            wavePath.moveTo(0, centerY);
            wavePath.cubicTo(150, frontY, 300, frontY,
                    450, centerY);
            // The front curve uses the opposite heights in each half, so it bulges where the back
            // curve dips.
            wavePath.cubicTo(600, backY, 750, backY,
                    900, centerY);
            wavePath.lineTo(900, 1000);
            wavePath.lineTo(0, 1000);
            wavePath.close();

            canvas.drawPath(wavePath, wavePaint);
        }
    }

    /**
     * 设置水位
     * @param value 累积分钟数
     */
    public void setPosition(int value) {
        position = value;
        // Starting from the current drawn level lets a new target interrupt a running rise without
        // a jump.
        valueAnimator = new ValueTransition(500, currentValue, position);
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The redraw makes a change of state show at once; disabling flattens the wave on the next
        // frame.
        super.setEnabled(enabled);

        invalidate();
    }

    /**
     * 设置画笔相关信息
     * @param paint 画笔
     * @param textSize 画笔字体大小
     * @param color 字体颜色
     */
    private void setupTextPaint(TextPaint paint, float textSize, int color) {
        // Centre alignment makes every drawText x coordinate the middle of the text, which is why
        // 450 centres text on the grid.
        paint.setTextSize(textSize);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextScaleX(0.9f);
    }

    public void setMax(int maxValue) {
        this.maxValue = maxValue;
        // Rebuilds the note in whole hours for the new goal, as init does. The level is not
        // re-animated.
        note = getResources().getString(R.string.water_view_note, maxValue/60);
        invalidate();
    }
}
