package com.ralsavik.tcmmodule.provider.rawdata;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import com.ralsavik.tcmmodule.provider.base.BaseSelection;

/**
 * Fluent filter and sort builder for rawdata queries; each method returns this so conditions
 * chain.
 */
public class RawDataSelection extends BaseSelection<RawDataSelection> {
    @Override
    protected Uri getContentUri() {
        return RawDataColumns.CONTENT_URI;
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection      A list of which columns to return. Passing null will return all columns.
     * @return A {@code RawDataCursor} object, which is positioned before the first entry, or null.
     */
    public RawDataCursor query(ContentResolver contentResolver, String[] projection) {
        // Null when the resolver returns no cursor; nothing here closes a returned cursor, so the
        // caller must.
        Cursor cursor = contentResolver.query(buildUri(), projection, getSelection(), getSelectionArgs(), getSortOrder());
        if (cursor == null) return null;
        return new RawDataCursor(cursor);
    }

    /**
     * {@code _id} must be one of the given values
     */
    public RawDataSelection whereIdIn(long... value) {
        // The id column is table-qualified as rawdata._id; the other columns here are passed bare.
        // The long array is boxed first.
        whereIn("rawdata._id", toObjectArray(value));
        return this;
    }

    /**
     * Sorts by {@code _id}.
     */
    public RawDataSelection orderById(boolean desc) {
        orderBy("rawdata._id", desc);
        return this;
    }

    public RawDataSelection orderByIdAscending() {
        return orderById(false);
    }

    public RawDataSelection whereSyncIs(boolean value) {
        whereIn("sync", wrap(value));
        return this;
    }

    /**
     * {@code mode} must be one of the given values
     */
    public RawDataSelection mode(int... value) {
        whereIn("mode", toObjectArray(value));
        return this;
    }

    /**
     * {@code type} must be one of the given values
     */
    public RawDataSelection whereTypeIn(int... value) {
        // Primitive ints are boxed with toObjectArray before going to whereIn.
        whereIn("type", toObjectArray(value));
        return this;
    }

    /**
     * {@code type} must not be one of the given values
     */
    public RawDataSelection whereTypeNotIn(int... value) {
        whereNotIn("type", toObjectArray(value));
        return this;
    }

    /**
     * {@code timestamp} must be one of the given values
     */
    public RawDataSelection whereTimestampIn(int... value) {
        whereIn("timestamp", toObjectArray(value));
        return this;
    }

    /**
     * {@code timestamp} &gt;= the given value
     */
    public RawDataSelection whereTimestampGe(int value) {
        // Inclusive: value 100 keeps rows with timestamp 100 as well as later ones.
        whereGreaterOrEqual("timestamp", value);
        return this;
    }

    /**
     * {@code timestamp} &lt; the given value
     */
    public RawDataSelection whereTimestampLt(int value) {
        // Exclusive: value 100 keeps timestamp 99 but drops 100.
        whereLessThan("timestamp", value);
        return this;
    }

    /**
     * {@code timestamp} &lt;= the given value
     */
    public RawDataSelection whereTimestampLe(int value) {
        // Inclusive: value 100 keeps rows with timestamp 100 and earlier.
        whereLessOrEqual("timestamp", value);
        return this;
    }

    /**
     * Sorts by {@code timestamp}, ascending.
     */
    public RawDataSelection orderByTimestampAscending() {
        orderBy("timestamp", false);
        return this;
    }
}
