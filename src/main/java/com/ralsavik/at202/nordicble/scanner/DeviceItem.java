/*
 * Holds one scanned BLE device with its advertised name, signal strength and a no-signal flag,
 * built from a scan result.
 */
package com.ralsavik.at202.nordicble.scanner;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class DeviceItem
{
    public final BluetoothDevice device;
    public String name;
    public int rssi;
    public boolean hasNoSignal;

    public DeviceItem(final ScanResult result)
    {
        this.device = result.getDevice();
        this.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        this.rssi = result.getRssi();
        this.hasNoSignal = false;
    }

    public boolean isSameDevice(final ScanResult newResult)
    {
        // Matching by address lets the adapter refresh an existing entry instead of adding the
        // same device twice.
        return this.device.getAddress().equals(newResult.getDevice().getAddress());
    }
}
