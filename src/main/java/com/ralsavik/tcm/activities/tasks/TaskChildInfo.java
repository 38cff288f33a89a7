/*
 * Holds the detail shown under an expanded task-history row: band and ECG wear minutes, plus
 * either a questionnaire-written flag or a count of completed questionnaires, depending on which
 * constructor built it.
 */
package com.ralsavik.tcm.activities.tasks;

public class TaskChildInfo {
    private int bandTimeMinutes;
    public int ecgTimeMinutes;
    private boolean questionnaireWritten;
    private int completedCount;

    /**
     * Builds the flag form; completedCount stays 0.
     */
    public TaskChildInfo(int bandTimeMinutes, int ecgTimeMinutes, boolean questionnaireWritten) {
        this.bandTimeMinutes = bandTimeMinutes;
        this.ecgTimeMinutes = ecgTimeMinutes;
        this.questionnaireWritten = questionnaireWritten;
    }

    /**
     * Builds the count form; questionnaireWritten stays false.
     */
    public TaskChildInfo(int bandTimeMinutes, int ecgTimeMinutes, int completedCount) {
        this.bandTimeMinutes = bandTimeMinutes;
        this.ecgTimeMinutes = ecgTimeMinutes;
        this.completedCount = completedCount;
    }

    public int getBandTimeMinutes() {
        return bandTimeMinutes;
    }

    public int getEcgTimeMinutes() {
        return ecgTimeMinutes;
    }

    public boolean isQuestionnaireWritten() {
        return questionnaireWritten;
    }

    public int getCompletedCount() {
        return completedCount;
    }
}
