/*
 * Defines the column names, the content URI and the full projection for symptom record rows. The
 * matching values, cursor and selection classes use these constants, so they all address the same
 * provider path and the same column keys.
 */
package com.ralsavik.tcmmodule.provider.symptomrecord;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * SymptomRecord Columns
 */
public class SymptomRecordColumns implements BaseColumns {

    /**
     * The values class and the selection class of this package both return this URI from
     * getContentUri.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.ralsavik.tcmmodule.provider/symptom_record");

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
     * 測量日期
     * Cannot be {@code null}.
     */
    public static final String DATE = "date";

    /**
     * 本日第幾次量測
     */
    public static final String TIME_INDEX = "time_index";

    public static final String MODIFIED = "modified";

    /**
     * 自動計算的症狀
     * Cannot be {@code null}.
     */
    public static final String SYMPTOMS = "symptoms";

    /**
     * 手動修改的症狀
     */
    public static final String MANUAL_SYMPTOMS = "manual_symptoms";

    /**
     * Lists all seven columns from _ID to MANUAL_SYMPTOMS, in declaration order, for callers that
     * want every field.
     */
    public static final String[] PROJECTION = new String[] {
            _ID,
            TIMESTAMP,
            DATE,
            TIME_INDEX,
            MODIFIED,
            SYMPTOMS,
            MANUAL_SYMPTOMS
    };

    /**
     * This is null, so this constant sets no default order.
     */
    public static final String SORT_ORDER = null;
}
