/*
 * Plain mutable holder of aggregate counts and progress strings for the task program. toString
 * prints one name:value line per field, in declaration order.
 */
package com.ralsavik.tcmmodule.models.task;

public class TaskStatistics {

    public String Experiment_progress;
    public int Heartbeats_collected;
    public String Mission_progress;
    public int Questionnaire_Survey;
    public String S1;
    public int Sleep_collected;
    public String Steps;
    public int Symptom_inputs;
    public int Total_mission_completers;
    public int UploadedData_different_makers;
    public int X1;

    @Override
    public String toString() {

        // String fields left unset print as null, while unset ints print 0.
        StringBuilder builder = new StringBuilder();
        // Every line ends with a newline, including the last, so concatenated dumps stay
        // separated.
        builder.append("Experiment_progress:").append(Experiment_progress).append("\n");
        builder.append("Heartbeats_collected:").append(Heartbeats_collected).append("\n");
        builder.append("Mission_progress:").append(Mission_progress).append("\n");
        builder.append("Questionnaire_Survey:").append(Questionnaire_Survey).append("\n");
        builder.append("S1:").append(S1).append("\n");
        builder.append("Sleep_collected:").append(Sleep_collected).append("\n");
        builder.append("Steps:").append(Steps).append("\n");
        builder.append("Symptom_inputs:").append(Symptom_inputs).append("\n");
        builder.append("Total_mission_completers:").append(Total_mission_completers).append("\n");
        builder.append("UploadedData_different_makers:").append(UploadedData_different_makers).append("\n");
        builder.append("X1:").append(X1).append("\n");
        return builder.toString();
    }
}
