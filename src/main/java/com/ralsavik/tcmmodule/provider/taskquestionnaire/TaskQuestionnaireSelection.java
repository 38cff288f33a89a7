/*
 * Builds filters and ordering for task_questionnaire rows through chainable BaseSelection helpers
 * and runs them with query, which wraps the resolver's cursor in a TaskQuestionnaireCursor.
 */
package com.ralsavik.tcmmodule.provider.taskquestionnaire;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import com.ralsavik.tcmmodule.provider.base.BaseSelection;

/**
 * TaskQuestionnaire選擇。由{@code whereX} 添加連接其他需要查詢的內容
 */
public class TaskQuestionnaireSelection extends BaseSelection<TaskQuestionnaireSelection> {
    public TaskQuestionnaireSelection() {
        super();
    }

    @Override
    protected Uri getContentUri() {
        return TaskQuestionnaireColumns.CONTENT_URI;
    }

    public TaskQuestionnaireCursor query(ContentResolver contentResolver, String[] projection) {
        // Returns null when ContentResolver.query does, instead of wrapping a null cursor.
        Cursor cursor = contentResolver.query(buildUri(), projection, getSelection(), getSelectionArgs(), getSortOrder());
        if (cursor == null) return null;

        return new TaskQuestionnaireCursor(cursor);
    }

    public TaskQuestionnaireSelection orderById(boolean desc) {
        // Sorts by the table-qualified id. orderByIdAscending just calls this method with false.
        orderBy("task_questionnaire._id", desc);
        return this;
    }

    public TaskQuestionnaireSelection orderByIdAscending() {
        return orderById(false);
    }

    /**
     * 時間戳
     */
    public TaskQuestionnaireSelection whereTimestampGt(int value) {
        whereGreaterThan(TaskQuestionnaireColumns.TIMESTAMP, value);
        return this;
    }

    /**
     * 所屬任務 (保留)
     */
    public TaskQuestionnaireSelection whereTaskId(int... value) {
        // For example, whereTaskId(4) reaches whereIn as the one-element array {4} after
        // toObjectArray.
        whereIn(TaskQuestionnaireColumns.TASK_ID, toObjectArray(value));
        return this;
    }
}
