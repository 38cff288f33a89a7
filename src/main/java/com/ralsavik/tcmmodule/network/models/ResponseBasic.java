/*
 * Base of the response models, holding an integer status code and a message, with checks that
 * classify the code and a comma-joined text form that subclasses extend.
 */
package com.ralsavik.tcmmodule.network.models;

public class ResponseBasic {
    public final int errcode;
    public final String respmsg;

    public ResponseBasic(int errcode, String respmsg) {
        this.errcode = errcode;
        this.respmsg = respmsg;
    }

    public boolean isSucceed() {
        return errcode == 200;
    }

    public boolean isDataDuplicate() {
        return errcode == 500
                || errcode == 511;
    }

    @Override
    public String toString() {
        return String.valueOf(errcode) + "," + respmsg;
    }
}
