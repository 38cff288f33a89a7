/*
 * Immutable holder for one decoded event-list entry. toString gives a one-line form such as
 * type:128,start:100,end:200.
 */
package com.ralsavik.at202.flash;

/**
 * One 8-byte entry of a flash event list: its type (0x80 = button event), start and end times.
 */
public class RecordHeaderInfo {
    public final int type;
    public final int startTime;
    public final int endTime;

    public RecordHeaderInfo(int type, int startTime, int endTime) {
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "type:" + type + ",start:" + startTime + ",end:" + endTime;
    }
}
