/*
 * Reads task_hwwear_index rows from a wrapped Cursor by column name through the readInteger helper
 * of BaseCursor. All five getters return int. Each one reads the boxed value, throws
 * NullPointerException naming the column when it is null, and otherwise unboxes it.
 */
package com.ralsavik.tcmmodule.provider.taskhwwearindex;

import android.database.Cursor;
import com.ralsavik.tcmmodule.provider.base.BaseCursor;

/**
 * TaskHwwearIndex遊標。
 */
public class TaskHwwearIndexCursor extends BaseCursor {
    public TaskHwwearIndexCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * 時間戳
     * Cannot be {@code null}.
     */
    public int getTimestamp() {
        // The boxed read lets a null be reported with the column name before the return unboxes
        // it.
        Integer res = readInteger(TaskHwwearIndexColumns.TIMESTAMP);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskHwwearIndexColumns.TIMESTAMP + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * 所屬任務 (保留)
     * Cannot be {@code null}.
     */
    public int getTaskId() {
        // task_id is also returned as int, so a null task id throws NullPointerException.
        Integer res = readInteger(TaskHwwearIndexColumns.TASK_ID);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskHwwearIndexColumns.TASK_ID + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * 記錄開始時間
     * Cannot be {@code null}.
     */
    public int getStartTime() {
        Integer res = readInteger(TaskHwwearIndexColumns.START_TIME);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskHwwearIndexColumns.START_TIME + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * 記錄結束時間<p/>
     * *
     * Cannot be {@code null}.
     */
    public int getEndTime() {
        // A null end_time throws here, so a row without one cannot be read through this getter.
        Integer res = readInteger(TaskHwwearIndexColumns.END_TIME);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskHwwearIndexColumns.END_TIME + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * 配戴時間
     * Cannot be {@code null}.
     */
    public int getWearTime() {
        // Applies the same check to wear_time. A non-null value is returned as read.
        Integer res = readInteger(TaskHwwearIndexColumns.WEAR_TIME);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskHwwearIndexColumns.WEAR_TIME + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }
}
