/*
 * Holds the rawdata table's content URI and column names, which the rawdata selection and values
 * classes use.
 */
package com.ralsavik.tcmmodule.provider.rawdata;

import android.net.Uri;
import android.provider.BaseColumns;

public class RawDataColumns implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.ralsavik.tcmmodule.provider/rawdata");

    public static final String DEFAULT_SORT_ORDER = null;

    /**
     * Starts with _ID, then every column the rawdata cursor reads.
     */
    public static final String[] PROJECTION = {
        _ID,
        "sync",
        "device_id",
        "fw_ver",
        "type",
        "mode",
        "starttime",
        "timestamp",
        "millisec",
        "length",
        "raw",
        "metadata"
    };
}
