package com.ralsavik.tcmmodule.provider.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Base class for database row access.
 */
public abstract class BaseValues {
    protected final ContentValues values = new ContentValues();

    public abstract Uri getContentUri();

    /**
     * Returns the content values collected so far.
     *
     * @return The content values of this row.
     */
    public ContentValues getValues() {
        // Returns the live ContentValues, so changes made through it affect later insert calls.
        return values;
    }

    /**
     * Insert single row to the db.
     * @param contentResolver content resolver
     * @return Uri for the inserted row.
     */
    public Uri insert(ContentResolver contentResolver) {
        // Returns whatever URI the provider reports for the new row.
        return contentResolver.insert(getContentUri(), getValues());
    }
}
