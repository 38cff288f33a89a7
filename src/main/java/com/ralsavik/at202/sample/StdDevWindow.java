/*
 * Keeps a sliding window of the latest sample batches for three axes and, once the window is full,
 * reports one detrended value through the callback. Each addSamples call drops the oldest batch
 * when full, appends the new one and recomputes: each axis's batches are joined in order,
 * detrended by subtracting a second moving average (span spanB) from a first (span spanA), and the
 * last detrended value of the axis with the largest standard deviation goes to onDeviation.
 */
package com.ralsavik.at202.sample;

import java.util.List;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class StdDevWindow<T> {
	int windowSize;
	List<T[]> samplesX;
	List<T[]> samplesY;
	List<T[]> samplesZ;

	public interface Callback {
		public void onDeviation(double stdDeviation);
	}

	Callback callback;
	int spanA;
	int spanB;

	public void addSamples(T[] accX, T[] accY, T[] accZ) {
		// Only samplesX's size is checked; the three lists keep the same length because this
		// method changes them together.
		if (samplesX.size() == windowSize) {
			samplesX.remove(0);
			samplesY.remove(0);
			samplesZ.remove(0);
		}
		samplesX.add(accX);
		samplesY.add(accY);
		samplesZ.add(accZ);
		updateDeviation();
	}

	private void updateDeviation() {
		if (samplesX.size() != windowSize) {
			return;
		}

		T[] flattenX = flatten(samplesX);
		T[] flattenY = flatten(samplesY);
		T[] flattenZ = flatten(samplesZ);

		Double[] detrendX = detrend(flattenX);
		Double[] detrendY = detrend(flattenY);
		Double[] detrendZ = detrend(flattenZ);

		// calculate standard deviation
		double stdDevX = stdDeviation(detrendX);
		double stdDevY = stdDeviation(detrendY);
		double stdDevZ = stdDeviation(detrendZ);

		// report the latest detrended sample of the axis with the largest deviation
		Double sampleDev = null;
		// Ties fall to the else branch, so when no axis strictly exceeds both others the Z value
		// is reported.
		if (stdDevX > stdDevY && stdDevX > stdDevZ) {
			sampleDev = detrendX[detrendX.length - 1];
		} else if (stdDevY > stdDevX && stdDevY > stdDevZ) {
			sampleDev = detrendY[detrendY.length - 1];
		} else {
			sampleDev = detrendZ[detrendZ.length - 1];
		}

		callback.onDeviation(sampleDev.doubleValue());
	}

	/**
	 * detrend 去除线性趋势
	 * 
	 * @param sample
	 * @return
	 */
	private Double[] detrend(T[] sample) {
		Double[] a1 = MovingAverage.movingAverage(sample, spanA);
		Double[] a2 = MovingAverage.movingAverage(a1, spanB);

		if (a1 != null && a2 != null) {
			for (int i = 0; i < a1.length; i++) {
				a1[i] = a1[i] - a2[i];
			}
		}

		return a1;
	}

	/**
	 * calculate standard deviation.
	 */
	private double stdDeviation(Double[] arr) {
		DescriptiveStatistics dStats = new DescriptiveStatistics();
		for (Double v : arr) {
			dStats.addValue(v);
		}
		return dStats.getStandardDeviation();
	}

	/**
	 * 按顺序拼接列表中的数组
	 */
	@SuppressWarnings("unchecked")
	private T[] flatten(List<T[]> values) {
		int newsize = 0;
		for (int i = 0; i < values.size(); i++) {
			newsize += values.get(i).length;
		}
		// The result is backed by an Object array; MovingAverage only reads elements and tests
		// their runtime type.
		T[] result = (T[]) new Object[newsize];

		int prevlen = 0;
		for (int i = 0; i < values.size(); i++) {
			int len = values.get(i).length;
			System.arraycopy(values.get(i), 0, result, prevlen, len);
			prevlen += len;
		}
		return result;
	}
}
