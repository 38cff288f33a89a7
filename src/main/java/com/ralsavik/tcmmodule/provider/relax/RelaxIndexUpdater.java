/*
 * Collects column values for relax_index rows through chained setters, each returning this, then
 * writes them with ContentResolver.update to the rows matched by an optional RelaxIndexQuery. The
 * string setters reject null at runtime, while timeoffset accepts it.
 */
package com.ralsavik.tcmmodule.provider.relax;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralsavik.tcmmodule.provider.base.BaseValues;

public class RelaxIndexUpdater extends BaseValues {

    @Override
    public Uri getContentUri() {
        return RelaxIndexColumns.CONTENT_URI;
    }

    public int update(ContentResolver contentResolver, @Nullable RelaxIndexQuery selection) {
        // Only the query's selection text and arguments are passed; its sort order is not, and the
        // URI comes from getContentUri rather than buildUri. A null selection sends no where
        // clause. The result is the row count the resolver reports as updated.
        return contentResolver.update(getContentUri(), getValues(), selection == null ? null : selection.getSelection(), selection == null ? null : selection.getSelectionArgs());
    }




    public RelaxIndexUpdater setTimestamp(int value) {
        values.put("timestamp", value);
        return this;
    }


    public RelaxIndexUpdater setDate(@NonNull String value) {
        // @NonNull is not enforced at run time, so this check turns a null into an
        // IllegalArgumentException before it reaches the values.
        if (value == null) {
            throw new IllegalArgumentException("date must not be null");
        }
        values.put("date", value);
        return this;
    }


    public RelaxIndexUpdater setEndDate(@NonNull String value) {
        if (value == null) {
            throw new IllegalArgumentException("enddate must not be null");
        }
        values.put("enddate", value);
        return this;
    }


    public RelaxIndexUpdater setTimeOffset(@Nullable Integer value) {
        // Null is accepted here, matching the nullable getTimeOffset in RelaxIndexCursor.
        values.put("timeoffset", value);
        return this;
    }

    public RelaxIndexUpdater setStartTime(int value) {
        values.put("starttime", value);
        return this;
    }


    public RelaxIndexUpdater setEndTime(int value) {
        values.put("endtime", value);
        return this;
    }


    public RelaxIndexUpdater setRate(int value) {
        values.put("rate", value);
        return this;
    }


    public RelaxIndexUpdater setHr(@NonNull String value) {
        if (value == null) {
            throw new IllegalArgumentException("hr must not be null");
        }
        values.put("hr", value);
        return this;
    }


    public RelaxIndexUpdater setRelax(@NonNull String value) {
        if (value == null) {
            throw new IllegalArgumentException("relax must not be null");
        }
        values.put("relax", value);
        return this;
    }

}
