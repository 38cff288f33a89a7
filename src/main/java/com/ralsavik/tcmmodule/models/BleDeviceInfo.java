/*
 * Holds a device's id, name, mac and int timestamp as final fields, plus a mutable kitmode.
 */
package com.ralsavik.tcmmodule.models;

public class BleDeviceInfo {
    public final String id;
    public final String name;
    public final String mac;
    public final int timestamp;
    public static final int DEFAULT_KITMODE = 3;
    public int kitmode = DEFAULT_KITMODE;

    public BleDeviceInfo(int timestamp,int kitmode,String id, String name, String mac) {
        this.timestamp = timestamp;
        this.kitmode = kitmode;
        this.id = id;
        this.name = name;
        this.mac = mac;
    }

    /**
     * Leaves kitmode at DEFAULT_KITMODE, 3, because only the five-argument constructor sets it.
     */
    public BleDeviceInfo(int timestamp, String id, String name, String mac) {
        this.timestamp = timestamp;
        this.id = id;
        this.name = name;
        this.mac = mac;
    }
    @Override
    public String toString(){
        return "BleDeviceInfo = "+this.name+","+this.mac;
    }
}
