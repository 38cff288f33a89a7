/*
 * Keeps a running sum over a circular buffer of the last windowSize values, so average() returns
 * the integer mean of up to that many recent samples.
 */
package com.ralsavik.chart.animation;

public class MovingAverage {
	private int buf[];
	private int size, index, count, sum;
	
	public MovingAverage(int windowSize) {
		if(windowSize < 1) windowSize = 1;
		this.size = windowSize;
		this.buf = new int[windowSize];
		this.index = 0;
		this.count = 0;
		this.sum = 0;
	}
	
	public void add(int value) {
		sum += value;
		if(count == size)
			sum -= buf[index];
		else
			count++;
		buf[index] = value;
		index = (index + 1) % size;
	}
	
	public int average() {
		if(count > 0)
			return sum / count;
		return 0;
	}
}
