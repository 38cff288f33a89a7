/*
 * Reply wrapping a BleDeviceInfo decoded from the deviceinfo field; toString appends it by
 * concatenation, which prints "null" when the object is absent.
 */
package com.ralsavik.tcmmodule.network.models;

import com.ralsavik.tcmmodule.models.BleDeviceInfo;

public class RespDeviceInfo extends ResponseBasic {

    public final BleDeviceInfo deviceinfo;

    public RespDeviceInfo(int respCode1, String msg, BleDeviceInfo deviceinfo) {
        super(respCode1, msg);
        this.deviceinfo = deviceinfo;
    }
    @Override
    public String toString(){
        String ret = super.toString();
        ret += ",deviceinfo:"+deviceinfo;
        return ret;
    }

}
