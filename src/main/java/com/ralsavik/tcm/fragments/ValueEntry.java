/*
 * Pairs a text label with a float value. The constructor sets both once, and they are only read
 * afterwards.
 */
package com.ralsavik.tcm.fragments;

public class ValueEntry {
    private String label;
    private float value;

    public ValueEntry(String label, float value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public float getValue() {
        return value;
    }
}
