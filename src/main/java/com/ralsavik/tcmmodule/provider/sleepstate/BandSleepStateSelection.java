package com.ralsavik.tcmmodule.provider.sleepstate;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.ralsavik.tcmmodule.provider.base.BaseSelection;

/**
 *  Selection for datatable "BandSleepState".
 */
public class BandSleepStateSelection extends BaseSelection<BandSleepStateSelection> {
    @Override
    protected Uri getContentUri() {
        return BandSleepStateColumns.CONTENT_URI;
    }
    /**
     *  Query the given content resolver using this selection.
     *  @param contentResolver       The content resolver to query.
     *  @param projection            A list of which columns to return.
     *                               Passing null will return all columns,
     *                               which is inefficient.
     *  @return A BandSleepStateCursor object, which is positioned before
     *          the first entry, or null if the query returned no cursor.
     */
    public BandSleepStateCursor query(ContentResolver contentResolver, String[] projection) {
        // Selection args are null when no condition bound a value, and the sort order is null when
        // none was set.
        Cursor cursor = contentResolver.query(buildUri(), projection, getSelection(), getSelectionArgs(), getSortOrder());
        // Callers must handle null when the resolver yields no cursor.
        if (cursor == null) {
            return null;
        }
        return new BandSleepStateCursor(cursor);
    }

    /**
     * One value gives starttime=?, and several give starttime IN (?,?,...).
     */
    public BandSleepStateSelection whereStartTimeIn(int... value) {
        whereIn("starttime", toObjectArray(value));
        return this;
    }

    public BandSleepStateSelection whereStartTimeLessOrEqual(int value) {
        whereLessOrEqual("starttime", value);
        return this;
    }

    public BandSleepStateSelection whereEndTimeGreaterThan(int value) {
        whereGreaterThan("endtime", value);
        return this;
    }

    public BandSleepStateSelection whereEndTimeGreaterOrEqual(int value) {
        whereGreaterOrEqual("endtime", value);
        return this;
    }

    public BandSleepStateSelection whereEndTimeLessThan(int value) {
        whereLessThan("endtime", value);
        return this;
    }
}
