/*
 * Upload copy of a RawData record in which the raw bytes become a Base64 string so they can travel
 * as a JSON value. All other fields are copied as they are, and metadata comes from getMetadata().
 */
package com.ralsavik.tcmmodule.network.models;

import android.util.Base64;

import com.ralsavik.tcmmodule.models.localstore.RawData;

//raw data in base64 format
public class RawDataBase64 {
    public final String device_id;
    public final int fw_ver;
    public final int type;
    public final int mode;
    public final int starttime;
    public final int timestamp;
    public final int millisec;
    public final int length;
    public final String raw;
    public final String metadata;
    public RawDataBase64(RawData d){
        device_id = d.device_id;
        fw_ver = d.fw_ver;
        type = d.type;
        mode = d.mode;
        starttime = d.starttime;
        timestamp = d.timestamp;
        millisec = d.millisec;
        length = d.length;
        // NO_WRAP leaves out line breaks, so the encoded data stays one unbroken string.
        raw = Base64.encodeToString(d.raw,Base64.NO_WRAP);
        metadata = d.getMetadata();

    }

}
