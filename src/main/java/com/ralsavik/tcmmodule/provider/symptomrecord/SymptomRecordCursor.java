/*
 * Wraps a raw Cursor and reads symptom record columns by name through the inherited readInteger
 * and readString helpers. Getters for columns declared non-null throw NullPointerException with
 * the column name when the stored value is null. The nullable getters return the value as it is.
 */
package com.ralsavik.tcmmodule.provider.symptomrecord;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralsavik.tcmmodule.provider.base.BaseCursor;

/**
 * Symptom Record遊標。
 */
public class SymptomRecordCursor extends BaseCursor {
    public SymptomRecordCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * 時間戳
     * Cannot be {@code null}.
     */
    public int getTimestamp() {
        // Read as Integer first so that a null can be reported with the column name. Returning it
        // as int unboxes, and unboxing a null would otherwise throw a bare NullPointerException.
        Integer res = readInteger(SymptomRecordColumns.TIMESTAMP);
        if (res == null)
            throw new NullPointerException("The value of '" + SymptomRecordColumns.TIMESTAMP + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * 測量日期
     * Cannot be {@code null}.
     */
    @NonNull
    public String getDate() {
        String res = readString(SymptomRecordColumns.DATE);
        if (res == null)
            throw new NullPointerException("The value of '" + SymptomRecordColumns.DATE + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * 本日第幾次量測
     * Can be {@code null}.
     */
    @Nullable
    public Integer getTimeIndex() {
        // Returns null when the row has no index, so callers must check before unboxing.
        return readInteger(SymptomRecordColumns.TIME_INDEX);
    }

    /**
     * 自動計算的症狀
     * Cannot be {@code null}.
     */
    @NonNull
    public String getSymptoms() {
        String res = readString(SymptomRecordColumns.SYMPTOMS);
        if (res == null)
            throw new NullPointerException("The value of '" + SymptomRecordColumns.SYMPTOMS + "' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * 手動修改的症狀
     * Can be {@code null}.
     */
    @Nullable
    public String getManualSymptoms() {
        return readString(SymptomRecordColumns.MANUAL_SYMPTOMS);
    }
}
