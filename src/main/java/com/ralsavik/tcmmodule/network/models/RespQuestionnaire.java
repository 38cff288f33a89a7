/*
 * Response carrying an array of questionnaire records; its text form prints only the status code
 * and message, not the records.
 */
package com.ralsavik.tcmmodule.network.models;

import com.ralsavik.tcmmodule.models.task.QuestionnaireData;

public class RespQuestionnaire extends ResponseBasic {
    public final QuestionnaireData[] questionnaires;

    public RespQuestionnaire(int errcode, String respmsg, QuestionnaireData[] questionnaires) {
        super(errcode, respmsg);
        this.questionnaires = questionnaires;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
