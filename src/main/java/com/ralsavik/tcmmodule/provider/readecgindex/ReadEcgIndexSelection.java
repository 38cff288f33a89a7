package com.ralsavik.tcmmodule.provider.readecgindex;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import com.ralsavik.tcmmodule.provider.base.BaseSelection;

/**
 * Fluent filter and sort builder for read_ecg_index queries; each method returns this so calls
 * chain.
 */
public class ReadEcgIndexSelection extends BaseSelection<ReadEcgIndexSelection> {
    @Override
    protected Uri getContentUri() {
        return ReadEcgIndexColumns.CONTENT_URI;
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection      A list of which columns to return. Passing null will return all columns.
     * @return A {@code ReadEcgIndexCursor} object, which is positioned before the first entry, or null.
     */
    public ReadEcgIndexCursor query(ContentResolver contentResolver, String[] projection) {
        // Null when the resolver returns no cursor; the caller must check it and close any cursor
        // returned.
        Cursor cursor = contentResolver.query(buildUri(), projection, getSelection(), getSelectionArgs(), getSortOrder());
        if (cursor == null) return null;
        return new ReadEcgIndexCursor(cursor);
    }

    /**
     * {@code _id} must be one of the given values
     */
    public ReadEcgIndexSelection whereIdIn(long... value) {
        // Ids are boxed with toObjectArray and matched against the table-qualified
        // read_ecg_index._id.
        whereIn("read_ecg_index._id", toObjectArray(value));
        return this;
    }

    /**
     * Sorts by {@code _id}.
     */
    public ReadEcgIndexSelection orderById(boolean desc) {
        orderBy("read_ecg_index._id", desc);
        return this;
    }

    public ReadEcgIndexSelection orderByIdAscending() {
        return orderById(false);
    }

    /**
     * {@code timestamp} &gt;= the given value
     */
    public ReadEcgIndexSelection whereTimestampGe(int value) {
        // Inclusive: value 100 keeps rows whose timestamp is exactly 100 as well as later ones.
        whereGreaterOrEqual("timestamp", value);
        return this;
    }

    /**
     * {@code timestamp} must be one of the given values
     */
    public ReadEcgIndexSelection timestamp(int... value) {
        whereIn("timestamp", toObjectArray(value));
        return this;
    }

    /**
     * {@code _id} must be one of the given values
     */
    public ReadEcgIndexSelection id(long... value) {
        whereIn("read_ecg_index._id", toObjectArray(value));
        return this;
    }
}
