/*
 * Wraps a query result over the BandSleepState table with typed getters for the start time, end
 * time and states of the current row. Each getter reads through BaseCursor's cached column lookup
 * and throws NullPointerException when the stored value is NULL, so callers need no null checks.
 */
package com.ralsavik.tcmmodule.provider.sleepstate;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.ralsavik.tcmmodule.provider.base.BaseCursor;

/**
 *  Cursor wrapper for datatable "BandSleepState".
 */
public class BandSleepStateCursor extends BaseCursor {

    public BandSleepStateCursor(Cursor cursor) {
        super(cursor);
    }

    public int getStartTime() {
        Integer res = readInteger("starttime");
        if (null == res) {
            throw new NullPointerException("The value of 'starttime' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    public int getEndTime() {
        Integer res = readInteger("endtime");
        if (null == res) {
            throw new NullPointerException("The value of 'endtime' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    @NonNull
    public String getStates() {
        // Any string, including an empty one, is returned as it is; only a stored NULL throws.
        String res = readString("states");
        if (null == res) {
            throw new NullPointerException("The value of 'states' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }
}
