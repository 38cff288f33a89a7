/*
 * Builds a selection over relax_index rows through chained filter and order calls, each returning
 * this, then runs it with ContentResolver.query to get a typed RelaxIndexCursor. Filter calls hand
 * column names and values to the base class, and query reads the URI, selection, arguments and
 * sort order back from it.
 */
package com.ralsavik.tcmmodule.provider.relax;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import com.ralsavik.tcmmodule.provider.base.BaseSelection;

public class RelaxIndexQuery extends BaseSelection<RelaxIndexQuery> {

    @Override
    protected Uri getContentUri() {
        return RelaxIndexColumns.CONTENT_URI;
    }


    /**
     * Returns null when the resolver returns a null cursor, so callers must check before reading
     * rows.
     */
    public RelaxIndexCursor query(ContentResolver contentResolver, String[] projection) {
        Cursor cursor = contentResolver.query(
                buildUri(),
                projection,
                getSelection(),
                getSelectionArgs(),
                getSortOrder()
        );
        return cursor == null ? null : new RelaxIndexCursor(cursor);
    }

    public RelaxIndexQuery whereId(long... values) {
        // The id column is qualified with the table name, while the other filters use bare column
        // names.
        whereIn("relax_index._id", toObjectArray(values));
        return this;
    }

    public RelaxIndexQuery whereTimestampIn(int... values) {
        whereIn("timestamp", toObjectArray(values));
        return this;
    }

    public RelaxIndexQuery whereTimestampAfter(int value) {
        whereGreaterThan("timestamp", value);
        return this;
    }

    public RelaxIndexQuery orderByTimestamp(boolean desc) {
        orderBy("timestamp",desc);
        return this;
    }

    public RelaxIndexQuery whereTimeOffsetAbove(int value) {
        whereGreaterThan("timeoffset", value);
        return this;
    }

    public RelaxIndexQuery whereStartTimeIn(int... values) {
        whereIn("starttime", toObjectArray(values));
        return this;
    }

    public RelaxIndexQuery whereStartTimeBefore(int value) {
        whereLessThan("starttime", value);
        return this;
    }

    public RelaxIndexQuery whereEndTimeAfter(int value) {
        whereGreaterThan("endtime", value);
        return this;
    }

}
