/*
 * Holds a questionnaire answer set with its timestamp, task period, date and questionnaire id,
 * created fresh at answer time or rebuilt from a database cursor. Answers and attribute round-trip
 * as Gson JSON. When parsing fails or the attribute is absent, the object falls back to an empty
 * result or a bonus attribute, so later calls see values instead of null. Instances order by
 * timestamp.
 */
package com.ralsavik.tcmmodule.models.task;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.provider.taskquestionnaire.TaskQuestionnaireCursor;
import com.ralsavik.tcmmodule.util.DateUtils;

public class QuestionnaireData implements Comparable {

    public static final String DATEFORMAT = "yyyy-MM-dd";

    public final int timestamp;
    public final int task_id;
    public final String date;
    public final String quest_id;
    private QuestionnaireResult answers;
    private QuestionnaireAttribute attribute;  //bonus 或 task 需求

    public QuestionnaireData(String questId, QuestionnaireResult answers) {
        // date is derived from this same timestamp, so the two agree, while task_id comes from a
        // separate clock read.
        timestamp = DateUtils.currentUnixTime();
        task_id = TaskProgress.getPeriodIndex(System.currentTimeMillis());
        date = DateUtils.formatUnixTime(timestamp, DATEFORMAT);
        quest_id = questId;
        this.answers = answers;
        attribute = new QuestionnaireAttribute(QuestionnaireAttribute.REQUIRED_TYPE_BONUS);
    }

    public QuestionnaireData(TaskQuestionnaireCursor taskQuestionnaireCursor) {
        this.timestamp = taskQuestionnaireCursor.getTimestamp();
        this.task_id = taskQuestionnaireCursor.getTaskId();
        this.date = taskQuestionnaireCursor.getDate();
        this.quest_id = taskQuestionnaireCursor.getQuestId();

        try {
            answers = new Gson().fromJson(taskQuestionnaireCursor.getAnswers(), QuestionnaireResult.class);

        } catch ( JsonSyntaxException ex ) {
            answers = new QuestionnaireResult();
        }

        String attriStr = taskQuestionnaireCursor.getAttribute();
        // Missing, empty or unparsable attribute text all end at the bonus default below.
        attribute = null;
        if(attriStr!=null && attriStr.length()>0)
            try {
                attribute = new Gson().fromJson(attriStr, QuestionnaireAttribute.class);
            } catch ( JsonSyntaxException ex ) {}

        if(attribute == null)
            attribute = new QuestionnaireAttribute(QuestionnaireAttribute.REQUIRED_TYPE_BONUS);
    }

    public String getAnswerJsonStr() {
        // Relies on QuestionnaireResult.toString producing JSON.
        return answers.toString();
    }

    public void setAttribute( QuestionnaireAttribute attribute ) {
        this.attribute = attribute;
    }

    public QuestionnaireAttribute getAttribute() {
        return attribute;
    }

    @Override
    public int compareTo( Object another ) {
        // Throws ClassCastException for anything other than a QuestionnaireData.
        QuestionnaireData other = ( (QuestionnaireData) another );
        if ( this.timestamp > other.timestamp )
            return 1;
        else if ( this.timestamp < other.timestamp )
            return -1;
        else
            return 0;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out  .append("timestamp:").append(timestamp)
                .append("\ntask_id:").append(task_id)
                .append("\ndate:").append(date)
                .append("\nquest_id:").append(quest_id)
                .append("\nanswers:").append(answers)
                .append("\nattribute:").append(attribute);
        return out.toString();
    }
}
