/*
 * Gathers task_ecg_index column values into the inherited values map through chainable setters and
 * writes them with update, optionally filtered by a TaskEcgIndexSelection. The string setters for
 * device id and date reject null with IllegalArgumentException. The int setters take primitives,
 * so they cannot receive null at all.
 */
package com.ralsavik.tcmmodule.provider.taskecgindex;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralsavik.tcmmodule.provider.base.BaseValues;

/**
 * TaskEcgIndex內容數據，用來存取整個傳入的TaskEcgIndex 資料，請使用全部資料來呼叫Update 參數
 */
public class TaskEcgIndexContentValues extends BaseValues {
    @Override
    public Uri getContentUri() {
        return TaskEcgIndexColumns.CONTENT_URI;
    }

    /**
     * 更改資料操作
     */
    public int update(ContentResolver contentResolver, @Nullable TaskEcgIndexSelection where) {
        // Returns the updated row count. With a null where, both the selection and its arguments
        // are null.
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
    public TaskEcgIndexContentValues setTimestamp(int value) {
        values.put(TaskEcgIndexColumns.TIMESTAMP, value);
        return this;
    }

    /**
     * ecg資料所屬裝置
     */
    public TaskEcgIndexContentValues setDeviceId(@NonNull String value) {
        // Fails early on null despite @NonNull, because the annotation is not enforced at run
        // time.
        if (value == null) throw new IllegalArgumentException("deviceId must not be null");
        values.put(TaskEcgIndexColumns.DEVICE_ID, value);
        return this;
    }

    /**
     * 所屬任務 (保留)
     */
    public TaskEcgIndexContentValues setTaskId(int value) {
        // Takes a primitive int, so this setter offers no way to store null in task_id.
        values.put(TaskEcgIndexColumns.TASK_ID, value);
        return this;
    }

    /**
     * 記錄日期
     */
    public TaskEcgIndexContentValues setDate(@NonNull String value) {
        if (value == null) throw new IllegalArgumentException("date must not be null");
        values.put(TaskEcgIndexColumns.DATE, value);
        return this;
    }

    /**
     * 記錄時間<p/>
     * *
     */
    public TaskEcgIndexContentValues setRecordTime(int value) {
        values.put(TaskEcgIndexColumns.RECORD_TIME, value);
        return this;
    }

    public TaskEcgIndexContentValues setRrTimestamp(int value) {
        values.put(TaskEcgIndexColumns.RR_TIMESTAMP, value);
        return this;
    }
}
