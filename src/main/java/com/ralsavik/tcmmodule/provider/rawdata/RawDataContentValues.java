/*
 * Builds column values for a rawdata row through chained setters and writes them with update
 * against the rawdata content URI, optionally filtered by a RawDataSelection. Each setter stores
 * its value under one column name and returns this. Only setDeviceId and setRaw throw
 * IllegalArgumentException on null; setMillisec and setMetadata accept null, which matches the
 * cursor getters that may return null for those columns, and the remaining setters take
 * primitives.
 */
package com.ralsavik.tcmmodule.provider.rawdata;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralsavik.tcmmodule.provider.base.BaseValues;

public class RawDataContentValues extends BaseValues {
    @Override
    public Uri getContentUri() {
        return RawDataColumns.CONTENT_URI;
    }

    /**
     * Update row(s) using the values stored by this object and the given selection.
     *
     * @param contentResolver The content resolver to use.
     * @param where           The selection to use (can be {@code null}).
     */
    public int update(ContentResolver contentResolver, @Nullable RawDataSelection where) {
        // With a null selection both the clause and its arguments are null, so no filter is sent;
        // the returned int is the updated-row count from the resolver.
        return contentResolver.update(getContentUri(), getValues(), where == null ? null : where.getSelection(), where == null ? null : where.getSelectionArgs());
    }

    public RawDataContentValues setSync(boolean value) {
        // RawDataCursor.getSync reads this column back through readBoolean.
        values.put("sync", value);
        return this;
    }

    public RawDataContentValues setDeviceId(@NonNull String value) {
        if (value == null) throw new IllegalArgumentException("deviceId must not be null");
        values.put("device_id", value);
        return this;
    }

    public RawDataContentValues setFwVer(int value) {
        values.put("fw_ver", value);
        return this;
    }

    public RawDataContentValues setType(int value) {
        values.put("type", value);
        return this;
    }

    public RawDataContentValues setMode(int value) {
        values.put("mode", value);
        return this;
    }

    public RawDataContentValues setStarttime(int value) {
        values.put("starttime", value);
        return this;
    }

    public RawDataContentValues setTimestamp(int value) {
        values.put("timestamp", value);
        return this;
    }

    /**
     * Passing null stores null for millisec, which getMillisec then returns unchanged as null.
     */
    public RawDataContentValues setMillisec(@Nullable Integer value) {
        values.put("millisec", value);
        return this;
    }

    public RawDataContentValues setLength(int value) {
        values.put("length", value);
        return this;
    }

    public RawDataContentValues setRaw(@NonNull byte[] value) {
        if (value == null) throw new IllegalArgumentException("raw must not be null");
        values.put("raw", value);
        return this;
    }

    public RawDataContentValues setMetadata(@Nullable String value) {
        values.put("metadata", value);
        return this;
    }
}
