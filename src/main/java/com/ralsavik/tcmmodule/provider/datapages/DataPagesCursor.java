/*
 * Wraps a query result over the DataPages table and gives typed getters for the current row. Each
 * getter reads its column through BaseCursor, which caches the column index and returns null for a
 * stored NULL. The getter then turns that null into a NullPointerException, so callers get plain
 * primitives or a non-null array.
 */
package com.ralsavik.tcmmodule.provider.datapages;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.ralsavik.tcmmodule.provider.base.BaseCursor;

/**
 *  Cursor wrapper for datatable "DataPages".
 */
public class DataPagesCursor extends BaseCursor {

    public DataPagesCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * If the query's projection left out _id, getColumnIndexOrThrow throws
     * IllegalArgumentException before any null check runs.
     */
    public long getId() {
        Long res = readLong("_id");
        if (null == res) {
            throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    public int getPageIndex() {
        Integer res = readInteger("pageindex");
        if (null == res) {
            throw new NullPointerException("The value of 'pageindex' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    public int getVer() {
        Integer res = readInteger("ver");
        if (null == res) {
            throw new NullPointerException("The value of 'ver' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    public int getStartTime() {
        Integer res = readInteger("starttime");
        if (null == res) {
            throw new NullPointerException("The value of 'starttime' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    /**
     * The blob raw data
     */
    @NonNull
    public byte[] getRaw() {
        // The cursor must first be moved onto a row, for example with moveToFirst, or getBlob
        // fails because the cursor starts before the first entry.
        byte[] res = readBlob("raw");
        if (null == res) {
            throw new NullPointerException("The value of 'raw' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }
}
