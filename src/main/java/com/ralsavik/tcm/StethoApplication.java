/*
 * Application subclass built on MultiDexApplication that initializes the analytics tracker when
 * the application is created.
 */
package com.ralsavik.tcm;

import android.support.multidex.MultiDexApplication;

import com.ralsavik.analytics.AnalyticsTracker;

public class StethoApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        AnalyticsTracker.init(this);
    }
}
