/*
 * Reply that adds an unlock string to ResponseBasic's code and message; toString appends it after
 * the base text for logging.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespAvatarUnlock extends ResponseBasic {
    public final String unlock;

    public RespAvatarUnlock(int respCode1, String msg,String unlock) {
        super(respCode1, msg);
        this.unlock = unlock;
    }

    @Override
    public String toString(){
        String ret = super.toString();
        ret += ",unlock:"+unlock;
        return ret;
    }
}
