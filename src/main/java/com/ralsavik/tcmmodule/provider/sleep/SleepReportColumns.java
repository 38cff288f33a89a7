/*
 * Defines the content URI and column names of the sleep_report table, used by the sleep report
 * query and updater classes.
 */
package com.ralsavik.tcmmodule.provider.sleep;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns for the {@code sleep_report} table.
 */
public class SleepReportColumns implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.ralsavik.tcmmodule.provider/sleep_report");

    public static final String DEFAULT_ORDER = null;

    /**
     * Covers every column that SleepReportCursor's getters read, so it can serve as a full
     * projection for SleepReportQuery.query.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "timestamp",
            "date",
            "timeoffset",
            "slp_time",
            "slpoff_time",
            "report",
            "stage",
            "posture",
            "rest_hr",
            "appendix",
    };
}
