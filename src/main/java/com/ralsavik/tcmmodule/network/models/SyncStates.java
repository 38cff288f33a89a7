/*
 * Plain holder of six integer values, one per data category, which the text form labels as
 * timestamps and lists one per line.
 */
package com.ralsavik.tcmmodule.network.models;

public class SyncStates {

    public int symptom_record;
    public int sleepreport_record;
    public int task_ecgindex_record;
    public int hwwear_record;
    public int relaxindex_record;
    public int questionnaire;

    @Override
    public String toString() {
        // Labels here are display text only and differ from the field names, so renaming a field
        // leaves this output unchanged.
        return  "symptom_Timestamp:" + String.valueOf(symptom_record) + "\n" +
                "sleepreport_timestamp:" + String.valueOf(sleepreport_record) + "\n" +
                "taskecg_timestamp:" + String.valueOf(task_ecgindex_record) + "\n" +
                "hwwear_record:" + String.valueOf(hwwear_record) + "\n" +
                "relaxindex_timestamp:" + String.valueOf(relaxindex_record) + "\n" +
                "questionnaore_timestamp:" + String.valueOf(questionnaire);
    }

}
