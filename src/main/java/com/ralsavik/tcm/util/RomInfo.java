/*
 * Returns a label for the vendor ROM by probing a fixed sequence of checks. It first tries vendor
 * system properties, read reflectively through getSystemProperty, then the build display string,
 * and finally falls back to the manufacturer name. The first check that matches wins, so a device
 * that sets two of the properties gets the label of the earlier check.
 */
package com.ralsavik.tcm.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Names the vendor ROM the app runs on, from the system properties each vendor sets.
 */
public class RomInfo {

    public static String getRomName() {
        if (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))) {
            return "MIUI";
        }
        if (!TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"))) {
            return "EMUI";
        }
        if (!TextUtils.isEmpty(getSystemProperty("ro.build.version.opporom"))) {
            return "ColorOS";
        }
        if (!TextUtils.isEmpty(getSystemProperty("ro.vivo.os.version"))) {
            return "FuntouchOS";
        }
        if (!TextUtils.isEmpty(getSystemProperty("ro.smartisan.version"))) {
            return "SmartisanOS";
        }
        // The display string is upper-cased before matching, so any letter case of the marker
        // counts; this check needs no property lookup.
        if (Build.DISPLAY != null && Build.DISPLAY.toUpperCase().contains("FLYME")) {
            return "Flyme";
        }
        // Reached only when no vendor marker matched; "Android" is returned only if the
        // manufacturer field is null.
        return Build.MANUFACTURER == null ? "Android" : Build.MANUFACTURER;
    }

    /**
     * Reads a system property through the hidden android.os.SystemProperties; empty when it is
     * not set or cannot be read.
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            // A null from the call is turned into "" so getRomName's isEmpty check sees a single
            // form of absence.
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }
}
