/*
 * Builds a filter for symptom record rows through chainable where and orderBy calls inherited from
 * BaseSelection, then runs it with query. query passes buildUri, the accumulated selection, its
 * arguments and the sort order to ContentResolver in one call and wraps the result in a
 * SymptomRecordCursor.
 */
package com.ralsavik.tcmmodule.provider.symptomrecord;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import com.ralsavik.tcmmodule.provider.base.BaseSelection;

/**
 * Symptom Record選擇。由{@code whereX} 添加連接其他需要查詢的內容
 */
public class SymptomRecordSelection extends BaseSelection<SymptomRecordSelection> {
    public SymptomRecordSelection() {
        super();
    }

    @Override
    protected Uri getContentUri() {
        return SymptomRecordColumns.CONTENT_URI;
    }

    public SymptomRecordCursor query(ContentResolver contentResolver, String[] projection) {
        // ContentResolver.query may return null, so this method can return null too and callers
        // must check it.
        Cursor cursor = contentResolver.query(buildUri(), projection, getSelection(), getSelectionArgs(), getSortOrder());
        if (cursor == null) return null;

        return new SymptomRecordCursor(cursor);
    }

    /**
     * 時間戳
     */
    public SymptomRecordSelection whereTimestamp(int... value) {
        // The varargs arrive as an int array: for example, whereTimestamp(3, 5) gives {3, 5},
        // which goes through toObjectArray before whereIn.
        whereIn(SymptomRecordColumns.TIMESTAMP, toObjectArray(value));
        return this;
    }

    /**
     * 時間戳
     */
    public SymptomRecordSelection whereTimestampGt(int value) {
        whereGreaterThan(SymptomRecordColumns.TIMESTAMP, value);
        return this;
    }

    /**
     * 測量日期
     */
    public SymptomRecordSelection whereDate(String... value) {
        whereIn(SymptomRecordColumns.DATE, value);
        return this;
    }

    /**
     * 本日第幾次量測
     */
    public SymptomRecordSelection whereTimeIndex(Integer... value) {
        whereIn(SymptomRecordColumns.TIME_INDEX, value);
        return this;
    }

    /**
     * 本日第幾次量測
     */
    public SymptomRecordSelection orderByTimeIndexAscending() {
        // Passes false as the descending flag, which gives ascending time index order.
        orderBy(SymptomRecordColumns.TIME_INDEX, false);
        return this;
    }

    public SymptomRecordSelection whereModified(Boolean value) {
        whereIn(SymptomRecordColumns.MODIFIED, wrap(value));
        return this;
    }

}
