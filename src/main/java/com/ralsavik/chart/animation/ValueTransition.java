/*
 * Interpolates an integer linearly from a start value to an end value over a duration, driven by
 * the wall-clock time read at each getValue call. The first computation records the start time and
 * returns the start value. Later calls play once and stop (normal), jump back to the start
 * (repeat), or go forth and back (mirror).
 */
package com.ralsavik.chart.animation;

public class ValueTransition {
	public static final int MODE_NORMAL = 0;
	public static final int MODE_REPEAT = 1;
	public static final int MODE_MIRROR = 2;
	
	// Configuration.
	private int mode;
	private long startValue, endValue, delta;
	private long duration, period;
	
	// Internal state.
	private long startTime;
	private boolean finished = false;
	
	public ValueTransition(long duration, int startValue, int endValue) {
		configure(duration, startValue, endValue, MODE_NORMAL);
	}
	
	public ValueTransition(long duration, int startValue, int endValue, int mode) {
		configure(duration, startValue, endValue, mode);
	}
	
	public void restart(long duration, int startValue, int endValue) {
		configure(duration, startValue, endValue, MODE_NORMAL);
	}
	
	private void configure(long duration, int startValue, int endValue, int mode) {
		this.mode = mode;
		this.startTime = 0;
		this.duration = duration;
		this.period = 2 * duration;
		this.startValue = startValue;
		this.endValue = endValue;
		this.delta = endValue - startValue;
		
		// When there is no change or no positive duration, the transition is marked finished at
		// once, so getValue returns the end value and no division by duration happens.
		if(this.delta == 0 || this.duration <= 0)
			this.finished = true;
		else
			this.finished = false;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public int getValue() {
		if(this.finished)
			return (int)endValue;
		
		return computeValue(System.currentTimeMillis());
	}
	
	private int computeValue(long currentTime) {
		int value;
		// A start time of 0 means the transition has not started yet; configure resets it to 0 so
		// that restart begins anew.
		if(this.startTime == 0) {
			this.startTime = currentTime;
			value = (int)this.startValue;
		} else {
			// Uses long (64-bit) to avoid overflow (in theory).
			long diff = currentTime - this.startTime;
			switch (this.mode) {
			case MODE_REPEAT:
				diff %= this.duration;
				value = (int)(this.startValue + diff * this.delta / this.duration);
				break;
				
			case MODE_MIRROR:
				// For example, with duration 1000 and values 0 to 100, a diff of 1500 is mapped
				// back to 500, giving 50.
				diff %= this.period;
				if(diff < this.duration)
					value = (int)(this.startValue + diff * this.delta / this.duration);
				else {
					diff = this.period - diff;
					value = (int)(this.startValue + diff * this.delta / this.duration);
				}
				break;
				
			case MODE_NORMAL: default:
				if(diff < duration) {
					value = (int)(startValue + diff * delta / duration);
				} else {
					this.finished = true;
					value = (int)endValue;
				}
				break;
			}
		}
		
		return value;
	}
}
