package com.ralsavik.tcmmodule.provider.base;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;

public abstract class BaseCursor extends CursorWrapper {

    // Caches column indexes to speed up repeated lookups
    private final HashMap<String, Integer> columnIndexCache;

    public BaseCursor(Cursor cursor) {
        super(cursor);
        // Sized so every column fits under the 0.75 load factor. For example, 8 columns request
        // capacity 10, which HashMap rounds up to 16 buckets.
        columnIndexCache = new HashMap<String, Integer>((cursor.getColumnCount() * 4) / 3, 0.75f);
    }

    protected int resolveColumnIndex(String column) {
        Integer res = columnIndexCache.get(column);
        if (res == null) {
            // Throws IllegalArgumentException if the column is absent from the projection. Only
            // found indexes are cached, and they stay valid because a cursor's column set does not
            // change.
            res = getColumnIndexOrThrow(column);
            columnIndexCache.put(column, res);
        }

        return res;
    }

    /**
     *  Get the value of a STRING column.
     *
     *  @return the value of STRING column, or null if the stored value is NULL
     */
    public String readString(String columnName) {
        int index = resolveColumnIndex(columnName);
        if (isNull(index)) {
            return null;
        } else {
            return getString(index);
        }
    }

    /**
     *  Get the value of a INTEGER column.
     *
     *  @return the value of INTEGER column, or null if the stored value is NULL
     */
    public Integer readInteger(String columnName) {
        int index = resolveColumnIndex(columnName);
        // isNull is checked first because getInt gives 0 for NULL, which would hide the difference
        // between NULL and zero.
        if (isNull(index)) {
            return null;
        } else {
            return getInt(index);
        }
    }
    /**
     *  Get the value of a LONG column.
     *
     *  @return the value of LONG column, or null if the stored value is NULL
     */
    public Long readLong(String columnName) {
        int index = resolveColumnIndex(columnName);
        if (isNull(index)) {
            return null;
        } else {
            return getLong(index);
        }
    }
    /**
     *  Get the value of a BOOLEAN column.
     *
     *  @return the value of BOOLEAN column, or null if the stored value is NULL
     */
    public Boolean readBoolean(String columnName) {
        int index = resolveColumnIndex(columnName);
        if (isNull(index)) {
            return null;
        } else {
            // Any nonzero integer reads as true.
            return getInt(index) != 0;
        }
    }
    /**
     *  Get the value of a BLOB column.
     *
     *  @return the value of BLOB column, or null if the stored value is NULL
     */
    public byte[] readBlob(String columnName) {
        int index = resolveColumnIndex(columnName);
        if (isNull(index)) {
            return null;
        } else {
            return getBlob(index);
        }
    }
}
