/*
 * Draws a semicircular gauge in a 420 by 300 space centred at (210,210). It has a grey upper-half
 * track, a gradient arc sweeping from 9 o'clock by the current value's share of the range, and
 * fixed 0 to 100 scale labels. A white centre disc holds one of three icons picked by percentage,
 * and a needle is rotated to the same angle with the value printed at its tip. The target comes
 * only from attributes: initAttributes builds a ValueTransition from 0 to it. onDraw advances
 * currentValue from that transition after onScrollWatchEnded sets animating, redraws each frame
 * and clears the flag when it finishes.
 */
package com.ralsavik.chart.views;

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

import com.ralsavik.at202.R;
import com.ralsavik.chart.animation.ValueTransition;

/**
 * 表盘型直方图
 */
public class DialChartView extends VectorView implements VectorView.DetachCallback{

    private int currentValue = 0;
    private int targetValue = 0;
    private int minValue = 0;
    private int maxValue = 100;

    private Drawable greatDrawable = null;//很好
    private Drawable normalDrawable = null;//一般
    private Drawable poorDrawable = null;//很差
    private Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//圆心填充笔
    private RectF circleRect = null;//圆心填充区域
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//圆环填充笔
    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//圆环填充笔
    private RectF outerRect = null;//圆环区域
    private TextPaint valueTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);//数值绘制笔
    private Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);//指针绘制笔
    private Path needlePath = new Path();//指针
    private float textOffset = 0;
    private TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);//文字绘制笔

    private boolean animating = false;
    private ValueTransition animation = null;

    public DialChartView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public DialChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public DialChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // If reading the attributes throws, the fields keep their defaults and no transition is
        // created.
        try {
            TypedArray a = context.obtainStyledAttributes(
                    attrs, R.styleable.DialChartView, defStyle, 0);
            minValue = a.getInteger(R.styleable.DialChartView_min, minValue);
            maxValue = a.getInteger(R.styleable.DialChartView_max, maxValue);
            targetValue = a.getInteger(R.styleable.DialChartView_position, targetValue);
            // The transition starts at 0 and is only read by onDraw after onScrollWatchEnded.
            animation = new ValueTransition(500,currentValue,targetValue);
            a.recycle();
        }catch(Exception e){}

        circleRect = new RectF(120,120,300,300);
        // The track box has radius 120 around (210,210), so the 60-wide stroke covers 90 to 150
        // units out. The centre disc's radius of 90 fills the hole exactly.
        outerRect = new RectF(90,90,330,330);
        centerPaint.setColor(0xFFFFFFFF);
        centerPaint.setStyle(Paint.Style.FILL);

        progressPaint.setStrokeWidth(60);
        progressPaint.setColor(0xFF15B7A7);
        progressPaint.setStyle(Paint.Style.STROKE);
        // The gradient runs from x 60 to 360, which matches the band's outer edges at 210∓150, so
        // it shades left to right across the whole arc.
        LinearGradient gradient = new LinearGradient(60, 0, 360, 0, 0xFF89DDD3, 0xFF18968B, Shader.TileMode.CLAMP);
        progressPaint.setShader(gradient);
        trackPaint.setStrokeWidth(60);
        trackPaint.setColor(0xFF9B9B9B);
        trackPaint.setStyle(Paint.Style.STROKE);

        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needlePaint.setColor(0xFF19A298);
        valueTextPaint.setTextSize(30);
        valueTextPaint.setColor(0xFFFFFFFF);
        valueTextPaint.setTextAlign(Paint.Align.CENTER);
        textOffset = valueTextPaint.getTextSize()*0.4f;

        labelPaint.setTextSize(30);
        labelPaint.setColor(0xFF9B9B9B);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        // The needle is a 50-unit disc centred at (25,210), 185 units left of centre, with a
        // triangle pointing right. At rotation 0 it rests at the 9 o'clock end, and rotating about
        // (210,210) moves it just outside the band.
        needlePath.addOval(new RectF(0, 185, 50, 235), Path.Direction.CW);
        needlePath.moveTo(25, 185);
        needlePath.lineTo(58, 210);
        needlePath.lineTo(25, 235);
        needlePath.close();

        greatDrawable = ContextCompat.getDrawable(context, R.drawable.ic_dial_chart_great);
        normalDrawable = ContextCompat.getDrawable(context, R.drawable.ic_dial_chart_normal);
        poorDrawable = ContextCompat.getDrawable(context, R.drawable.ic_dial_chart_poor);

        //所有图标尺寸相同
        greatDrawable.setBounds(160, 160, 260, 260);
        normalDrawable.setBounds(160, 160, 260, 260);
        poorDrawable.setBounds(160, 160, 260, 260);
        // The 300-unit height covers the upper half plus the needle disc, which reaches y 235, and
        // the bottom labels.
        setDataRange(420,300);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        beginScaled(canvas);

        canvas.drawArc(outerRect, -180, 180, false, trackPaint);
        // Multiplying before dividing keeps integer precision; e.g. value 40 in 0..100 gives 72
        // degrees.
        int sweepAngle = (currentValue-minValue)*180/(maxValue-minValue);
        canvas.drawArc(outerRect, -180, sweepAngle, false, progressPaint);
        canvas.drawText("0", 30, 210+textOffset, labelPaint);
        // Each middle label is hidden while the value sits in a band around it (14..38 for 25,
        // 39..63 for 50, 64..88 for 75). In that band the printed value, at radius 185, passes its
        // spot; e.g. 25 is at (82,82), 45 degrees along at about radius 181. The bands use raw
        // values, so they line up with the labels only for a 0..100 range.
        if(currentValue<=13||currentValue>38)
            canvas.drawText("25", 82, 82+textOffset, labelPaint);
        if(currentValue<=38||currentValue>63)
            canvas.drawText("50", 210, 30+textOffset, labelPaint);
        if(currentValue<=63||currentValue>88)
            canvas.drawText("75", 338, 82+textOffset, labelPaint);
        canvas.drawText("100",390, 210+textOffset, labelPaint);
        canvas.drawOval(circleRect, centerPaint);

        // The percentage of the range picks the icon, e.g. 40 in 0..100 gives the normal icon.
        int p = (currentValue-minValue)*100/(maxValue-minValue);
        int state = canvas.save();
        if(p>50)
            greatDrawable.draw(canvas);
        else if(p>25)
            normalDrawable.draw(canvas);
        else
            poorDrawable.draw(canvas);
        canvas.restoreToCount(state);
        state = canvas.save();
        canvas.rotate(sweepAngle,210,210);
        canvas.drawPath(needlePath, needlePaint);
        canvas.restoreToCount(state);

        // Adding 180 to the sweep measures the angle clockwise from 9 o'clock over the top. At
        // sweep 72 the angle is 252, which gives about (153,34).
        double angle = Math.toRadians(180+sweepAngle);
        float x = (float) (210+185*Math.cos(angle));
        float y = (float) (210+185*Math.sin(angle));
        canvas.drawText(""+currentValue,x,y+textOffset,valueTextPaint);

        endScaled(canvas);

        // The value is taken after drawing and one more frame is always requested. So the final
        // value is still drawn after animating is cleared, and later draws stop reading the
        // transition.
        if(animating){
            currentValue = animation.getValue();
            invalidate();
            if(animation.isFinished())
                animating = false;
        }
    }

    @Override
    public void onScrollWatchEnded() {
        animating = true;
        invalidate();
    }
}
