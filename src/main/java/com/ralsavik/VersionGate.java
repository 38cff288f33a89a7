/*
 * Reports whether the app runs as a release build by testing the debuggable flag of its
 * application info.
 */
package com.ralsavik;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Tells a release build from a test build: a release build is not debuggable.
 */
public class VersionGate {

    public static boolean isReleaseBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
