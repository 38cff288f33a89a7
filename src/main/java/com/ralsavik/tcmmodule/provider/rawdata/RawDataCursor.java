package com.ralsavik.tcmmodule.provider.rawdata;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralsavik.tcmmodule.provider.base.BaseCursor;

/**
 * Typed reader over rawdata rows; each getter reads one named column of the current row.
 */
public class RawDataCursor extends BaseCursor {
    public RawDataCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Get the {@code _id} value.
     * Cannot be {@code null}.
     */
    public long getId() {
        // Non-null columns are read boxed and checked, so a NULL fails with the column named
        // rather than as an unboxing error.
        Long res = readLong("_id");
        if (res == null)
            throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code sync} value.
     * Cannot be {@code null}.
     */
    public boolean getSync() {
        // A NULL sync throws instead of defaulting to false.
        Boolean res = readBoolean("sync");
        if (res == null)
            throw new NullPointerException("The value of 'sync' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code device_id} value.
     * Cannot be {@code null}.
     */
    @NonNull
    public String getDeviceId() {
        String res = readString("device_id");
        if (res == null)
            throw new NullPointerException("The value of 'device_id' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code fw_ver} value.
     * Cannot be {@code null}.
     */
    public int getFwVer() {
        Integer res = readInteger("fw_ver");
        if (res == null)
            throw new NullPointerException("The value of 'fw_ver' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code type} value.
     * Cannot be {@code null}.
     */
    public int getType() {
        Integer res = readInteger("type");
        if (res == null)
            throw new NullPointerException("The value of 'type' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code mode} value.
     * Cannot be {@code null}.
     */
    public int getMode() {
        Integer res = readInteger("mode");
        if (res == null)
            throw new NullPointerException("The value of 'mode' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code starttime} value.
     * Cannot be {@code null}.
     */
    public int getStarttime() {
        Integer res = readInteger("starttime");
        if (res == null)
            throw new NullPointerException("The value of 'starttime' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code timestamp} value.
     * Cannot be {@code null}.
     */
    public int getTimestamp() {
        Integer res = readInteger("timestamp");
        if (res == null)
            throw new NullPointerException("The value of 'timestamp' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code millisec} value.
     * Can be {@code null}.
     */
    @Nullable
    public Integer getMillisec() {
        // millisec may be NULL, so it is returned boxed with no check; callers must handle null
        // before unboxing.
        return readInteger("millisec");
    }

    /**
     * Get the {@code length} value.
     * Cannot be {@code null}.
     */
    public int getLength() {
        // length is its own int column; nothing here compares it with the size of the raw array.
        Integer res = readInteger("length");
        if (res == null)
            throw new NullPointerException("The value of 'length' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code raw} value.
     * Cannot be {@code null}.
     */
    @NonNull
    public byte[] getRaw() {
        // A NULL blob throws, so this never returns null.
        byte[] res = readBlob("raw");
        if (res == null)
            throw new NullPointerException("The value of 'raw' in the database was null, which is not allowed according to the model definition");
        return res;
    }

    /**
     * Get the {@code metadata} value.
     * Can be {@code null}.
     */
    @Nullable
    public String getMetadata() {
        // metadata is optional and may come back null.
        return readString("metadata");
    }
}
