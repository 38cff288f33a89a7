/*
 * Plain holder of three integer fields for report, sleep and ri unlock state.
 */
package com.ralsavik.tcmmodule.network.models;

public class UnlockFeatures {
    public int report_unlocked;
    public int sleep_unlocked;
    public int ri_unlocked;
}
