/*
 * Puts logging behind one static enabled flag, false by default, so every method drops its message
 * until a caller sets it; most calls go to the Logger library, the tagged and default variants use
 * android.util.Log at info level, and the log and logDetail overloads only forward.
 */
package com.ralsavik.at202.util;

import android.util.Log;

import com.orhanobut.logger.Logger;

public class DebugLog {
	public static boolean enabled;

	public static void logVerbose(String message) {
		if (enabled) {
			Logger.v(message);
		}
	}

	public static void logDebug(String message) {
		if (enabled) {
			Logger.d(message);
		}
	}

	public static void logWarning(String message) {
		if (enabled) {
			Logger.w(message, new Object[0]);
		}
	}

	public static void logWithTag(String tag, String message) {
		if (enabled) {
			Log.i(tag, message);
		}
	}

	public static void logError(String message) {
		if (enabled) {
			Logger.e(message);
		}
	}

	public static void logObject(String message) {
		if (enabled) {
			Logger.d((Object) message);
		}
	}

	public static void logDefault(String message) {
		if (enabled) {
			Log.i("def", message);
		}
	}

	public static void log(String message) {
		logDefault(message);
	}

	public static void log(String tag, String message) {
		logWithTag(tag, message);
	}

	public static void logDetail(String message) {
		logVerbose(message);
	}
}
