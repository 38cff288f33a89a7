// A plain stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served; only what the app calls.
package com.github.mikephil.charting.components;

/**
 * Legend settings: the text size, in dp, of the entries drawn under the chart.
 */
public class Legend {
    private float textSize = 10f;

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
