/*
 * Defines the content URI and column names of the relax_index table, which the relax query and
 * updater classes target.
 */
package com.ralsavik.tcmmodule.provider.relax;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns for the {@code relax_index} table.
 */
public class RelaxIndexColumns implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.ralsavik.tcmmodule.provider/relax_index");

    public static final String DEFAULT_ORDER = null;

    /**
     * Covers every column that RelaxIndexCursor's getters read, so it can serve as a full
     * projection for RelaxIndexQuery.query.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "timestamp",
            "date",
            "enddate",
            "timeoffset",
            "starttime",
            "endtime",
            "rate",
            "hr",
            "relax",
    };
}
