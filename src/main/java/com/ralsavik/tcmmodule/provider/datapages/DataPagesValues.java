/*
 * Collects column values for one DataPages row through chained setters. Each setter puts its value
 * into the ContentValues shared from BaseValues and returns this, and insert sends them to the
 * DataPages URI. Setting the same column twice keeps only the last value.
 */
package com.ralsavik.tcmmodule.provider.datapages;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.ralsavik.tcmmodule.provider.base.BaseValues;

/**
 *  Value access columns for datatable "DataPages".
 */
public class DataPagesValues extends BaseValues {

    @Override
    public Uri getContentUri() {
        return DataPagesColumns.CONTENT_URI;
    }

    public DataPagesValues setPageIndex(int value) {
        values.put("pageindex", value);
        return this;
    }

    public DataPagesValues setVer(int value) {
        values.put("ver", value);
        return this;
    }

    public DataPagesValues setMode(int value) {
        values.put("mode", value);
        return this;
    }

    public DataPagesValues setStartTime(int value) {
        values.put("starttime", value);
        return this;
    }

    public DataPagesValues setMillisec(int value) {
        values.put("millisec", value);
        return this;
    }

    public DataPagesValues setDataLen(int value) {
        values.put("datalen", value);
        return this;
    }

    public DataPagesValues setRaw(@NonNull byte[] value) {
        // This is checked at runtime because @NonNull is only an annotation and does not stop a
        // null from being passed in.
        if(null == value){
            throw new IllegalArgumentException("raw must not be null");
        }
        values.put("raw", value);
        return this;
    }

}
