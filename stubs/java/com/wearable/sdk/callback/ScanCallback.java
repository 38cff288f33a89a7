// A plain stand-in for the Huawei wear SDK, which can't be had: the device scan callback.
package com.wearable.sdk.callback;

/** A device-status request's callback. */
public interface ScanCallback extends com.a.a.a.b_2 {

    /** Gets the status (0 = found) and the device as JSON. */
    interface ScanListener extends ScanCallback {
        void onScanResult(int status, String device);
    }
}
