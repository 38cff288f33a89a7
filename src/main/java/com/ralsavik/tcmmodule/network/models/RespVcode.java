/*
 * Response carrying a code string that toString leaves out, printing only the status code and
 * message.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespVcode extends ResponseBasic {
    public final String code;

    public RespVcode(int errcode, String respmsg, String code) {
        super(errcode, respmsg);
        this.code = code;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
