/*
 * Gathers new column values for sleep_report rows through chained setters that each return this,
 * then applies them with ContentResolver.update to the rows an optional SleepReportQuery selects.
 * Setters for required text columns throw IllegalArgumentException on null. timeoffset, rest_hr
 * and appendix accept null, matching the nullable getters of SleepReportCursor.
 */
package com.ralsavik.tcmmodule.provider.sleep;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralsavik.tcmmodule.provider.base.BaseValues;

public class SleepReportUpdater extends BaseValues {

    @Override
    public Uri getContentUri() {
        return SleepReportColumns.CONTENT_URI;
    }

    public int update(ContentResolver contentResolver, @Nullable SleepReportQuery selection) {
        // Only the query's selection text and arguments are used; its sort order is not passed,
        // and the URI comes from getContentUri rather than buildUri. A null selection sends no
        // where clause. The result is the row count the resolver reports as updated.
        return contentResolver.update(getContentUri(), getValues(), selection == null ? null : selection.getSelection(), selection == null ? null : selection.getSelectionArgs());
    }




    public SleepReportUpdater setTimestamp(int value) {
        values.put("timestamp", value);
        return this;
    }


    public SleepReportUpdater setDate(@NonNull String value) {
        // Runtime check, since @NonNull alone does not stop a null at run time; the other required
        // string setters repeat it.
        if (value == null) {
            throw new IllegalArgumentException("date must not be null");
        }
        values.put("date", value);
        return this;
    }


    public SleepReportUpdater setTimeOffset(@Nullable Integer value) {
        values.put("timeoffset", value);
        return this;
    }


    public SleepReportUpdater setSleepTime(int value) {
        values.put("slp_time", value);
        return this;
    }


    public SleepReportUpdater setSleepOffTime(int value) {
        values.put("slpoff_time", value);
        return this;
    }


    public SleepReportUpdater setReport(@NonNull String value) {
        if (value == null) {
            throw new IllegalArgumentException("report must not be null");
        }
        values.put("report", value);
        return this;
    }


    public SleepReportUpdater setStage(@NonNull String value) {
        if (value == null) {
            throw new IllegalArgumentException("stage must not be null");
        }
        values.put("stage", value);
        return this;
    }


    public SleepReportUpdater setPosture(@NonNull String value) {
        if (value == null) {
            throw new IllegalArgumentException("posture must not be null");
        }
        values.put("posture", value);
        return this;
    }


    /**
     * Null is allowed here, matching the nullable getRestHr in SleepReportCursor.
     */
    public SleepReportUpdater setRestHr(@Nullable Integer value) {
        values.put("rest_hr", value);
        return this;
    }


    public SleepReportUpdater setAppendix(@Nullable String value) {
        values.put("appendix", value);
        return this;
    }

}
