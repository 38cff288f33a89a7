/*
 * Fixes the service, RX and TX UUIDs of a DeviceManager, which then does all queuing and
 * notification handling.
 */
package com.ralsavik.at202.nordicble;

import android.content.Context;

import java.util.UUID;

/**
 * Manager for the band's Nordic UART service: commands are written to RX, data arrives as TX
 * notifications.
 */
public class UartDeviceManager extends DeviceManager<DeviceManagerCallbacks> {
    /**
     * Public so that UARTManager passes the same three UUIDs to DeviceManager.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    /** Written by the app. */
    public static final UUID RX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    /** Notified by the device. */
    public static final UUID TX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    /**
     * @param highPriority whether to ask for the high connection priority once the device is ready
     */
    public UartDeviceManager(Context context, boolean highPriority) {
        // Callbacks are typed as plain DeviceManagerCallbacks.
        super(context, SERVICE_UUID, RX_UUID, TX_UUID, highPriority);
    }
}
