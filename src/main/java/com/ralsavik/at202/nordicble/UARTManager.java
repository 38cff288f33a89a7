/*
 * Builds a DeviceManager over UartDeviceManager's service and characteristic UUIDs, typed for
 * UARTManagerCallbacks.
 */
package com.ralsavik.at202.nordicble;

import android.content.Context;

/**
 * The Nordic UART link (see {@link UartDeviceManager}) for services that take
 * {@link UARTManagerCallbacks}.
 */
public class UARTManager extends DeviceManager<UARTManagerCallbacks> {

    /**
     * @param highPriority whether to ask for the high connection priority once the device is ready
     */
    public UARTManager(Context context, boolean highPriority) {
        // Shares the constants with UartDeviceManager, so both managers look up the same service.
        super(context, UartDeviceManager.SERVICE_UUID, UartDeviceManager.RX_UUID, UartDeviceManager.TX_UUID,
                highPriority);
    }
}
