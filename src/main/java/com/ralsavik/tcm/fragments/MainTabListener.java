/*
 * Callbacks a MainActivity tab receives: shown, hidden, update found and refresh.
 */
package com.ralsavik.tcm.fragments;

import com.ralsavik.tcm.MainActivity;

public interface MainTabListener {
    void onShown(MainActivity mainActivity);
    void onHidden(MainActivity mainActivity);
    void onUpdateFound(int func);
    void onRefresh();
}
