/*
 * Accumulates filters and ordering for task_ecg_index rows through the where and orderBy helpers
 * of BaseSelection, each returning this for chaining. query then runs them and returns a
 * TaskEcgIndexCursor.
 */
package com.ralsavik.tcmmodule.provider.taskecgindex;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import com.ralsavik.tcmmodule.provider.base.BaseSelection;

/**
 * TaskEcgIndex選擇。由{@code whereX} 添加連接其他需要查詢的內容
 */
public class TaskEcgIndexSelection extends BaseSelection<TaskEcgIndexSelection> {
    public TaskEcgIndexSelection() {
        super();
    }

    @Override
    protected Uri getContentUri() {
        return TaskEcgIndexColumns.CONTENT_URI;
    }

    public TaskEcgIndexCursor query(ContentResolver contentResolver, String[] projection) {
        // A null from ContentResolver.query is passed on as null rather than wrapped.
        Cursor cursor = contentResolver.query(buildUri(), projection, getSelection(), getSelectionArgs(), getSortOrder());
        if (cursor == null) return null;

        return new TaskEcgIndexCursor(cursor);
    }

    public TaskEcgIndexSelection orderById(boolean desc) {
        // Orders by the table-qualified id rather than by the bare _ID constant.
        orderBy("task_ecg_index._id", desc);
        return this;
    }

    public TaskEcgIndexSelection orderByIdAscending() {
        return orderById(false);
    }

    /**
     * 時間戳
     */
    public TaskEcgIndexSelection whereTimestamp(int... value) {
        // For example, whereTimestamp(10, 20) passes the array {10, 20} through toObjectArray to
        // whereIn.
        whereIn(TaskEcgIndexColumns.TIMESTAMP, toObjectArray(value));
        return this;
    }

    /**
     * 時間戳
     */
    public TaskEcgIndexSelection whereTimestampGt(int value) {
        // Keeps rows with timestamp greater than value.
        whereGreaterThan(TaskEcgIndexColumns.TIMESTAMP, value);
        return this;
    }

    /**
     * 所屬任務 (保留)
     */
    public TaskEcgIndexSelection whereTaskId(int... value) {
        whereIn(TaskEcgIndexColumns.TASK_ID, toObjectArray(value));
        return this;
    }

    /**
     * Uses the same array handling as whereTimestamp, applied to rr_timestamp.
     */
    public TaskEcgIndexSelection whereRrTimestamp(int... value) {
        whereIn(TaskEcgIndexColumns.RR_TIMESTAMP, toObjectArray(value));
        return this;
    }
}
