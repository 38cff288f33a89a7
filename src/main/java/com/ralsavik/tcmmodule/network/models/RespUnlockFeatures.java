/*
 * Response wrapping an UnlockFeatures record of integer fields; toString shows only the inherited
 * status code and message.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespUnlockFeatures extends ResponseBasic {

    public final UnlockFeatures unlock_features;

    public RespUnlockFeatures(int errcode, String respmsg, UnlockFeatures unlock) {
        super(errcode, respmsg);
        this.unlock_features = unlock;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
