/*
 * Holds the read_ecg_index table's content URI and its three column names, which the index
 * selection and values classes use.
 */
package com.ralsavik.tcmmodule.provider.readecgindex;

import android.net.Uri;
import android.provider.BaseColumns;

public class ReadEcgIndexColumns implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.ralsavik.tcmmodule.provider/read_ecg_index");

    public static final String DEFAULT_SORT_ORDER = null;

    public static final String[] PROJECTION = {
        _ID,
        "timestamp",
        "page"
    };
}
