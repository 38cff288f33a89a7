/*
 * Wraps a Cursor over relax_index rows and gives one typed getter per column, each reading the
 * current row by column name through the base class. Required columns are returned as primitives
 * or non-null strings after a null check. timeoffset is the only column handed back as a nullable
 * Integer. Instances are built by RelaxIndexQuery.query.
 */
package com.ralsavik.tcmmodule.provider.relax;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralsavik.tcmmodule.provider.base.BaseCursor;

public class RelaxIndexCursor extends BaseCursor {

    /**
     * Takes the cursor returned by a content resolver query; RelaxIndexQuery.query creates this
     * wrapper only when that cursor is non-null.
     */
    public RelaxIndexCursor(Cursor cursor) {
        super(cursor);
    }

    public long getId() {
        // _id is the only column read as a Long; the other numeric columns go through readInteger.
        Long res = readLong("_id");
        // Checked explicitly so a null gives a message naming the column instead of the bare
        // NullPointerException that auto-unboxing null on return would throw; every required
        // getter repeats this pattern.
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


    @NonNull
    public String getEndDate() {
        String res = readString("enddate");
        if (res == null) {
            throw new NullPointerException("The value of 'enddate' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }


    @Nullable
    public Integer getTimeOffset() {
        // Returns null rather than throwing when the row has no offset, so callers must handle the
        // null before unboxing.
        return readInteger("timeoffset");
    }


    public int getStartTime() {
        Integer res = readInteger("starttime");
        if (res == null) {
            throw new NullPointerException("The value of 'starttime' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }


    public int getEndTime() {
        Integer res = readInteger("endtime");
        if (res == null) {
            throw new NullPointerException("The value of 'endtime' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }


    public int getRate() {
        Integer res = readInteger("rate");
        if (res == null) {
            throw new NullPointerException("The value of 'rate' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }


    @NonNull
    public String getHr() {
        // hr is read and returned as text, while rate is read as an int.
        String res = readString("hr");
        if (res == null) {
            throw new NullPointerException("The value of 'hr' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }


    @NonNull
    public String getRelax() {
        String res = readString("relax");
        if (res == null) {
            throw new NullPointerException("The value of 'relax' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

}
