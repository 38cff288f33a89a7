/*
 * Collects task_questionnaire column values in the inherited values map through chainable setters,
 * for use with the provider at the table URI from getContentUri. The string setters for date,
 * quest id and answers reject null with IllegalArgumentException. setAttribute accepts null, and
 * clearAttribute writes an explicit null.
 */
package com.ralsavik.tcmmodule.provider.taskquestionnaire;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralsavik.tcmmodule.provider.base.BaseValues;

/**
 * TaskQuestionnaire內容數據，用來存取整個傳入的TaskQuestionnaire 資料，請使用全部資料來呼叫Update 參數
 */
public class TaskQuestionnaireContentValues extends BaseValues {
    @Override
    public Uri getContentUri() {
        return TaskQuestionnaireColumns.CONTENT_URI;
    }

    /**
     * 時間戳
     */
    public TaskQuestionnaireContentValues setTimestamp(int value) {
        values.put(TaskQuestionnaireColumns.TIMESTAMP, value);
        return this;
    }

    /**
     * 所屬任務 (保留)
     */
    public TaskQuestionnaireContentValues setTaskId(int value) {
        values.put(TaskQuestionnaireColumns.TASK_ID, value);
        return this;
    }

    /**
     * 記錄日期
     */
    public TaskQuestionnaireContentValues setDate(@NonNull String value) {
        if (value == null) throw new IllegalArgumentException("date must not be null");
        values.put(TaskQuestionnaireColumns.DATE, value);
        return this;
    }

    /**
     * 問卷編號
     */
    public TaskQuestionnaireContentValues setQuestId(@NonNull String value) {
        // Checked at run time because @NonNull is only an annotation and does not stop a null.
        if (value == null) throw new IllegalArgumentException("questId must not be null");
        values.put(TaskQuestionnaireColumns.QUEST_ID, value);
        return this;
    }

    /**
     * 屬性<p/>
     * *
     */
    public TaskQuestionnaireContentValues setAttribute(@Nullable String value) {
        // Accepts null, unlike the other string setters of this class.
        values.put(TaskQuestionnaireColumns.ATTRIBUTE, value);
        return this;
    }

    public TaskQuestionnaireContentValues clearAttribute() {
        // putNull keeps an entry for attribute with a null value, so a write sets the column to
        // null rather than skipping it.
        values.putNull(TaskQuestionnaireColumns.ATTRIBUTE);
        return this;
    }

    /**
     * 答案<p/>
     * *
     */
    public TaskQuestionnaireContentValues setAnswers(@NonNull String value) {
        if (value == null) throw new IllegalArgumentException("answers must not be null");
        values.put(TaskQuestionnaireColumns.ANSWERS, value);
        return this;
    }
}
