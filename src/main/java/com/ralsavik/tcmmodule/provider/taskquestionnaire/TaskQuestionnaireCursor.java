/*
 * Reads task_questionnaire rows from a wrapped Cursor by column name, using readInteger and
 * readString from BaseCursor. Every getter except getAttribute throws NullPointerException naming
 * the column when the stored value is null. getAttribute returns null as it is, and the int
 * getters unbox only after the check.
 */
package com.ralsavik.tcmmodule.provider.taskquestionnaire;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralsavik.tcmmodule.provider.base.BaseCursor;

/**
 * TaskQuestionnaire遊標。
 */
public class TaskQuestionnaireCursor extends BaseCursor {
    public TaskQuestionnaireCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * 時間戳
     * Cannot be {@code null}.
     */
    public int getTimestamp() {
        // Held as Integer so that a null is caught before unboxing. Unboxing a null would
        // otherwise throw without naming the column.
        Integer res = readInteger(TaskQuestionnaireColumns.TIMESTAMP);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskQuestionnaireColumns.TIMESTAMP + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * 所屬任務 (保留)
     * Cannot be {@code null}.
     */
    public int getTaskId() {
        // Also unboxed to int, so a null task_id throws here rather than being returned.
        Integer res = readInteger(TaskQuestionnaireColumns.TASK_ID);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskQuestionnaireColumns.TASK_ID + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * 記錄日期
     * Cannot be {@code null}.
     */
    @NonNull
    public String getDate() {
        String res = readString(TaskQuestionnaireColumns.DATE);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskQuestionnaireColumns.DATE + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * 問卷編號
     * Cannot be {@code null}.
     */
    @NonNull
    public String getQuestId() {
        // The quest id is read as a string, not an int, and must not be null.
        String res = readString(TaskQuestionnaireColumns.QUEST_ID);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskQuestionnaireColumns.QUEST_ID + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * 屬性<p/>
     * *
     * Can be {@code null}.
     */
    @Nullable
    public String getAttribute() {
        // May return null, so callers must check before using the attribute string.
        return readString(TaskQuestionnaireColumns.ATTRIBUTE);
    }

    /**
     * 答案<p/>
     * *
     * Cannot be {@code null}.
     */
    @NonNull
    public String getAnswers() {
        // The answers are read as a string, and a null value throws instead of being returned.
        String res = readString(TaskQuestionnaireColumns.ANSWERS);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskQuestionnaireColumns.ANSWERS + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }
}
