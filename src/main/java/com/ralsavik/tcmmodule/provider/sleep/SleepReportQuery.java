/*
 * Builds a selection over sleep_report rows by chaining filter and order methods that each return
 * this, then runs it with ContentResolver.query and wraps the result in a SleepReportCursor. Each
 * method hands a column name and values to the base class, and query reads the URI, selection,
 * arguments and sort order back from it. Unlike RelaxIndexQuery, it adds id ordering, date and
 * stage filters, and both strict and inclusive bound methods on slp_time and slpoff_time.
 */
package com.ralsavik.tcmmodule.provider.sleep;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import com.ralsavik.tcmmodule.provider.base.BaseSelection;

public class SleepReportQuery extends BaseSelection<SleepReportQuery> {

    @Override
    protected Uri getContentUri() {
        return SleepReportColumns.CONTENT_URI;
    }


    /**
     * Returns null if the resolver returns no cursor, so callers must check before reading rows.
     */
    public SleepReportCursor query(ContentResolver contentResolver, String[] projection) {
        Cursor cursor = contentResolver.query(
                buildUri(),
                projection,
                getSelection(),
                getSelectionArgs(),
                getSortOrder()
        );
        return cursor == null ? null : new SleepReportCursor(cursor);
    }

    public SleepReportQuery whereId(long... values) {
        // Both the id filter and the id ordering qualify _id with the table name, while other
        // columns are bare.
        whereIn("sleep_report._id", toObjectArray(values));
        return this;
    }

    public SleepReportQuery orderById(boolean desc) {
        orderBy("sleep_report._id",desc);
        return this;
    }

    public SleepReportQuery orderByIdAscending() {
        // Shortcut that orders by _id ascending, passing false as desc.
        return orderById(false);
    }

    public SleepReportQuery whereTimestampIn(int... values) {
        whereIn("timestamp", toObjectArray(values));
        return this;
    }

    public SleepReportQuery whereTimestampAfter(int value) {
        whereGreaterThan("timestamp", value);
        return this;
    }

    public SleepReportQuery whereDateIn(String... values) {
        // String values are passed straight through, while the int filters first convert their
        // arrays with toObjectArray.
        whereIn("date",values);
        return this;
    }

    public SleepReportQuery whereSleepTimeIn(int... values) {
        whereIn("slp_time", toObjectArray(values));
        return this;
    }

    public SleepReportQuery whereSleepTimeAfter(int value) {
        whereGreaterThan("slp_time", value);
        return this;
    }

    /**
     * Calls whereGreaterOrEqual where whereSleepTimeAfter calls whereGreaterThan, so the two
     * differ only in the comparison the base class builds; the slpoff_time pairs follow the same
     * split.
     */
    public SleepReportQuery whereSleepTimeAtLeast(int value) {
        whereGreaterOrEqual("slp_time", value);
        return this;
    }
    public SleepReportQuery whereSleepTimeBefore(int value) {
        whereLessThan("slp_time", value);
        return this;
    }

    public SleepReportQuery whereSleepTimeAtMost(int value) {
        whereLessOrEqual("slp_time", value);
        return this;
    }

    public SleepReportQuery whereSleepOffTimeIn(int... values) {
        whereIn("slpoff_time", toObjectArray(values));
        return this;
    }

    public SleepReportQuery whereSleepOffTimeAfter(int value) {
        whereGreaterThan("slpoff_time", value);
        return this;
    }

    public SleepReportQuery whereSleepOffTimeAtLeast(int value) {
        whereGreaterOrEqual("slpoff_time", value);
        return this;
    }

    public SleepReportQuery whereSleepOffTimeBefore(int value) {
        whereLessThan("slpoff_time", value);
        return this;
    }

    public SleepReportQuery whereSleepOffTimeAtMost(int value) {
        whereLessOrEqual("slpoff_time", value);
        return this;
    }

    public SleepReportQuery whereStageNotIn(String... values) {
        // This is the only filter here that goes through whereNotIn; its string values pass
        // through without conversion.
        whereNotIn("stage",values);
        return this;
    }
}
