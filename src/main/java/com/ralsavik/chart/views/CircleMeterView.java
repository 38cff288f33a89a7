/*
 * Draws a 270-degree gauge arc with a dot marker whose angle follows a position inside [minValue,
 * maxValue], in the 400 by 400 space given to setDataRange. Values are kept at ten times the
 * attribute and animateTo inputs. animateTo clamps the target and builds a ValueTransition from
 * the current position. onDraw only uses that transition once animating is set, which happens at
 * once when no scroll view is passed, or later in onScrollWatchEnded. From then on each draw reads
 * the next position and requests another frame until the transition finishes.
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
 * 环形量尺
 */
public class CircleMeterView extends VectorView implements VectorView.DetachCallback{

    private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//环形标尺
    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//边框绘制笔
    private Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//圆点填充笔
    private Path arcPath = new Path();
    private Path dotPath = new Path();

    private int minValue = 400;
    private int maxValue = 1800;
    private int position = 400;

    private boolean animating = false;
    private ValueTransition animation = null;//动画状态

    public CircleMeterView(Context context) {
        super(context);
        initAttributes(null, 0);
    }

    public CircleMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    public CircleMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }

    private void initAttributes(AttributeSet attrs,int defStyle){
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CircleMeterView, defStyle, 0);
        int color = a.getColor(R.styleable.CircleMeterView_color, Color.BLACK);
        // Attribute values are multiplied by ten, so the defaults 40 and 180 give 400 and 1800;
        // animateTo applies the same factor to its argument.
        minValue = 10*a.getInt(R.styleable.CircleMeterView_min,40);
        maxValue = 10*a.getInt(R.styleable.CircleMeterView_max,180);
        position = 10*a.getInt(R.styleable.CircleMeterView_position,40);
        a.recycle();

        arcPaint.setColor(color);
        arcPaint.setStrokeWidth(12);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        ringPaint.setColor(color);
        ringPaint.setStrokeWidth(8);
        ringPaint.setStyle(Paint.Style.STROKE);

        dotPaint.setColor(Color.WHITE);
        dotPaint.setStyle(Paint.Style.FILL);

        // The arc box is centred on (200,200) with radius 176, and the arc runs clockwise from 135
        // to 405 degrees, leaving a 90-degree gap at the bottom.
        arcPath.addArc(new RectF(24,24,376,376),135,270);
        // The dot is a 32-unit circle centred at (176,0), which is on the arc radius, so rotating
        // the canvas about the centre slides it along the arc.
        dotPath.addOval(new RectF(160,-16,192,16),Path.Direction.CW);

        setDataRange(400,400);
    }

    /**
     * Only the arc colour changes; the dot's ring keeps the colour read from attributes.
     */
    public void setColor(int color){
        arcPaint.setColor(color);
        invalidate();
    }

    /**
     * <p>移动圆点至指定位置
     * @param scrollView 所在的滚动视图，为null时直接开始动画
     * @param value 范围为[min,max]
     */
    public void animateTo(ScrollView scrollView,int value){
        // The argument is scaled by ten before clamping; e.g. animateTo(null, 200) gives 2000,
        // which is clamped to the default maxValue of 1800.
        int v = 10*value;
        if(v<minValue) v = minValue;
        else if(v>maxValue) v = maxValue;
        // Without a scroll view the animation starts at once; otherwise it waits for
        // onScrollWatchEnded.
        if(scrollView==null){
            animating = true;
        }else{
            attachScrollListener(scrollView,this);
        }
        // When the clamped target equals the current position, no new transition is created.
        if(position!=v){
            animation = new ValueTransition(500, position,v);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        beginScaled(canvas);

        canvas.drawPath(arcPath, arcPaint);
        canvas.translate(200, 200);
        // This maps the position onto the arc's 135-degree start. With 400..1800 and position
        // 1100, 270*700/1401 is about 134.9, which gives about 269.9 degrees, straight up. The +1
        // keeps the divisor nonzero when min equals max, so maxValue lands just short of 405.
        canvas.rotate(270.0f * (position - minValue) / (maxValue - minValue + 1) + 135);
        canvas.drawPath(dotPath, dotPaint);
        canvas.drawPath(dotPath, ringPaint);

        if(animating&&animation!=null){
            // The position is read after the dot is drawn, so each frame shows the value read on
            // the previous frame.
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
