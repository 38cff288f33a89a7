/*
 * Gson model of a questionnaire's answers, an id plus option/answer pairs, whose toString yields
 * the JSON text.
 */
package com.ralsavik.tcmmodule.models.task;

import com.google.gson.Gson;

public class QuestionnaireResult {

    public String id;
    public KeyValue[] answers;

    @Override
    public String toString() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Inner and non-static, so each pair is tied to an enclosing result instance.
     */
    public class KeyValue {
        public final String option;
        public final String answer;

        public KeyValue(String k, String v){
            option = k;
            answer = v;
        }
    }
}
