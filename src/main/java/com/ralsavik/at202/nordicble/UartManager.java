package com.ralsavik.at202.nordicble;

import android.content.Context;

/**
 * The Nordic UART manager as the engineering and monitor services create it; the same link as
 * {@link UartDeviceManager}.
 */
public class UartManager extends UartDeviceManager {

    /**
     * @param highPriority whether to ask for the high connection priority once the device is ready
     */
    public UartManager(Context context, boolean highPriority) {
        super(context, highPriority);
    }
}
