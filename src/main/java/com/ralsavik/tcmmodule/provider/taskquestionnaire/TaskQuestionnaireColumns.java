package com.ralsavik.tcmmodule.provider.taskquestionnaire;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * TaskQuestionnaire Columns
 */
public class TaskQuestionnaireColumns implements BaseColumns {

    /**
     * Values, selection and update for task_questionnaire all resolve through this URI, so it has
     * to match the provider's authority and path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.ralsavik.tcmmodule.provider/task_questionnaire");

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
     * 記錄日期
     * Cannot be {@code null}.
     */
    public static final String DATE = "date";

    /**
     * 問卷編號
     * Cannot be {@code null}.
     */
    public static final String QUEST_ID = "quest_id";

    /**
     * 屬性<p/>
     * *
     */
    public static final String ATTRIBUTE = "attribute";

    /**
     * 答案<p/>
     * *
     */
    public static final String ANSWERS = "answers";

    /**
     * A cursor queried with this projection returns its columns in this order.
     */
    public static final String[] PROJECTION = new String[] {
            _ID,
            TIMESTAMP,
            TASK_ID,
            DATE,
            QUEST_ID,
            ATTRIBUTE,
            ANSWERS
    };

    /**
     * Null leaves row order to the provider's default.
     */
    public static final String SORT_ORDER = null;
}
