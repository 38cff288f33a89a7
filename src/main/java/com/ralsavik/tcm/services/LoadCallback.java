/*
 * Background-load notifications: a no-op start hook, then error or success handlers.
 */
package com.ralsavik.tcm.services;

public abstract class LoadCallback {
    public void onStart(Object extra) {

    }

    abstract public void onError(Exception e);

    abstract public void onSuccess(Object o);

}
