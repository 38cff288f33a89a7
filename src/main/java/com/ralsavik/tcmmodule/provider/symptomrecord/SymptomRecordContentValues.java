/*
 * Collects column values for a symptom record in the inherited values map through chainable
 * setters, then sends them with update to the symptom record URI, optionally narrowed by a
 * SymptomRecordSelection. The setters for date and symptoms reject null at once with
 * IllegalArgumentException, while the nullable setters pass null straight through. Each setter
 * returns this, so calls chain before the final update.
 */
package com.ralsavik.tcmmodule.provider.symptomrecord;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralsavik.tcmmodule.provider.base.BaseValues;

/**
 * Symptom Record內容數據，用來存取整個傳入的Symptom Record 資料，請使用全部資料來呼叫Update 參數
 */
public class SymptomRecordContentValues extends BaseValues {
    @Override
    public Uri getContentUri() {
        return SymptomRecordColumns.CONTENT_URI;
    }

    /**
     * 更改資料操作
     */
    public int update(ContentResolver contentResolver, @Nullable SymptomRecordSelection where) {
        // Returns the row count from ContentResolver.update. A null where sends null for both the
        // selection and its arguments, so no filter is passed on.
        return contentResolver.update(
                getContentUri(),
                getValues(),
                where == null ? null : where.getSelection(),
                where == null ? null : where.getSelectionArgs()
        );
    }

    /**
     * 時間戳
     */
    public SymptomRecordContentValues setTimestamp(int value) {
        values.put(SymptomRecordColumns.TIMESTAMP, value);
        return this;
    }

    /**
     * 測量日期
     */
    public SymptomRecordContentValues setDate(@NonNull String value) {
        // Checked here despite @NonNull, because the annotation does not stop a null at run time.
        // Failing early keeps null out of a column declared non-null.
        if (value == null) throw new IllegalArgumentException("date must not be null");
        values.put(SymptomRecordColumns.DATE, value);
        return this;
    }

    /**
     * 本日第幾次量測
     */
    public SymptomRecordContentValues setTimeIndex(@Nullable Integer value) {
        values.put(SymptomRecordColumns.TIME_INDEX, value);
        return this;
    }

    public SymptomRecordContentValues setModified(@Nullable Boolean value) {
        values.put(SymptomRecordColumns.MODIFIED, value);
        return this;
    }

    /**
     * 自動計算的症狀
     */
    public SymptomRecordContentValues setSymptoms(@NonNull String value) {
        if (value == null) throw new IllegalArgumentException("symptoms must not be null");
        values.put(SymptomRecordColumns.SYMPTOMS, value);
        return this;
    }

    /**
     * 手動修改的症狀
     */
    public SymptomRecordContentValues setManualSymptoms(@Nullable String value) {
        values.put(SymptomRecordColumns.MANUAL_SYMPTOMS, value);
        return this;
    }

    /**
     * putNull writes an explicit null entry, so an update clears manual_symptoms rather than
     * leaving the column out.
     */
    public SymptomRecordContentValues clearManualSymptoms() {
        values.putNull(SymptomRecordColumns.MANUAL_SYMPTOMS);
        return this;
    }
}
