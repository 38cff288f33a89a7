package com.ralsavik.tcmmodule.provider.datapages;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.ralsavik.tcmmodule.provider.base.BaseSelection;

/**
 *  Selection for datatable "DataPages".
 */
public class DataPagesSelection extends BaseSelection<DataPagesSelection> {
    @Override
    protected Uri getContentUri() {
        return DataPagesColumns.CONTENT_URI;
    }
    /**
     *  Query the given content resolver using this selection.
     *  @param contentResolver       The content resolver to query.
     *  @param projection            A list of which columns to return.
     *                               Passing null will return all columns,
     *                               which is inefficient.
     *  @return A DataPagesCursor object, which is positioned before
     *          the first entry, or null if the query returned no cursor.
     */
    public DataPagesCursor query(ContentResolver contentResolver, String[] projection) {
        Cursor cursor = contentResolver.query(buildUri(), projection, getSelection(), getSelectionArgs(), getSortOrder());
        if (cursor == null) {
            return null;
        }
        return new DataPagesCursor(cursor);
    }

    /**
     *  Order the rows by their id.
     */
    public DataPagesSelection orderById(boolean desc) {
        // This column is table-qualified, unlike orderByStartTimeAscending, which sorts by the
        // bare starttime name.
        orderBy("datapages._id", desc);
        return this;
    }

    public DataPagesSelection orderByIdAscending() {
        return orderById(false);
    }

    /**
     * Conditions are appended back to back, so put and() or or() between consecutive where calls.
     */
    public DataPagesSelection wherePageIndexIn(int... value) {
        whereIn("pageindex", toObjectArray(value));
        return this;
    }

    public DataPagesSelection whereVerIn(int... value) {
        whereIn("ver", toObjectArray(value));
        return this;
    }

    public DataPagesSelection whereStartTimeIn(int... value) {
        whereIn("starttime", toObjectArray(value));
        return this;
    }

    public DataPagesSelection whereStartTimeGreaterThan(int value) {
        whereGreaterThan("starttime", value);
        return this;
    }

    public DataPagesSelection whereStartTimeGreaterOrEqual(int value) {
        whereGreaterOrEqual("starttime", value);
        return this;
    }

    public DataPagesSelection whereStartTimeLessThan(int value) {
        whereLessThan("starttime", value);
        return this;
    }

    public DataPagesSelection whereStartTimeLessOrEqual(int value) {
        whereLessOrEqual("starttime", value);
        return this;
    }

    public DataPagesSelection orderByStartTimeAscending() {
        // Appends to any earlier ordering. For example, after orderByIdAscending the sort becomes
        // "datapages._id,starttime".
        orderBy("starttime", false);
        return this;
    }

    public DataPagesSelection whereDataLenLessThan(int value) {
        whereLessThan("datalen", value);
        return this;
    }
}
