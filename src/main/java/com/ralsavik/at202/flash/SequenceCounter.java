/*
 * Counts received values and lost sequence numbers for a counter that wraps from range back to 0.
 * recordValue compares each value with the one before it and adds any gap to lost. The first value
 * after reset or resetSequence only sets the baseline. getLossRate reports lost as a percentage of
 * received.
 */
package com.ralsavik.at202.flash;

public class SequenceCounter {
	
	private int previous;
	private final int range;
	private int current;
	private int received;
	private int lost;
	
	public SequenceCounter(int range){
		
		this.range = range;
		reset();
	}
	
	public void reset(){
		resetSequence();
		this.received = 0;
		this.lost = 0;
	}
	
	public void resetSequence(){
		this.current = Integer.MIN_VALUE;
		this.previous = Integer.MIN_VALUE;
	}
	
	public int getCurrent(){
		return this.current;
	}
	
	public int getReceived(){
		return this.received;
	}
	
	public int getLost(){
		return this.lost;
	}
	
	/**
	 * Before any value is recorded, this computes 0/0 and returns NaN.
	 */
	public float getLossRate(){
		return this.lost*100.0f/received;
	}
	
	public int recordValue(int value){
		int missing = 0;
		this.received++;
		this.current = value;
		if(value != this.previous + 1 && this.previous != Integer.MIN_VALUE){
			 missing = this.countMissing(value);
			 this.lost += missing;
		}
		previous = value;
		// After range, the next expected value is 0, which is achieved by storing -1 as previous.
		if(previous == range){
			previous = -1;
		}
		return missing;
	}
	
	/**
	 * A value at or below previous is treated as a wrap. With range 255, previous 250 and value 3,
	 * the result is 255-250+3 = 8 missing, namely 251 to 255 and 0 to 2.
	 */
	private int countMissing(int value){
		if(value > this.previous){
			return value - this.previous - 1;
		}
		else if(this.previous == -1){
			return value - 1;
		}
		else {
			return this.range - this.previous + value;
		}
	}
}
