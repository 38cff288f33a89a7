/*
 * Data holder for a paired device's battery level, connection status, ID and type, with named
 * constants for the status and type values.
 */
package com.ralsavik.tcm.hwawei.models;

import android.support.annotation.Keep;

@Keep
public class HuaweiDevice {

    /**
     * Possible values of mConnectionStatus. DEVICE_UNKNOW is 0, which is also the default of an
     * unset int field.
     */
    public final static int DEVICE_DISCONNECTED = 3;
    public final static int DEVICE_CONNECTED = 2;
    public final static int DEVICE_CONNECTING = 1;
    public final static int DEVICE_UNKNOW = 0;

    /**
     * Known values for mDeviceType.
     */
    public final static int DEVICE_TYPE_METIS = 8;
    public final static int DEVICE_TYPE_NYX = 13;
    public final static int DEVICE_TYPE_ERIS   = 15;

    public int mBatteryLevel;
    public int mConnectionStatus;
    public String mDeviceID;
    public int mDeviceType;

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public int getConnectionStatus() {
        return mConnectionStatus;
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    /**
     * The device ID is labelled Mac in this log text.
     */
    public String toString(){

        String str = "Connection:" + mConnectionStatus + "\n";
        str += "Mac:" + mDeviceID + "\n";
        str += "Type:" + mDeviceType + "\n";
        str += "Battery:" + mBatteryLevel;

        return str;
    }
}
