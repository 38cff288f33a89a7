/*
 * Adds timestamped markers on top of the sweep chart. addSamples records times paired with x
 * positions, and valueAt turns a time into an x by interpolating between neighbouring entries.
 * drawMarker and drawLost then paint onto the inherited bitmap under the same lock as
 * WaveChartView. The two deques trade roles on every valueAt call, so entries newer than a lookup
 * carry over to the next one.
 */
package com.ralsavik.tcmmodule.engineer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.orhanobut.logger.Logger;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class EcgRrChartView extends WaveChartView {
	protected Paint linePaint=new Paint();
	protected TextPaint labelPaint=new TextPaint();
	
	protected Deque<Sample> bufferA;
	protected Deque<Sample> bufferB;
	protected boolean useSecondBuffer;
	

	public EcgRrChartView(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		bufferA=new LinkedList<Sample>();
		bufferB=new LinkedList<Sample>();
		
		linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.BLUE);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(1);
		
		labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		labelPaint.setColor(Color.BLUE);
		labelPaint.setTextSize(20);
	}
	
	public EcgRrChartView(Context context) {
		super(context);
		bufferA=new LinkedList<Sample>();
		bufferB=new LinkedList<Sample>();
	}

	// swaps the buffer that is read and the buffer that is written
	private void swapBuffers()
	{
		// WaveChartView's updateTimeLabel is a separate method; setSpeed and setDataRate do not
		// reach this swap.
		useSecondBuffer= !useSecondBuffer;
	}
	
	private Deque<Sample> getCurrentQueue()
	{
		return useSecondBuffer ? bufferB : bufferA;
	}
	
	protected class Sample
	{
		public final int time;
		public final float value;
		
		public Sample(int t,float v)
		{
			time=t;
			value=v;
		}
	}

	public void addSamples(List<Integer> samples) {
		Deque<Sample> plotBuffer=getCurrentQueue();
		
		for(int i=0;i<samples.size();i++)
		{
			// Entry i sits i*speed pixels right of currentX. Once the deque reaches 200 entries
			// the oldest is polled, so at most 199 remain.
			plotBuffer.add(new Sample(samples.get(i),currentX+i*speed));
			if(plotBuffer.size()>=200)
				plotBuffer.poll();
		}
	}
	
	// finds the position for the given time; skipped samples are moved to the other buffer
	public float valueAt(int p)
	{
		Deque<Sample> plotBuffer=getCurrentQueue();
		
		// The swap happens before the empty check, so even a lookup with no data flips which deque
		// addSamples fills.
		swapBuffers();
		
		Deque<Sample> writeBuffer=getCurrentQueue();
		
		if(plotBuffer.size()<1)
			return 0;
		
		Sample leftValue,rightValue,newestValue;
		
		newestValue=rightValue=plotBuffer.removeLast();
		
		while(plotBuffer.size()>0)
		{
			leftValue=plotBuffer.removeLast();
			
			// Walks adjacent pairs from newest to oldest. Example: entries (10,0.0), (20,0.5),
			// (30,1.0) with speed 0.5 and p=25 match the 20..30 pair and give 0.5+5*0.5=3.0; the
			// matched pair and everything older are dropped.
			if(p<=rightValue.time && p>=leftValue.time)
			{
				plotBuffer.clear();
				return leftValue.value+(p-leftValue.time)*speed;
			}
			
			// Using addFirst while walking backwards keeps the moved entries in time order.
			writeBuffer.addFirst(rightValue);
			rightValue=leftValue;
		}
		
		Logger.v("No Match, Time:"+p+", LeftTime:"+rightValue.time+",RightTime:"+newestValue.time);
		return 0;
	}

	public void drawMarker(int rpix,int leftTime,int rightTime, int centerTime) {
		float LeftValue=valueAt(leftTime);
		
		// valueAt also returns 0 when nothing matches or there is no data, so those cases draw no
		// marker.
		if(LeftValue==0)
			return;

		synchronized (this) {
			if(bitmap==null) {
				return;
			}
			Canvas bitmapCanvas=this.bitmapCanvas;
		    bitmapCanvas.drawLine(LeftValue, plotTop, LeftValue, plotBottom, linePaint);
		    // labelPaint is right-aligned, so labels near the left edge are pushed to plotLeft+30
		    // to stay inside the plot, while the line keeps the true x.
		    if(LeftValue<=(plotLeft+30))
		    	LeftValue=plotLeft+30;
			bitmapCanvas.drawText(String.valueOf(rightTime), LeftValue, plotTop+20, labelPaint);
			bitmapCanvas.drawText(String.format("%.2f", (centerTime*valueScale)),LeftValue, plotTop+40, labelPaint);
			bitmapCanvas.drawText(String.valueOf(rpix), LeftValue, plotBottom, labelPaint);
			
		    invalidate();
		}
	}

	public void drawLost(int rpix) {
		synchronized (this) {
			if(bitmap==null) {
				return;
			}
			Canvas bitmapCanvas=this.bitmapCanvas;
			bitmapCanvas.drawText("Lost", currentX, plotBottom-20, labelPaint);			

		    invalidate();
		}

	}
}
