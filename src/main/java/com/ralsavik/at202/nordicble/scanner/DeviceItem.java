package com.ralsavik.at202.nordicble.scanner;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * One list entry. Name and rssi change as later scan results arrive; the device does not.
 */
public class DeviceItem
{
    public final BluetoothDevice device;
    public String name;
    public int rssi;
    public boolean hasNoSignal;

    public DeviceItem(final ScanResult result)
    {
        this.device = result.a();
        this.name = result.b() != null ? result.b().b() : null;
        this.rssi = result.c();
        this.hasNoSignal = false;
    }

    public boolean isSameDevice(final ScanResult newResult)
    {
        // Two results are the same device when their addresses match.
        return this.device.getAddress().equals(newResult.a().getAddress());
    }
}
