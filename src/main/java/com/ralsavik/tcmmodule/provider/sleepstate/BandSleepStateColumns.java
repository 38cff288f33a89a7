/*
 * Holds the constants for the BandSleepState table: its content URI, a null default sort order,
 * and the seven column names used as a projection.
 */
package com.ralsavik.tcmmodule.provider.sleepstate;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 *  Column definitions for datatable "BandSleepState".
 */
public class BandSleepStateColumns implements BaseColumns {
    public static final String SORT_ORDER = null;

    /**
     * BandSleepStateSelection and BandSleepStateValues both use this URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.ralsavik.tcmmodule.provider/band_sleep_state");

    // Select columns
    public static final String[] PROJECTION = new String[] {
            "_id",
            "timestamp",
            "date",
            "timeoffset",
            "starttime",
            "endtime",
            "states"
    };
}
