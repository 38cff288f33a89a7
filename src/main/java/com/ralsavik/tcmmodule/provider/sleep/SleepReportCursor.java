/*
 * Wraps a Cursor over sleep_report rows with one typed getter per column, each reading the current
 * row by name through the base class. Required columns throw a NullPointerException naming the
 * column when the stored value is null. timeoffset, rest_hr and appendix are returned as nullable
 * values instead. Instances come from SleepReportQuery.query.
 */
package com.ralsavik.tcmmodule.provider.sleep;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralsavik.tcmmodule.provider.base.BaseCursor;

public class SleepReportCursor extends BaseCursor {

    /**
     * Takes the resolver cursor; SleepReportQuery.query builds this wrapper only for a non-null
     * result.
     */
    public SleepReportCursor(Cursor cursor) {
        super(cursor);
    }

    public long getId() {
        // _id is the only column read as a Long; the other numbers go through readInteger.
        Long res = readLong("_id");
        // An explicit check gives an error naming the column, instead of the bare
        // NullPointerException that unboxing null on return would throw.
        if (res == null) {
            throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }


    public int getTimestamp() {
        Integer res = readInteger("timestamp");
        if (res == null) {
            throw new NullPointerException("The value of 'timestamp' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }


    @NonNull
    public String getDate() {
        String res = readString("date");
        if (res == null) {
            throw new NullPointerException("The value of 'date' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }


    @Nullable
    public Integer getTimeOffset() {
        return readInteger("timeoffset");
    }


    public int getSleepTime() {
        // slp_time and slpoff_time are plain int values here; SleepReportQuery filters them by
        // exact values and by lower and upper bounds.
        Integer res = readInteger("slp_time");
        if (res == null) {
            throw new NullPointerException("The value of 'slp_time' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }


    public int getSleepOffTime() {
        Integer res = readInteger("slpoff_time");
        if (res == null) {
            throw new NullPointerException("The value of 'slpoff_time' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }


    @NonNull
    public String getReport() {
        String res = readString("report");
        if (res == null) {
            throw new NullPointerException("The value of 'report' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }


    @NonNull
    public String getStage() {
        String res = readString("stage");
        if (res == null) {
            throw new NullPointerException("The value of 'stage' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }


    @NonNull
    public String getPosture() {
        String res = readString("posture");
        if (res == null) {
            throw new NullPointerException("The value of 'posture' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }


    @Nullable
    public Integer getRestHr() {
        // rest_hr stays boxed so a missing value comes back as null rather than an exception.
        return readInteger("rest_hr");
    }


    @Nullable
    public String getAppendix() {
        return readString("appendix");
    }

}
