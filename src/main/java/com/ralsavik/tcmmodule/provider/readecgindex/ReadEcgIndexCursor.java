package com.ralsavik.tcmmodule.provider.readecgindex;

import android.database.Cursor;
import com.ralsavik.tcmmodule.provider.base.BaseCursor;

/**
 * Typed reader over read_ecg_index rows. timestamp is in the projection but has no getter here;
 * only _id and page do.
 */
public class ReadEcgIndexCursor extends BaseCursor {
    public ReadEcgIndexCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Get the {@code _id} value.
     * Cannot be {@code null}.
     */
    public long getId() {
        Long res = readLong("_id");
        if (res == null)
            throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code page} value.
     * Cannot be {@code null}.
     */
    public int getPage() {
        // A NULL page throws with the column named rather than failing on unboxing.
        Integer res = readInteger("page");
        if (res == null)
            throw new NullPointerException("The value of 'page' in the database was null, which is not allowed according to the model definition");
        return res;
    }
}
