/*
 * Splits a byte array of fixed 9-byte records into SleepState objects in input order.
 * parseSleepState reuses one 4-byte buffer to read each record's start and end as big-endian ints
 * through ByteUtils, and takes the ninth byte as the state code. The result is never null; null
 * input gives an empty list. SleepState is Comparable by time, so callers can sort the list with
 * Collections.sort.
 */
package com.ralsavik.tcm.hwawei;

import com.ralsavik.at202.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the sleep status part (mStatusContent) of the wear service's sleep sample data. The bytes
 * are a run of 9-byte records, each a sleep state over a span: start time and end time (epoch
 * seconds, big-endian ints, as in SleepRrRaw) and the state code. A tail shorter than a record,
 * and records that end before they start, are skipped.
 */
public class HwSleepRrParser {

    /**
     * Layout: 4 bytes start, 4 bytes end, 1 byte state.
     */
    public static final int RECORD_LENGTH = 9;

    public List<SleepState> parseSleepState(byte[] statusData) {
        List<SleepState> states = new ArrayList<SleepState>();
        if (statusData == null) {
            return states;
        }
        byte[] field = new byte[4];
        // The bound stops before a partial record. For example, 20 bytes give records at offsets 0
        // and 9, and the last 2 bytes are ignored.
        for (int offset = 0; offset + RECORD_LENGTH <= statusData.length; offset += RECORD_LENGTH) {
            System.arraycopy(statusData, offset, field, 0, 4);
            int start = ByteUtils.bytesToInt(field, true);
            System.arraycopy(statusData, offset + 4, field, 0, 4);
            int end = ByteUtils.bytesToInt(field, true);
            // A record whose start and end are equal is kept as a zero-length state.
            if (end >= start) {
                // The & 0xFF mask reads the byte as unsigned, so codes run 0 to 255 instead of
                // turning negative above 127.
                states.add(new SleepState(start, end, statusData[offset + 8] & 0xFF));
            }
        }
        return states;
    }

    /**
     * One state over [timeStart, timeEnd] (epoch seconds). Ordered by start, then end; equal when
     * all three values are.
     */
    public static class SleepState implements Comparable<SleepState> {
        public int timeStart;
        public int timeEnd;
        public int state;

        public SleepState(int timeStart, int timeEnd, int state) {
            this.timeStart = timeStart;
            this.timeEnd = timeEnd;
            this.state = state;
        }

        /**
         * compareTo ignores state while equals uses it. Two states over the same span with
         * different codes therefore compare as 0 yet are not equal, and a sorted set or map would
         * keep only one of them.
         */
        @Override
        public int compareTo(SleepState another) {
            if (timeStart != another.timeStart) {
                // Comparing instead of subtracting means values far apart cannot overflow int.
                return timeStart < another.timeStart ? -1 : 1;
            }
            if (timeEnd != another.timeEnd) {
                return timeEnd < another.timeEnd ? -1 : 1;
            }
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SleepState)) {
                return false;
            }
            SleepState other = (SleepState) o;
            return timeStart == other.timeStart && timeEnd == other.timeEnd && state == other.state;
        }

        @Override
        public int hashCode() {
            // Overflow in this product simply wraps, and equal states still give equal hashes.
            return (timeStart * 31 + timeEnd) * 31 + state;
        }

        @Override
        public String toString() {
            return "SleepState " + timeStart + "-" + timeEnd + ":" + state;
        }
    }
}
