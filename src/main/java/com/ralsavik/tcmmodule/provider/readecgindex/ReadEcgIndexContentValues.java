/*
 * Collects timestamp and page values for a read_ecg_index row through setters that return this for
 * chaining, and points at the table through getContentUri.
 */
package com.ralsavik.tcmmodule.provider.readecgindex;

import android.net.Uri;
import com.ralsavik.tcmmodule.provider.base.BaseValues;

public class ReadEcgIndexContentValues extends BaseValues {
    @Override
    public Uri getContentUri() {
        return ReadEcgIndexColumns.CONTENT_URI;
    }

    public ReadEcgIndexContentValues setTimestamp(int value) {
        values.put("timestamp", value);
        return this;
    }

    public ReadEcgIndexContentValues setPage(int value) {
        values.put("page", value);
        return this;
    }
}
