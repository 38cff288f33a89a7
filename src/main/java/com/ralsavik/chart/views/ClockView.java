/*
 * Draws a clock face in a 200 by 200 space. It has a filled disc, eight short ticks at the hours
 * other than 12, 3, 6 and 9, and an optional arc band for a time span set by setTimeRange. The
 * four skipped hours get text labels, drawn after endScaled in view pixels taken from contentWidth
 * and contentHeight. setTimeRange writes the arc path and onDraw reads it, both under pathLock.
 * setTimeRange does not request a redraw, so a new span shows on the next draw.
 */
package com.ralsavik.chart.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.ralsavik.at202.R;

/**
 * <p>表盘
 */
public class ClockView extends VectorView {

    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);//文字绘制笔
    private Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);//表盘
    private Paint sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//时间段
    private Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//刻度线
    private Path facePath = new Path();
    private Path tickPath = new Path();//刻度线
    private Path sectorPath = null;

    private float textHalfWidth = 0,textHeight = 0;//文字半宽、高度
    private final Object pathLock = new Object();

    public ClockView(Context context) {
        super(context);
        init(context);
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setDataRange(200,200);

        facePaint.setStyle(Paint.Style.FILL);
        facePaint.setColor(0xFFDAE9E5);
        facePath.addOval(new RectF(0, 0, 200, 200), Path.Direction.CW);

        textPaint.setColor(ContextCompat.getColor(context, R.color.lht_chart_clock_text_color));
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.lht_chart_clock_text_size));
        textPaint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        // The "12" label is measured once, and its half width and height are used to place all
        // four labels.
        textPaint.getTextBounds("12",0,2,bounds);
        textHalfWidth = bounds.width()/2;
        textHeight = bounds.height();

        tickPaint.setColor(ContextCompat.getColor(context,R.color.lht_chart_clock_text_color));
        tickPaint.setStrokeWidth(2);
        tickPaint.setStyle(Paint.Style.STROKE);
        sectorPaint.setStrokeWidth(40);
        sectorPaint.setStyle(Paint.Style.STROKE);
        // The band arc has radius 44 and a 40-wide stroke, so it spans 24 to 64 units from the
        // centre. Its colour is flat up to the 0.35 stop (about 32 units) and blends outward from
        // there.
        sectorPaint.setShader(new RadialGradient(100,100,92,new int[]{0xFFCCF3EA,0xFFCCF3EA,0xFF6FDEC4}
                ,new float[]{0f,0.35f,1f}, Shader.TileMode.MIRROR));

        // The tick sits at the 9 o'clock edge, 8 to 16 units in from the left, and drawTicks
        // rotates it about the centre.
        tickPath.moveTo(8, 100);
        tickPath.lineTo(16, 100);
    }

    /**
     * <p>设置时间段扇形
     */
    public void setTimeRange(int startHour,int startMinute,int endHour,int endMinute) {
        // Times are counted in minutes since midnight. When the start hour is after the end hour,
        // the span crosses midnight and 24 hours are added to the end; e.g. 22:00 to 06:30 gives
        // 1320 to 1830, or 510 minutes.
        int startTime = startHour*60+startMinute;
        if(startHour>endHour)
            endHour+=24;
        int endTime = endHour*60+endMinute;
        int dulration = endTime-startTime;//时长
        synchronized (pathLock) {
            sectorPath = new Path();
            // Each minute is half a degree on a 12-hour face, starting from 12 o'clock at -90. In
            // the example, the start is -90+660 = 570 degrees (10 o'clock) and the sweep is 255
            // degrees. Integer halving drops the half degree of an odd minute.
            sectorPath.addArc(new RectF(56, 56, 144, 144),
                    -90 + startTime / 2, dulration / 2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        beginScaled(canvas);

        drawTicks(canvas);

        synchronized (pathLock){
            if(sectorPath!=null){
                canvas.drawPath(sectorPath,sectorPaint);
            }
        }
        endScaled(canvas);
        // Scaling has ended, so the label coordinates below are in view pixels, not in the
        // 200-unit space.
        int centerX = contentWidth/2;
        int centerY = contentHeight/2;
        // The "12" baseline is two text heights from the top. "3" and "9" are centred one full
        // "12" width in from the sides, and "6" sits one text height above the bottom.
        canvas.drawText("12",centerX,textHeight+textHeight,textPaint);
        canvas.drawText("3",contentWidth-textHalfWidth-textHalfWidth,centerY+textHeight/2,textPaint);
        canvas.drawText("6",centerX,contentHeight-textHeight,textPaint);
        canvas.drawText("9",textHalfWidth+textHalfWidth,centerY+textHeight/2,textPaint);
    }

    /**
     * 画表盘及刻度线
     */
    private void drawTicks(Canvas canvas) {
        canvas.drawPath(facePath, facePaint);
        canvas.save();
        // The canvas turns 30 degrees after each index, so index i draws i hours clockwise from 9
        // o'clock. Skipping 0, 3, 6 and 9 leaves the 9, 12, 3 and 6 positions free for the labels.
        for(int i=0;i<12;i++){
            if(i!=0&&i!=3&&i!=6&&i!=9)
            canvas.drawPath(tickPath, tickPaint);
            canvas.rotate(30, 100, 100);
        }
        canvas.restore();
    }
}
