/*
 * Checks whether the two Huawei apps are installed and opens either one, or its store page when it
 * is missing. openApp asks the package manager for a launch intent. When there is none, it uses
 * getStoreIntent, which tries a market: URI first and falls back to the web store page when
 * nothing on the device resolves that URI. The store-link methods skip the launch check and start
 * the store intent for a result, so the calling Activity gets the request code back in
 * onActivityResult.
 */
package com.ralsavik.tcm.hwawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens the two Huawei apps the band needs, Huawei Wear (com.huawei.bone) and Huawei Health
 * (com.huawei.health), or their store pages when they are not installed.
 */
public class HuaweiAppLauncher {

    public static final String BONE_PACKAGE = "com.huawei.bone";
    public static final String HEALTH_PACKAGE = "com.huawei.health";

    /**
     * True when both apps are installed, i.e. the package manager has a launch intent for each.
     */
    public static boolean isHuaweiKitReady(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Both lookups must succeed. A null launch intent means the package is absent or has no
        // launcher activity.
        return packageManager.getLaunchIntentForPackage(BONE_PACKAGE) != null
                && packageManager.getLaunchIntentForPackage(HEALTH_PACKAGE) != null;
    }

    public static void openBoneApp(Context context) {
        openApp(context, BONE_PACKAGE);
    }

    public static void openHealthApp(Context context) {
        openApp(context, HEALTH_PACKAGE);
    }

    /**
     * startActivityForResult needs an Activity, unlike openApp, which accepts any Context.
     */
    public static void openBoneStoreLink(Activity activity, int requestCode) {
        activity.startActivityForResult(getStoreIntent(activity, BONE_PACKAGE), requestCode);
    }

    public static void openHealthStoreLink(Activity activity, int requestCode) {
        activity.startActivityForResult(getStoreIntent(activity, HEALTH_PACKAGE), requestCode);
    }

    /**
     * Starts the app's launch intent, or its store page when it is not installed.
     */
    private static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = getStoreIntent(context, packageName);
        }
        // Starting an activity from a context that is not an Activity, such as a service or the
        // application, needs FLAG_ACTIVITY_NEW_TASK. An Activity context starts it in its own
        // task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The app store's page for the package, or the same page on the web when no store app is there.
     */
    private static Intent getStoreIntent(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // resolveActivity returns null when no installed app handles market: URIs, so the https
        // page is used instead and opens in a browser.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        return intent;
    }
}
