/*
 * Draws a circular progress ring in the 400 by 400 space given to setDataRange. A full track
 * circle is drawn first. The same circle is then drawn in the progress colour, clipped to a pie
 * wedge that grows clockwise from 12 o'clock as the position rises from minValue to maxValue.
 * Values are stored at ten times the attribute and animateTo inputs. animateTo clamps the target
 * and prepares a ValueTransition. onDraw advances it only after animating is set, either at once
 * when no scroll view is passed or in onScrollWatchEnded, and redraws until it finishes.
 */
package com.ralsavik.chart.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.ralsavik.at202.R;
import com.ralsavik.chart.animation.ValueTransition;

/**
 * 环形进度条
 */
public class CircleProgressBar extends VectorView implements VectorView.DetachCallback{

    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RectF arcBounds;//进度条用矩形
    private RectF ringBounds;//圆环用矩形

    private int minValue = 0;
    private int maxValue = 1000;
    private int position = 0;

    private boolean animating = false;
    private ValueTransition animation = null;

    public CircleProgressBar(Context context) {
        super(context);
        initAttributes(null, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }

    private void initAttributes(AttributeSet attrs,int defStyle){
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CircleProgressBar, defStyle, 0);
        int color = a.getColor(R.styleable.CircleProgressBar_color, Color.BLACK);
        // Attributes are scaled by ten, so the defaults 0, 100 and 0 give a 0..1000 range starting
        // at 0.
        minValue = 10*a.getInt(R.styleable.CircleProgressBar_min,0);
        maxValue = 10*a.getInt(R.styleable.CircleProgressBar_max,100);
        position = 10*a.getInt(R.styleable.CircleProgressBar_position,0);
        a.recycle();

        trackPaint.setColor(0xFFC0C0C0);
        trackPaint.setStrokeWidth(12);
        trackPaint.setStyle(Paint.Style.STROKE);

        progressPaint.setColor(color);
        progressPaint.setStrokeWidth(12);
        progressPaint.setStyle(Paint.Style.STROKE);

        arcBounds = new RectF(0, 0, 400, 400);
        // The ring is inset by 8 so that the 12-wide stroke, centred on the oval, stays inside the
        // 400-unit box.
        ringBounds = new RectF(8, 8,392, 392);
        setDataRange(400,400);
    }

    public void setColor(int color){
        // This recolours the track; the progress colour stays as read from attributes.
        trackPaint.setColor(color);
        invalidate();
    }

    public void animateTo(ScrollView scrollView,int value){
        // Scaled by ten to match the stored range, then clamped; e.g. 25 becomes 250.
        int v = 10*value;
        if(v<minValue) v = minValue;
        else if(v>maxValue) v = maxValue;
        if(scrollView==null){
            animating = true;
        }else{
            attachScrollListener(scrollView,this);
        }
        if(position!=v){
            animation = new ValueTransition(500, position,v);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        beginScaled(canvas);

        canvas.drawOval(ringBounds, trackPaint);
        // At or below minValue only the track shows. At or above maxValue the whole ring is drawn
        // unclipped, so arcTo never has to take a full 360-degree sweep.
        if(position>minValue) {
            if(position<maxValue) {
                Path path = new Path();
                path.moveTo(200, 200);
                path.lineTo(200, 0);
                // The wedge goes from the centre to the top edge, then clockwise from -90 degrees
                // by the range fraction. For example, 250 in 0..1000 sweeps 90 degrees and covers
                // the top-right quarter. The full 400 box is used so the wedge reaches past the
                // ring.
                path.arcTo(arcBounds, -90, 360.0f * (position - minValue) / (maxValue - minValue));
                path.close();
                canvas.clipPath(path);
            }
            canvas.drawOval(ringBounds, progressPaint);
        }

        if(animating&&animation!=null){
            // The position is read after drawing, so the new value shows on the frame requested
            // below.
            position = animation.getValue();
            if(!animation.isFinished())
                invalidate();
        }

        endScaled(canvas);
    }

    @Override
    public void onScrollWatchEnded() {
        animating = true;
        invalidate();
    }
}
