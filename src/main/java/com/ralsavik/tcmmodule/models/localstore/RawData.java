/*
 * Holds one record of device data: fixed header ints, a byte payload, a sync flag and a metadata
 * string. New records start unsynced, while records rebuilt from a cursor restore their stored
 * sync state and metadata.
 */
package com.ralsavik.tcmmodule.models.localstore;

import com.ralsavik.tcmmodule.provider.rawdata.RawDataCursor;

public class RawData {
    private boolean sync;

    public final String device_id;
    public final int fw_ver;
    public final int type;
    public final int mode;
    public final int starttime;
    public final int timestamp;
    public final int millisec;
    public final int length;
    public final byte[] raw;
    /**
     * getMetadata turns a null value set here back into an empty string.
     */
    private String metadata = "";

    /**
     * length is stored as given and is not checked against raw.length.
     */
    public RawData(String device_id, int fw_ver, int type, int mode, int starttime, int timestamp, int millisec, int length, byte[] raw) {
        sync = false;

        this.device_id = device_id;
        this.fw_ver = fw_ver;
        this.type = type;
        this.mode = mode;
        this.starttime = starttime;
        this.timestamp = timestamp;
        this.millisec = millisec;
        this.length = length;
        this.raw = raw;
    }

    public RawData(RawDataCursor cursor) {
        sync = cursor.getSync();
        device_id = cursor.getDeviceId();
        fw_ver = cursor.getFwVer();
        type = cursor.getType();
        mode = cursor.getMode();
        starttime = cursor.getStarttime();
        timestamp = cursor.getTimestamp();
        millisec = cursor.getMillisec();
        length = cursor.getLength();
        raw = cursor.getRaw();
        setMetadata(cursor.getMetadata());
    }

    public boolean isSync() {
        return sync;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getMetadata() {
        if (metadata != null) {
            return metadata;
        } else {
            return "";
        }
    }

    /**
     * Builds a short two-line summary. Device "d1", type 2, starttime 100, timestamp 160 and
     * length 64 give "d1,type:2\n,100,160,len:64".
     */
    public String getKeyInfo() {
        return "" + device_id + ",type:" + type + "\n,"
                + starttime + ","+ timestamp + ",len:" + length;
    }

    @Override
    public String toString() {
        return "sync:" + sync
                + ",device_id" + device_id + ",fw_ver" + fw_ver
                + ",type" + type + ",mode" + mode + ",starttime" + starttime
                + ",timestamp" + timestamp + ",millisec" + millisec + ",length" + length;
    }
}
