// A plain stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served; only what the app calls.
package com.github.mikephil.charting.components;

/**
 * The horizontal axis, labelled below the plot.
 */
public class XAxis extends AxisBase {
}
