/*
 * Receives range reports and rectangle figures as plain integer callbacks.
 */
package com.ralsavik.at202.flash;

public interface RangeSink {
    void onRange(int count, int flags, int type);

    void onRect(int readable, int total, int partialTotal, int step);
}
