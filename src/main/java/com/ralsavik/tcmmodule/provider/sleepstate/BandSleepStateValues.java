/*
 * Builds the content values for one BandSleepState row with chained setters. Each setter writes
 * into the ContentValues shared from BaseValues and returns this, ready for insert. Only date and
 * states reject null; the time offset accepts it.
 */
package com.ralsavik.tcmmodule.provider.sleepstate;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralsavik.tcmmodule.provider.base.BaseValues;

/**
 *  Value access columns for datatable "BandSleepState".
 */
public class BandSleepStateValues extends BaseValues {

    @Override
    public Uri getContentUri() {
        return BandSleepStateColumns.CONTENT_URI;
    }

    public BandSleepStateValues setTimestamp(int value) {
        values.put("timestamp", value);
        return this;
    }

    public BandSleepStateValues setDate(@NonNull String value) {
        // This is checked at runtime because @NonNull is only an annotation.
        if(null == value){
            throw new IllegalArgumentException("date must not be null");
        }
        values.put("date", value);
        return this;
    }

    /**
     * A null value is stored as an explicit NULL entry in the ContentValues, so the row is given
     * NULL for timeoffset instead of the key being left out.
     */
    public BandSleepStateValues setTimeOffset(@Nullable Integer value) {
        values.put("timeoffset", value);
        return this;
    }

    public BandSleepStateValues setStartTime(int value) {
        values.put("starttime", value);
        return this;
    }

    public BandSleepStateValues setEndTime(int value) {
        values.put("endtime", value);
        return this;
    }

    public BandSleepStateValues setStates(@NonNull String value) {
        if(null == value){
            throw new IllegalArgumentException("states must not be null");
        }
        values.put("states", value);
        return this;
    }
}
