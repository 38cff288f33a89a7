package com.ralsavik.tcmmodule.provider.taskhwwearindex;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * TaskHwwearIndex Columns
 */
public class TaskHwwearIndexColumns implements BaseColumns {
    /**
     * Values, selection and update for task_hwwear_index all resolve through this URI, so it has
     * to match the provider's authority and path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.ralsavik.tcmmodule.provider/task_hwwear_index");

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
     * 所屬任務 (保留)
     * Cannot be {@code null}.
     */
    public static final String TASK_ID = "task_id";

    /**
     * 記錄開始時間
     * Cannot be {@code null}.
     */
    public static final String START_TIME = "start_time";

    /**
     * 記錄結束時間<p/>
     * *
     */
    public static final String END_TIME = "end_time";

    /**
     * 配戴時間
     * Cannot be {@code null}.
     */
    public static final String WEAR_TIME = "wear_time";

    /**
     * A cursor queried with this projection returns its columns in this order.
     */
    public static final String[] PROJECTION = new String[] {
            _ID,
            TIMESTAMP,
            TASK_ID,
            START_TIME,
            END_TIME,
            WEAR_TIME
    };

    /**
     * Null leaves row order to the provider's default.
     */
    public static final String SORT_ORDER = null;
}
