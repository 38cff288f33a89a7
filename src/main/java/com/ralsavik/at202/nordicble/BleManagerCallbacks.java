package com.ralsavik.at202.nordicble;

import android.bluetooth.BluetoothDevice;

/**
 * What a {@link BleManager} reports about its link: each step of connecting and disconnecting,
 * the service check and errors. Called on the main thread.
 */
public interface BleManagerCallbacks {

    /** connectGatt was called and the link is being set up. */
    void onDeviceConnecting(BluetoothDevice device);

    /** The link is up; service discovery starts next. */
    void onDeviceConnected(BluetoothDevice device);

    /** A disconnect was requested and is under way. */
    void onDeviceDisconnecting(BluetoothDevice device);

    /** The link is down after a disconnect request, or a connection attempt failed. */
    void onDeviceDisconnected(BluetoothDevice device);

    /** The link dropped without being asked to. */
    void onLinkLoss(BluetoothDevice device);

    /** The required service was found. The managers here have no optional services. */
    void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound);

    /** Notifications are on; the device takes commands from now on. */
    void onDeviceReady(BluetoothDevice device);

    /** The device lacks the required service; the manager disconnects. */
    void onDeviceNotSupported(BluetoothDevice device);

    /** A GATT step failed; errorCode is the GATT status. */
    void onError(BluetoothDevice device, String message, int errorCode);
}
