package com.ralsavik.at202.nordicble;

import android.bluetooth.BluetoothDevice;

/**
 * The callbacks of a {@link DeviceManager}: the link events plus the data moving over it.
 */
public interface DeviceManagerCallbacks extends BleManagerCallbacks {

    /** A notification arrived on the device's transmit characteristic. */
    void onDataReceived(BluetoothDevice device, byte[] data);

    /** A write to the device's receive characteristic completed. */
    void onDataSent(BluetoothDevice device, byte[] data);
}
