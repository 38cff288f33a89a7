/*
 * Marks a questionnaire answer as bonus or task-required and records an answer time, serialized to
 * JSON with Gson.
 */
package com.ralsavik.tcmmodule.models.task;

import com.google.gson.Gson;

public class QuestionnaireAttribute {

    /** 獎勵需求 */
    public static int REQUIRED_TYPE_BONUS = 0;
    /** 任務需求 */
    public static int REQUIRED_TYPE_TASKREQURIED = 1;

    /** 行為類別 Ex.REQUIRED_TYPE_BONUS or REQUIRED_TYPE_TASKREQURIED */
    public final int required_type;

    /**
     * Private but still written by Gson, which serializes fields directly under the name
     * answer_time.
     */
    private int answer_time;

    public QuestionnaireAttribute(int type){
        required_type = type;
        answer_time = 0;
    }

    public void setAnswerTime(int answer_time){
        this.answer_time = answer_time;
    }

    public String toJsonStr() {
        return new Gson().toJson(this);
    }
}
