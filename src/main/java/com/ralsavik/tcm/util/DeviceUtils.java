/*
 * Reads the stored kit mode and pairing state from SharePreference and combines them with
 * HuaweiAppLauncher's app check to answer device questions. isDevicePaired needs any one device of
 * the kit to be ready, while isDeviceConfigured needs every device in it.
 */
package com.ralsavik.tcm.util;

import android.content.Context;

import com.ralsavik.tcm.hwawei.HuaweiAppLauncher;
import com.ralsavik.tcmmodule.models.SharePreference;

/**
 * Answers what the chosen kit holds and how far its devices are set up. Kit modes: 1 the ECG
 * patch only, 2 the Huawei band only, 3 both; -1 or 0 means no kit has been chosen.
 */
public class DeviceUtils {

    /**
     * True when the kit includes the ECG patch (mode 1 or 3).
     */
    public static boolean hasEcgKit(Context context) {
        int kitMode = SharePreference.getKitMode(context);
        return kitMode == 1 || kitMode == 3;
    }

    /**
     * True when the kit includes the Huawei band (mode 2 or 3).
     */
    public static boolean isSupported(Context context) {
        int kitMode = SharePreference.getKitMode(context);
        return kitMode == 2 || kitMode == 3;
    }

    /**
     * True for kit mode 3, the ECG patch together with the Huawei band.
     */
    public static boolean is300(Context context) {
        return SharePreference.getKitMode(context) == 3;
    }

    /**
     * True when the kit includes the Huawei band and both Huawei apps it needs are installed.
     */
    public static boolean isDeviceReady(Context context) {
        return isSupported(context) && HuaweiAppLauncher.isHuaweiKitReady(context);
    }

    /**
     * True when at least one device of the kit is set up: the ECG patch once a MAC address is
     * stored, the Huawei band once its apps are installed.
     */
    public static boolean isDevicePaired(Context context) {
        return isEcgPaired(context) || isDeviceReady(context);
    }

    /**
     * True when a kit has been chosen and every device in it is set up, as the device settings
     * screen counts it.
     */
    public static boolean isDeviceConfigured(Context context) {
        boolean hasEcg = hasEcgKit(context);
        boolean hasBand = isSupported(context);
        if (!hasEcg && !hasBand) {
            return false;
        }
        // Each device counts only if it is in the kit. For example, mode 3 with a stored MAC but
        // the Huawei apps missing gives false, while mode 1 with a stored MAC gives true.
        return (!hasEcg || isEcgPaired(context)) && (!hasBand || HuaweiAppLauncher.isHuaweiKitReady(context));
    }

    private static boolean isEcgPaired(Context context) {
        // An empty stored MAC address means the patch has not been paired.
        return hasEcgKit(context) && !SharePreference.getMac(context).isEmpty();
    }
}
