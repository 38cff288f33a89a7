package com.ralsavik.chart.animation;

/**
 * A delay line for sampling.
 */
public class DelayLine {
	private int buf[];
	private int length;
	private int head, count;
	
	/**
	 * Creates a delay line with the given number of delay samples. 
	 */
	public DelayLine(int lengthInSamples) {
		// Lengths below 1 become 1.
		if(lengthInSamples < 1) lengthInSamples = 1;
		this.length = lengthInSamples;
		this.buf = new int[lengthInSamples];
		this.head = 0;
		this.count = 0;
	}
	
	/** Adds a new sample. */
	public void push(int value) {
		if(count < length)
			count++;
		buf[head] = value;
		// Once the line is full, head points at the oldest sample.
		head = (head + 1) % length;
	}
	
	/** Gets the 'length'-th sample from the last inserted sample.
	 * <b>Note</b> that the return value is not valid if its number of samples does
	 * not surpass the length of the delay line.
	 */
	public int oldest() {
		// Until the line is full, the first value pushed is returned.
		if(count < length)
			return buf[0];
		return buf[head];
	}
}
