package com.ralsavik.chart.animation;

/**
 * Removes the slow baseline from a signal: a short moving average, delayed to line up with
 * the middle of a long moving average, minus that long average.
 */
public class SmoothingFilter {
	private static final int[] coefficients = 
	{
		-143, -143, -144, -144, -144, -145, -145, -145, -146, -146, -146, -146, -146, -146,
		-146, 32478, -146, -146, -146, -146, -146, -146, -146, -145, -145, -145, -144, -144, -144,
		-143, -143
	};
	private int taps[] = new int[31];
	private double stage1[] = new double[4];
	private double stage2[] = new double[4];
	private double stage3[] = new double[4];
	private double stage4[] = new double[4];
	
	private MovingAverage shortMovAvg, longMovAvg;
	private DelayLine delayLine;

	/**
     * Creates a smoothing filter.
     * @param samplingRate Sampling rate in Hz
     */
	public SmoothingFilter(int samplingRate) {
		// Window sizes of 25 ms and 2000 ms in samples.
		int shortWindowSize = 25 * samplingRate / 1000;
		// At 250 Hz the short window is 6 samples and the long one 500, giving a delay of (500 -
		// 6) / 2 = 247.
		int longWindowSize = 2000 * samplingRate / 1000;
		shortMovAvg = new MovingAverage(shortWindowSize);
		longMovAvg = new MovingAverage(longWindowSize);
		delayLine = new DelayLine((longWindowSize - shortWindowSize) / 2);
	}
	
	public int filter(int input) {
		shortMovAvg.add(input);
		longMovAvg.add(input);
		// The delay lines up the short average with the middle of the long window.
		delayLine.push(shortMovAvg.average());
		
		// For a constant input the output settles at zero once both windows and the delay line are
		// full.
		return delayLine.oldest() - longMovAvg.average();
	}
}
