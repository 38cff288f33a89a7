/*
 * Reply wrapping an hwtoken object next to the base code and message.
 */
package com.ralsavik.tcmmodule.network.models;

import com.ralsavik.tcmmodule.models.SimpleHuaweiToken;

public class RespHwToken extends ResponseBasic {

    public final SimpleHuaweiToken hwtoken;

    public RespHwToken(int respCode1, String msg, SimpleHuaweiToken token) {
        super(respCode1, msg);
        hwtoken = token;
    }

    @Override
    public String toString(){
        String ret = super.toString();
        // The explicit toString() call needs hwtoken to be present, unlike plain string
        // concatenation.
        ret += ",hwtoken:"+hwtoken.toString();
        return ret;
    }
}
