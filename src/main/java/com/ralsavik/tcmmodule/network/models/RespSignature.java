/*
 * Response carrying a signature string, appended after a comma to the base code and message in its
 * text form.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespSignature extends ResponseBasic {
    public final String signature;

    public RespSignature(int errcode, String respmsg, String signature) {
        super(errcode, respmsg);
        this.signature = signature;
    }

    @Override
    public String toString() {
        return super.toString() + ",signature:" + signature;
    }
}
