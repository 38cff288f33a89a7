/*
 * Holds one row of the task-history list: either a task row with title, icon resource, begin-date
 * text and completion flag, or the closing summary row that carries only the number of completed
 * tasks.
 */
package com.ralsavik.tcm.activities.tasks;

public class TaskGroupInfo {

    private int completedCount;
    private String title;
    private int iconResId;
    private String beginDate;
    private boolean complete;

    /**
     * Builds the summary row; title and beginDate stay null, so the adapter reads only
     * getCompletedCount for it.
     */
    public TaskGroupInfo(int completedCount) {
        this.completedCount = completedCount;
    }

    /**
     * Task row, whose completedCount stays 0.
     */
    public TaskGroupInfo(String title, int iconResId, String beginDate, boolean complete) {
        this.title = title;
        this.iconResId = iconResId;
        this.beginDate = beginDate;
        this.complete = complete;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public boolean isComplete() {
        return complete;
    }

    public int getCompletedCount() {
        return completedCount;
    }
}
