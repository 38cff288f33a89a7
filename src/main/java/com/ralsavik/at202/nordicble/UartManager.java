/*
 * A UartDeviceManager that hands its base the data looper of a dedicated thread.
 */
package com.ralsavik.at202.nordicble;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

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

    /**
     * A thread of its own, as the binder thread of the Nordic library's callbacks: FlashReader
     * waits on the caller's thread for the header the device's notifications bring.
     */
    @Override
    protected Looper getDataLooper() {
        // Each call starts a fresh HandlerThread. getLooper waits until the started thread has
        // created its Looper, which is why start must come first.
        HandlerThread thread = new HandlerThread("UartManager");
        thread.start();
        return thread.getLooper();
    }
}
