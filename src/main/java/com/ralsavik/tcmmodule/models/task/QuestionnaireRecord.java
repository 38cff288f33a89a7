/*
 * Pairs a task id with the questionnaire attribute recorded for it, both held in final fields.
 */
package com.ralsavik.tcmmodule.models.task;

public class QuestionnaireRecord {
    public final int taskId;
    public final QuestionnaireAttribute attribute;

    public QuestionnaireRecord(int taskId, QuestionnaireAttribute attribute){
        this.taskId = taskId;
        this.attribute = attribute;
    }
}
