// A plain stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served; only what the app calls.
package com.github.mikephil.charting.components;

/**
 * The description text drawn in the chart's lower right corner while enabled.
 */
public class Description {
    private boolean enabled = true;
    private String text = "Description Label";

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getText() {
        return text;
    }
}
