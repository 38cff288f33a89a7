/*
 * Gathers task_hwwear_index column values through chainable int setters and writes them with
 * update to that table's URI, optionally filtered by a TaskHwwearIndexSelection. Every setter
 * takes a primitive int, so none of them can store null.
 */
package com.ralsavik.tcmmodule.provider.taskhwwearindex;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.Nullable;
import com.ralsavik.tcmmodule.provider.base.BaseValues;

/**
 * TaskHwwearIndex內容數據，用來存取整個傳入的TaskHwwearIndex 資料，請使用全部資料來呼叫Update 參數
 */
public class TaskHwwearIndexContentValues extends BaseValues {
    @Override
    public Uri getContentUri() {
        return TaskHwwearIndexColumns.CONTENT_URI;
    }

    /**
     * 更改資料操作
     */
    public int update(ContentResolver contentResolver, @Nullable TaskHwwearIndexSelection where) {
        // Returns the row count from ContentResolver.update. A null where sends neither a
        // selection nor arguments.
        return contentResolver.update(
                getContentUri(),
                getValues(),
                where == null ? null : where.getSelection(),
                where == null ? null : where.getSelectionArgs()
        );
    }

    /**
     * 時間戳
     */
    public TaskHwwearIndexContentValues setTimestamp(int value) {
        // The int is autoboxed when stored, so the values map holds it as an Integer.
        values.put(TaskHwwearIndexColumns.TIMESTAMP, value);
        return this;
    }

    /**
     * 所屬任務 (保留)
     */
    public TaskHwwearIndexContentValues setTaskId(int value) {
        values.put(TaskHwwearIndexColumns.TASK_ID, value);
        return this;
    }

    /**
     * 記錄開始時間
     */
    public TaskHwwearIndexContentValues setStartTime(int value) {
        values.put(TaskHwwearIndexColumns.START_TIME, value);
        return this;
    }

    /**
     * 記錄結束時間<p/>
     * *
     */
    public TaskHwwearIndexContentValues setEndTime(int value) {
        values.put(TaskHwwearIndexColumns.END_TIME, value);
        return this;
    }

    /**
     * 配戴時間
     */
    public TaskHwwearIndexContentValues setWearTime(int value) {
        // Like the other setters, this overwrites any value set earlier for the same column.
        values.put(TaskHwwearIndexColumns.WEAR_TIME, value);
        return this;
    }
}
