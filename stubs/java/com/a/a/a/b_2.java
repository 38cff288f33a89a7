// A plain stand-in for the Huawei wear SDK, which can't be had: the callback that command results go to.
package com.a.a.a;

/**
 * What the wear service answers device-status and heart-rate requests to. The SDK's callbacks
 * (com.wear.service.aidl.CommandCallback, com.wearable.sdk.callback.ScanCallback) are of this type.
 */
public interface b_2 {
}
