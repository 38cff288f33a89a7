/*
 * Holds one device entry: a title and subtitle, enabled and completed flags, and three integers
 * (count, limit and offset) that are only stored and returned. The constructor sets every field.
 * markCompleted is the only mutator, and it can set completed to true but never back to false.
 */
package com.ralsavik.tcm.fragments;

public class DeviceState {

    private String title;

    private String subtitle;

    private boolean enabled;

    private boolean completed;

    private int count;

    private int limit;

    private int offset;


    public DeviceState(String title, String subtitle, boolean enabled, boolean completed, int count, int limit, int offset) {
        this.title = title;
        this.subtitle = subtitle;
        this.enabled = enabled;
        this.completed = completed;
        this.count = count;
        this.limit = limit;
        this.offset = offset;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCount() {
        return count;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void markCompleted() {
        this.completed = true;
    }

    public int getOffset() {
        return offset;
    }
}
