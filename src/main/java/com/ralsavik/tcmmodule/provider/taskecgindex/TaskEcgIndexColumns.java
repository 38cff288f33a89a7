/*
 * Names the columns, the content URI and the full projection of the task_ecg_index table. The
 * values, cursor and selection classes of this package use them to address the same provider path
 * and keys.
 */
package com.ralsavik.tcmmodule.provider.taskecgindex;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * TaskEcgIndex Columns
 */
public class TaskEcgIndexColumns implements BaseColumns {

    /**
     * Returned by getContentUri in both the values class and the selection class of this package.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.ralsavik.tcmmodule.provider/task_ecg_index");

    /**
     * 主鍵。
     */
    public static final String _ID = BaseColumns._ID;

    /**
     * 時間戳
     * Cannot be {@code null}.
     */
    public static final String TIMESTAMP = "timestamp";

    /**
     * ecg資料所屬裝置
     * Cannot be {@code null}.
     */
    public static final String DEVICE_ID = "device_id";

    /**
     * 所屬任務 (保留)
     */
    public static final String TASK_ID = "task_id";

    /**
     * 記錄日期
     * Cannot be {@code null}.
     */
    public static final String DATE = "date";

    /**
     * 記錄時間<p/>
     * *
     */
    public static final String RECORD_TIME = "record_time";

    public static final String RR_TIMESTAMP = "rr_timestamp";

    /**
     * Lists every column from _ID to RR_TIMESTAMP, in declaration order.
     */
    public static final String[] PROJECTION = new String[] {
            _ID,
            TIMESTAMP,
            DEVICE_ID,
            TASK_ID,
            DATE,
            RECORD_TIME,
            RR_TIMESTAMP
    };

    public static final String SORT_ORDER = null;
}
