/*
 * Builds filters and ordering for task_hwwear_index rows with chainable calls into BaseSelection.
 * query then sends the URI from buildUri, the selection, its arguments and the sort order to
 * ContentResolver and wraps any cursor in a TaskHwwearIndexCursor.
 */
package com.ralsavik.tcmmodule.provider.taskhwwearindex;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import com.ralsavik.tcmmodule.provider.base.BaseSelection;

/**
 * TaskHwwearIndex選擇。由{@code whereX} 添加連接其他需要查詢的內容
 */
public class TaskHwwearIndexSelection extends BaseSelection<TaskHwwearIndexSelection> {
    public TaskHwwearIndexSelection() {
        super();
    }

    @Override
    protected Uri getContentUri() {
        return TaskHwwearIndexColumns.CONTENT_URI;
    }

    public TaskHwwearIndexCursor query(ContentResolver contentResolver, String[] projection) {
        // A null cursor from the resolver is returned as null, so callers must check for it.
        Cursor cursor = contentResolver.query(buildUri(), projection, getSelection(), getSelectionArgs(), getSortOrder());
        if (cursor == null) return null;

        return new TaskHwwearIndexCursor(cursor);
    }

    /**
     * 時間戳
     */
    public TaskHwwearIndexSelection whereTimestampGt(int value) {
        whereGreaterThan(TaskHwwearIndexColumns.TIMESTAMP, value);
        return this;
    }

    /**
     * 所屬任務 (保留)
     */
    public TaskHwwearIndexSelection whereTaskId(int... value) {
        // For example, whereTaskId(1, 2) reaches whereIn as the array {1, 2} after toObjectArray.
        whereIn(TaskHwwearIndexColumns.TASK_ID, toObjectArray(value));
        return this;
    }

    /**
     * 所屬任務 (保留)
     */
    public TaskHwwearIndexSelection whereTaskIdLt(int value) {
        // Keeps rows whose task_id is less than value.
        whereLessThan(TaskHwwearIndexColumns.TASK_ID, value);
        return this;
    }

    /**
     * 所屬任務 (保留)
     */
    public TaskHwwearIndexSelection orderByTaskId(boolean desc) {
        // Uses the unqualified task_id column name. Passing true for desc asks for descending
        // order.
        orderBy(TaskHwwearIndexColumns.TASK_ID, desc);
        return this;
    }

    /**
     * 所屬任務 (保留)
     */
    public TaskHwwearIndexSelection orderByTaskIdAscending() {
        // Same effect as orderByTaskId(false).
        orderBy(TaskHwwearIndexColumns.TASK_ID, false);
        return this;
    }

}
