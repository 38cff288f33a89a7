/*
 * Reads task_ecg_index rows from a wrapped Cursor by column name, using readInteger and readString
 * from BaseCursor. Every getter here returns a non-null value. Each one reads the boxed or string
 * value, throws NullPointerException naming the column if it is null, and otherwise returns it,
 * unboxing the int ones.
 */
package com.ralsavik.tcmmodule.provider.taskecgindex;

import android.database.Cursor;
import android.support.annotation.NonNull;
import com.ralsavik.tcmmodule.provider.base.BaseCursor;

/**
 * TaskEcgIndex遊標。
 */
public class TaskEcgIndexCursor extends BaseCursor {
    public TaskEcgIndexCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * 時間戳
     * Cannot be {@code null}.
     */
    public int getTimestamp() {
        // Kept as Integer so the null check runs before unboxing. Unboxing null in the return
        // would throw without naming the column.
        Integer res = readInteger(TaskEcgIndexColumns.TIMESTAMP);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskEcgIndexColumns.TIMESTAMP + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * ecg資料所屬裝置
     * Cannot be {@code null}.
     */
    @NonNull
    public String getDeviceId() {
        // A null device id throws here instead of being returned, matching the @NonNull on the
        // method.
        String res = readString(TaskEcgIndexColumns.DEVICE_ID);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskEcgIndexColumns.DEVICE_ID + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * 所屬任務 (保留)
     * Cannot be {@code null}.
     */
    public int getTaskId() {
        // Throws when task_id is null, so a row without a task id cannot be read through this
        // getter.
        Integer res = readInteger(TaskEcgIndexColumns.TASK_ID);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskEcgIndexColumns.TASK_ID + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * 記錄日期
     * Cannot be {@code null}.
     */
    @NonNull
    public String getDate() {
        String res = readString(TaskEcgIndexColumns.DATE);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskEcgIndexColumns.DATE + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * 記錄時間<p/>
     * *
     * Cannot be {@code null}.
     */
    public int getRecordTime() {
        Integer res = readInteger(TaskEcgIndexColumns.RECORD_TIME);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskEcgIndexColumns.RECORD_TIME + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    public int getRrTimestamp() {
        // Follows the same pattern for rr_timestamp: a null stored value ends in
        // NullPointerException, and any other value is unboxed to int.
        Integer res = readInteger(TaskEcgIndexColumns.RR_TIMESTAMP);
        if (res == null)
            throw new NullPointerException("The value of '" + TaskEcgIndexColumns.RR_TIMESTAMP + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }
}
