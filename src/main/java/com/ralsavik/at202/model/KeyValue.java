/*
 * Immutable pair of strings; both fields are final and set once by the constructor.
 */
package com.ralsavik.at202.model;

/**
 * A key and its value shown as one row (device info, flash header, country codes, debug lists).
 */
public class KeyValue {
    public final String key;
    public final String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
