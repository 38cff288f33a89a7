// A plain stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served; only what the app calls.
package com.github.mikephil.charting.components;

/**
 * A vertical axis, labelled beside the plot.
 */
public class YAxis extends AxisBase {
}
