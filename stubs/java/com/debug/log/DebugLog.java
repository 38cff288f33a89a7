// A plain stand-in for the debug logging library com.debug.log, which can't be had; only what the app calls.
package com.debug.log;

import android.util.Log;

/**
 * Writes debug and error messages to the Android log.
 */
public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
