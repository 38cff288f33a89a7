/*
 * Immutable, serializable header of one recorded block, with a comma-separated text form that
 * RecordSession puts at the top of upload content. Equality looks only at version, startTime and
 * startTimeMilliSec, so headers that differ just in mode or dataLen compare equal.
 */
package com.ralsavik.at202.flash;

import java.io.Serializable;

public class RecordHeader implements Serializable {

    public static final int LENGTH = 12;

    public final int version;
    public final int mode;
    public final int startTime;
    public final long startTimeMilliSec;
    public final int dataLen;

    public RecordHeader(int version, int mode, int startTime, long startTimeMilliSec, int dataLen) {
        this.version = version;
        this.mode = mode;
        this.startTime = startTime;
        this.startTimeMilliSec = startTimeMilliSec;
        this.dataLen = dataLen;
    }

    /**
     * All-zero header, which RecordSession.getLastHeader returns for a session with no headers.
     */
    public RecordHeader() {
        this(0, 0, 0, 0, 0);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecordHeader that = (RecordHeader) o;

        if (this.version != that.version)
            return false;
        if (this.startTime != that.startTime)
            return false;
        if (this.startTimeMilliSec != that.startTimeMilliSec)
            return false;

        return true;
    }


    @Override
    public String toString() {
        return "Ver:" + version
                + ",mode:" + mode
                + ",startTime:" + startTime
                + ",milliSec:" + startTimeMilliSec
                + ",dataLen:" + dataLen;
    }

    /**
     * Shorter form that gives only the start time.
     */
    public String toShortString() {
        return "startTime:" + startTime;
    }

}
