/*
 * Callback signalled when a view's scroll watch ends.
 */
package com.ralsavik.chart.views;

public interface ScrollCallback {
	abstract void onScrollWatchEnded();
}
