/*
 * Reply carrying two integer flags, exist and setpw, next to the base code and message; toString
 * appends both for logging.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespCheckPhone extends ResponseBasic {
    public final int exist;
    public final int setpw;

    public RespCheckPhone(int respCode1, String msg,int exist,int setpw) {
        super(respCode1, msg);
        this.exist = exist;
        this.setpw = setpw;
    }
    @Override
    public String toString(){
        String ret = super.toString();
        ret += ",exist:"+exist+",setpw:"+setpw;
        return ret;
    }
}
