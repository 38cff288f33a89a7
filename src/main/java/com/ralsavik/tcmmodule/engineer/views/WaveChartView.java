/*
 * Draws a sweeping waveform into an offscreen RGB_565 bitmap through bitmapCanvas, and onDraw only
 * copies that bitmap to the screen. setViewSize sizes the view and replaces the bitmap; setMargins
 * must follow it, because it uses viewWidth and viewHeight to derive the plot rectangle, scale and
 * frame. appendSamples advances a cursor from plotLeft by speed per sample, erasing ahead of it
 * and wrapping back at the right edge. Surrounding labels are redrawn by painting the white
 * panelDrawable over their area and drawing text on top.
 */
package com.ralsavik.tcmmodule.engineer.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class WaveChartView extends View {

	protected Bitmap bitmap;
	protected Resources resources=getResources();
	protected Paint cursorPaint=new Paint();
	protected Paint titlePaint=new Paint();
	protected TextPaint textPaint=new TextPaint();
	protected Canvas bitmapCanvas=new Canvas();
	protected int viewHeight;

	protected int viewWidth;
	protected int dataRate;
	protected float speed;
	protected String valueUnit;
	protected float valueScale;
	protected float resolution;
	protected int marginLeft;
	protected int marginRight;
	protected int plotLeft;
	protected int plotRight;
	protected int marginBottom;
	protected int plotTop;
	protected int plotBottom;
	protected int middleY;
	protected int textTop;
	protected int plotWidth;
	protected int plotHeight;
	/**
	 * This is the screen y for a sample of value 0, and each finished sweep moves it to re-center
	 * the wave.
	 */
	protected float centerY=0;
	protected float pointY;
	protected float lastY;
	protected float currentX;
	protected float nextX;
	/**
	 * These are sentinels, so the first scaled value of a sweep becomes the maximum; both are
	 * reset after each sweep.
	 */
	protected float maxValue=-Float.MAX_VALUE;
	protected float minValue=Float.MAX_VALUE;
	protected ShapeDrawable panelDrawable=new ShapeDrawable(new RectShape());
	protected Paint backgroundPaint=new Paint();
	protected float yScale=1;
	protected int outOfRangeCount=0;
	protected float proportion=1;

	public WaveChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Log.d("ChartView","ChartView Initial");
		
		plotWidth = 800;	// 圖的寬度
		plotHeight = 280;	// 圖的高度
		currentX = 0;
		nextX = 0;
		lastY = 0;
		
		plotTop = 0;	
		marginBottom = 0;
		marginRight = 0;
		plotLeft = 0;

		plotRight = plotWidth;	// 包含左邊空間的寬度(去除右邊刻度文字佔用空間)，相當於圖的右邊是哪個座標
		plotBottom = plotHeight;	// 包含上方空間的高度，相當於圖的底部是哪個座標
		textTop = 0;	// 用來設置文字Y的偏移量

		setSpeed(0.5f);
		
		panelDrawable.getPaint().setColor(Color.WHITE);

		backgroundPaint.setColor(Color.WHITE);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setStrokeWidth(0.5f);
		
		cursorPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		cursorPaint.setColor(Color.RED);
		cursorPaint.setStyle(Paint.Style.FILL);
		cursorPaint.setStrokeWidth(2);
		cursorPaint.setStrokeCap(Paint.Cap.ROUND);
		
		titlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setColor(Color.BLACK);
		titlePaint.setTextSize(25);
		
		textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(1);
		textPaint.setTextSize(20);
		
		// The 800x280 bitmap lets drawing work before setViewSize. The Context-only constructor
		// creates none, which leaves bitmap null, so appendSamples and onDraw do nothing.
		bitmap=Bitmap.createBitmap(plotWidth,plotHeight,Bitmap.Config.RGB_565);
		bitmapCanvas.setBitmap(bitmap);
		bitmapCanvas.drawColor(Color.WHITE);
	}
	public WaveChartView(Context context) {
		super(context);
	}
	
	public void setViewSize(int width,int height)
	{
		// Layout params must already be set on the view. The new bitmap starts white, so anything
		// drawn earlier is lost.
		getLayoutParams().height=height;
		getLayoutParams().width=width;

		viewWidth=width;
		viewHeight=height;
		
		plotRight=viewWidth;
		plotBottom=viewHeight;
		
		Log.d("ChartView","Layout_XAxis:"+viewWidth+",Layout_YAxis:"+viewHeight);
		
	
		bitmap=Bitmap.createBitmap(viewWidth,viewHeight,Bitmap.Config.RGB_565);
		bitmapCanvas.setBitmap(bitmap);
		bitmapCanvas.drawColor(Color.WHITE);
		
	}

	/**
	 * set padding
	 * @param textY			[the display content position of Text Y]
	 * @param leftMargin	[the left margin, the right margin is added to it]
	 * @param topY			[the top padding of plot , only plot need to plus + textY]
	 * @param bottomY		[the space of bottom]
	 * @param rightX		[the display space of right (right label text), plus leftMargin]
	 * @param plotLeft		[the left position of plot]
	 */
	public void setMargins(int textY,int leftMargin, int topY, int bottomY, int rightX,int plotLeft) {
		textTop=textY;
		marginLeft=leftMargin;
		plotTop=textTop+topY;
		marginBottom=bottomY;
		marginRight=marginLeft+rightX;
		
		this.plotLeft=plotLeft;
		// Example: a 1000x400 view with textY 40, topY 20, bottomY 40, rightX 100, leftMargin 10
		// and plotLeft 50 gives a plot spanning x 50..890 and y 60..360.
		this.plotWidth=viewWidth - marginRight-this.plotLeft;
		this.plotHeight=viewHeight - plotTop-marginBottom;
	
		this.plotBottom=plotTop+plotHeight;
		this.plotRight=this.plotLeft+plotWidth;

		currentX=this.plotLeft;
		lastY=plotBottom;
		
		// This must run after plotHeight is known. It also resets resolution to 500, so any other
		// resolution has to be set after setMargins.
		setResolution(500);
		middleY = (plotTop+plotBottom)/2;
		centerY=this.middleY;
		Log.i("ChartView", "mMarginTop" + plotTop + ",mMarginBottom_Y" + plotBottom + ",mMiddle_Chart_Yaxis"
				+ middleY);
		
		titlePaint.setTextSize(textY-10);
		drawFrame();
	}

	public void setSpeed(float speed) {
		this.speed = speed;
		updateTimeLabel();
	}
	public float getSpeed(){
		return speed;
	}
	
	public void setDataRate(int dataRate) {
		this.dataRate=dataRate;
		updateTimeLabel();
	}

	public void setValueUnit(float ScaleRate,String valueUnit){
		valueScale=ScaleRate;
		this.valueUnit=valueUnit;
	}

	private void updateTimeLabel(){
		if(dataRate!=0)
		{
			// A sweep holds plotWidth/speed samples, and dividing by dataRate gives its length:
			// 840/(250*0.5)=6.72 is shown as 6.7 sec. While dataRate is 0 the label is skipped.
			float nSec= (plotWidth / (dataRate * speed));
			drawBottomLabels(30,"0",String.format("%.1f sec", nSec));
		}
	}
	
	public void setResolution(float resolution)
	{
		this.resolution=resolution;
		// The value is truncated to two decimals: 300/700=0.428 becomes 0.42. A resolution above
		// 100 times plotHeight gives 0, which flattens every sample onto centerY.
		proportion=(int)((plotHeight/this.resolution)*100);
		proportion/=100.0f;
		Log.d("ChartView", "proportion:" +proportion);
	}

	public void setY_ValueDenominator(float yScaleRate) {	// 把取出來的AD或其他運算再經由這個型別變數去做調整
		// A zero or negative rate falls back to 1, since appendSamples divides every sample by
		// yScale.
		if(yScaleRate>0)
			yScale=yScaleRate;
		else
			yScale=1;
	}
	
	public void drawValueLabels(){
		// The middle label shows the value at centerY relative to middleY, and the outer labels
		// are half the resolution either side; resolution 500 with valueScale 0.01 gives ±2.50.
		float valueRange=(centerY-middleY)/proportion;
		float positiveRange=(resolution/2.0f) * (yScale*valueScale);
		
		drawAxisLabels(30, 
				String.format("+%.2f ",positiveRange)+valueUnit, 
				String.format("%.2f ",valueRange*(yScale*valueScale))+valueUnit,
				String.format("-%.2f ",positiveRange)+valueUnit
			);
	}

	public void setZoomScale(float zoomRate)
	{
		// Samples are divided by yScale, so a zoomRate of 2 doubles the plotted amplitude. The
		// plot is then cleared and the cursor restarted, so the old and new scales never mix.
		this.yScale=Math.abs( this.yScale/zoomRate);
		drawValueLabels();
		
		panelDrawable.setBounds(this.plotLeft,plotTop,plotRight,plotBottom);
		panelDrawable.draw(bitmapCanvas);
		
		resetCursor();
	}
	

	public void drawTitle(String text)
	{
		drawLabel(text,plotRight/2,40);
	}

	private void drawLabel(String text,int padding_x,int fontSize)
	{
		panelDrawable.setBounds(0,0,plotWidth,plotTop-5);
		panelDrawable.draw(bitmapCanvas);
		
		titlePaint.setTextSize(fontSize);
		bitmapCanvas.drawText(text, padding_x, textTop, titlePaint);		
		invalidate();
	}
	
	public void drawTextLines(String Lines[],int marginTop,int lineSpace)
	{
		panelDrawable.setBounds(plotRight+5,plotTop+marginTop,viewWidth,plotTop+marginTop+lineSpace*Lines.length);
		panelDrawable.draw(bitmapCanvas);
		
		textPaint.setTextSize(lineSpace);
		int yOffset=0;

		for(int i=0;i<Lines.length;i++)
		{
			yOffset+=lineSpace;
			bitmapCanvas.drawText(Lines[i], plotRight+5, plotTop+marginTop+yOffset, textPaint);
		}

		invalidate();
	}
	
	private void drawAxisLabels(int fontSize,String Top,String middle,String bottom)
	{
		panelDrawable.setBounds(plotRight+5,plotTop,viewWidth,plotBottom);
		panelDrawable.draw(bitmapCanvas);
		
		textPaint.setTextSize(fontSize);
		bitmapCanvas.drawText(Top, plotRight+5, plotTop+fontSize, textPaint);
		bitmapCanvas.drawText(middle, plotRight+5, middleY, textPaint);
		bitmapCanvas.drawText(bottom, plotRight+5, plotBottom-10, textPaint);
		invalidate();
	}
	
	public void drawBottomLabels(int fontSize,String left,String right)
	{
		panelDrawable.setBounds(plotLeft,plotBottom+1,viewWidth,viewHeight);
		panelDrawable.draw(bitmapCanvas);

		textPaint.setTextSize(fontSize);
		bitmapCanvas.drawText(left,plotLeft,plotBottom+fontSize,textPaint);
		bitmapCanvas.drawText(right,plotRight-50,plotBottom+fontSize,textPaint);
		invalidate();
	}
	
	private void drawFrame() {
		Canvas bitmapCanvas=this.bitmapCanvas;
		Paint cursorPaint=this.cursorPaint;
				
		// cursorPaint is shared with the sweep, and appendSamples sets it back to red at width 2
		// before drawing.
		cursorPaint.setColor(Color.BLACK);
		cursorPaint.setStrokeWidth(1);

		bitmapCanvas.drawLine(plotLeft-1, plotTop-1, plotRight+1, plotTop-1, cursorPaint);
		bitmapCanvas.drawLine(plotRight+1, plotBottom+1, plotRight+1, plotTop-1, cursorPaint);
		bitmapCanvas.drawLine(plotLeft-1, plotBottom+1, plotRight+1, plotBottom+1, cursorPaint);
		bitmapCanvas.drawLine(plotLeft-1,plotBottom+1, plotLeft-1, plotTop-1, cursorPaint);
		
    	invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (this) {
			if(bitmap!=null)
				canvas.drawBitmap(bitmap,0,0,null);//把画布"画"到view里面去
		}  
	}
	
	private void resetCursor()
	{
		lastY=middleY;
		currentX=plotLeft;
		nextX=currentX;
		
		outOfRangeCount=0;
	}
	

	public void appendSamples(int pixel[]) {
		synchronized (this) {
			if(bitmap==null) {
				return;
			}
			Canvas bitmapCanvas=this.bitmapCanvas;
			Paint cursorPaint=this.cursorPaint;
			Paint backgroundPaint=this.backgroundPaint;
			
			int backgroundLeft,backgroundRight;
			backgroundLeft=((int)currentX);
			// Because 1*speed binds before the addition, the erased band is pixel.length+speed
			// pixels wide: currentX 100 with 20 samples clears up to 120.
			backgroundRight=(int)(currentX+(pixel.length+1*speed));
			
			if(backgroundRight<plotRight)
			{
				panelDrawable.setBounds(backgroundLeft+1,plotTop,backgroundRight,plotBottom);
				panelDrawable.draw(bitmapCanvas);
			}
			else
			{
				panelDrawable.setBounds(backgroundLeft+1,plotTop,plotRight,plotBottom);
				panelDrawable.draw(bitmapCanvas);
				
				// The overshoot past plotRight wraps to the left edge: with plotLeft 50, plotRight
				// 890 and backgroundRight 900, clearing continues from 50 to 60.
				backgroundRight=backgroundRight-plotRight+plotLeft;
				
				panelDrawable.setBounds(0,plotTop,plotLeft-1,plotBottom);
				panelDrawable.draw(bitmapCanvas);

				panelDrawable.setBounds(plotLeft,plotTop,backgroundRight,plotBottom);
				panelDrawable.draw(bitmapCanvas);
			}
			
			// A white line is drawn just past the erased band, then the red cursor bar two pixels
			// beyond it.
			bitmapCanvas.drawLine(backgroundRight+speed, plotTop,backgroundRight+speed, plotBottom,backgroundPaint);

			cursorPaint.setColor(Color.RED);
			cursorPaint.setStrokeWidth(2);
			bitmapCanvas.drawLine(backgroundRight+2, plotTop+1, backgroundRight+2, plotBottom-1, cursorPaint);
						
			for(int i=0;i<pixel.length;i++)
			{
				nextX=currentX+speed;
				
				float scaledValue=(pixel[i]/yScale)*proportion;
				// Screen y grows downward, so positive values plot above centerY: sample 100 with
				// proportion 0.6 lands at y 150 when centerY is 210.
				pointY=centerY-scaledValue;
				
				// Because of the else-if, a value that sets a new maximum is never checked against
				// the minimum.
				if (scaledValue > maxValue) {		// 儲存最大值
					maxValue = scaledValue;
				} else if (scaledValue < minValue) {		// 儲存最小值
					minValue = scaledValue;
				}
				
				
				if(pointY>(plotBottom) || pointY<(plotTop)){
					//算式算超過範圍了
					outOfRangeCount++;
					
					if(pointY>plotBottom)
					{
						pointY=plotBottom-2;
					}
					else
					{
						pointY=plotTop+2;
					}

					// From the 200th overflow in a sweep, each further overflow clears the whole
					// plot, and the 201st also ends the sweep below.
					if(outOfRangeCount>=200){
						panelDrawable.setBounds(plotLeft,plotTop,plotRight,plotBottom);
						panelDrawable.draw(bitmapCanvas);
					}
				}
				
				// A sweep ends when nextX reaches plotRight or after too many overflows, and the
				// cursor then returns to plotLeft.
				if(nextX<plotRight && outOfRangeCount<=200)
				{
					bitmapCanvas.drawLine(currentX, lastY, nextX,pointY, cursorPaint);
				}
				else
				{
					resetCursor();

					// re-center the wave on the middle of the last sweep's range
					float nextCenterY = (maxValue + minValue) / 2;
					
					// Scaled values do not depend on centerY, so adding their midpoint to middleY
					// centers the next sweep: max 80 and min 20 give centerY 260, and a sample
					// scaling to 50 plots at 210.
					centerY=middleY+nextCenterY;
					maxValue= -Float.MAX_VALUE;
					minValue=Float.MAX_VALUE;

					drawValueLabels();
					drawTextLines(new String[] {"Shift",String.valueOf(centerY)}, 50, 20);
				}

				// After a reset nextX equals plotLeft, so no segment is drawn for this sample, and
				// the next sweep starts from this sample's clamped pointY instead of middleY.
				currentX=nextX;
				lastY=pointY;
			}
		    invalidate();
		}
	}
}
