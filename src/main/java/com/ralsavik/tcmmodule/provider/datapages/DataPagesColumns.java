/*
 * Holds the constants for the DataPages table: its content URI, a null default sort order, and the
 * eight column names used as a projection.
 */
package com.ralsavik.tcmmodule.provider.datapages;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 *  Column definitions for datatable "DataPages".
 */
public class DataPagesColumns implements BaseColumns {
    public static final String SORT_ORDER = null;

    /**
     * DataPagesSelection and DataPagesValues both send their queries, deletes and inserts to this
     * URI.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.ralsavik.tcmmodule.provider/datapages");

    // Select columns
    public static final String[] PROJECTION = new String[] {
            "_id",
            "pageindex",
            "ver",
            "mode",
            "starttime",
            "millisec",
            "datalen",
            "raw"
    };
}
