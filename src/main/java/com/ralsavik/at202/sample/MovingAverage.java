package com.ralsavik.at202.sample;

public class MovingAverage {
	/**
	 * Dispatches on the runtime type of the first element. Any other type gives null, and an empty
	 * array throws ArrayIndexOutOfBoundsException.
	 */
	public static <T> Double[] movingAverage(T[] samples, int windowSize) {

		if (samples[0] instanceof Byte) {
			return movingAverageByte(samples, windowSize);
		}

		else if (samples[0] instanceof Double) {
			return movingAverageDouble(samples, windowSize);
		}

		else if (samples[0] instanceof Integer) {
			return movingAverageInteger(samples, windowSize);
		}

		return null;
	}

	/**
	 * Computes a centred average at each index, with the window clipped at both ends. For example,
	 * windowSize 3 over [a,b,c,d,e] gives (a+b)/2, (a+b+c)/3, (b+c+d)/3, (c+d+e)/3, (d+e)/2.
	 */
	public static <T> Double[] movingAverageByte(T[] samples, int windowSize) {
		double windowSizeLong = windowSize;

		// Please note the dividing value. For even windowSize values the window
		// has a column more to the left than to the right.
		Double[] samplesMA = new Double[samples.length];
		// A window equal to the array length is still accepted. Callers must handle the null.
		if (windowSizeLong > samples.length) {
			return null;
		}

		boolean isOdd = windowSize % 2 == 1;
		int windowHalf = (int) Math.ceil((windowSizeLong / 2));
		double avg = 0;

		for (int i = 0; i < windowHalf; i++) { // Initialize avg
			// Byte samples are summed as signed values, from -128 to 127.
			avg += (Byte)samples[i];
		}

		for (int i = 0; i < windowHalf; i++) { // Starting case
			samplesMA[i] = avg/ (windowHalf + i);
			if (windowHalf + i < samples.length)
				avg +=  (Byte)samples[windowHalf + i];
		}

		if (isOdd && windowSize < samples.length) { // For odd window size we have to remove
			avg -= (Byte)samples[0];
		}

		// Before each division, avg holds the sum of the full window for index i.
		for (int i = windowHalf; i + windowHalf < samples.length; i++) {		
			samplesMA[i] = avg / windowSizeLong;
			if (isOdd)
				avg = avg - (Byte)samples[i - windowHalf + 1] + (Byte)samples[i + windowHalf];
			else
				avg = avg - (Byte)samples[i - windowHalf] + (Byte)samples[i + windowHalf];
		}

		for (int i = samples.length - windowHalf; i < samples.length; i++) {
			// Divides by windowSize, which shrinks by one per step below, not by windowSizeLong.
			samplesMA[i] = avg / windowSize;
			if (isOdd)
				avg -=  (Byte)samples[i - windowHalf + 1];
			else
				avg -=  (Byte)samples[i - windowHalf];
			// The window shrinks as it runs past the end of the array.
			windowSize--;
		}
		return samplesMA;
	}

	/**
	 * Same algorithm as movingAverageByte, reading Double elements.
	 */
	public static <T> Double[] movingAverageDouble(T[] samples, int windowSize) {
		double windowSizeLong = windowSize;

		// Please note the dividing value. For even windowSize values the window
		// has a column more to the left than to the right.
		Double[] samplesMA = new Double[samples.length];
		if (windowSizeLong > samples.length) {
			return null;
		}

		boolean isOdd = windowSize % 2 == 1;
		int windowHalf = (int) Math.ceil((windowSizeLong / 2));
		double avg = 0;

		for (int i = 0; i < windowHalf; i++) { // Initialize avg
			avg += (Double)samples[i];
		}

		for (int i = 0; i < windowHalf; i++) { // Starting case
			samplesMA[i] = avg/ (windowHalf + i);
			if (windowHalf + i < samples.length)
				avg +=  (Double)samples[windowHalf + i];
		}

		if (isOdd && windowSize < samples.length) { // For odd window size we have to remove
			avg -= (Double)samples[0];
		}

		for (int i = windowHalf; i + windowHalf < samples.length; i++) {		
			samplesMA[i] = avg / windowSizeLong;
			if (isOdd)
				avg = avg - (Double)samples[i - windowHalf + 1] + (Double)samples[i + windowHalf];
			else
				avg = avg - (Double)samples[i - windowHalf] + (Double)samples[i + windowHalf];
		}

		for (int i = samples.length - windowHalf; i < samples.length; i++) {
			samplesMA[i] = avg / windowSize;
			if (isOdd)
				avg -=  (Double)samples[i - windowHalf + 1];
			else
				avg -=  (Double)samples[i - windowHalf];
			// The window shrinks as it runs past the end of the array.
			windowSize--;
		}
		return samplesMA;
	}

	/**
	 * Same algorithm as movingAverageByte, reading Integer elements.
	 */
	public static <T> Double[] movingAverageInteger(T[] samples, int windowSize) {
		double windowSizeLong = windowSize;

		// Please note the dividing value. For even windowSize values the window
		// has a column more to the left than to the right.
		Double[] samplesMA = new Double[samples.length];
		if (windowSizeLong > samples.length) {
			return null;
		}

		boolean isOdd = windowSize % 2 == 1;
		int windowHalf = (int) Math.ceil((windowSizeLong / 2));
		double avg = 0;

		for (int i = 0; i < windowHalf; i++) { // Initialize avg
			avg += (Integer)samples[i];
		}

		for (int i = 0; i < windowHalf; i++) { // Starting case
			samplesMA[i] = avg/ (windowHalf + i);
			if (windowHalf + i < samples.length)
				avg +=  (Integer)samples[windowHalf + i];
		}

		if (isOdd && windowSize < samples.length) { // For odd window size we have to remove
			avg -= (Integer)samples[0];
		}

		for (int i = windowHalf; i + windowHalf < samples.length; i++) {		
			samplesMA[i] = avg / windowSizeLong;
			if (isOdd)
				avg = avg - (Integer)samples[i - windowHalf + 1] + (Integer)samples[i + windowHalf];
			else
				avg = avg - (Integer)samples[i - windowHalf] + (Integer)samples[i + windowHalf];
		}

		for (int i = samples.length - windowHalf; i < samples.length; i++) {
			samplesMA[i] = avg / windowSize;
			if (isOdd)
				avg -=  (Integer)samples[i - windowHalf + 1];
			else
				avg -=  (Integer)samples[i - windowHalf];
			// The window shrinks as it runs past the end of the array.
			windowSize--;
		}
		return samplesMA;
	}
}
