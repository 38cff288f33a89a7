/*
 * Response reporting the server's current time; the constructor takes an int and widens it into
 * the double field.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespServerTime extends ResponseBasic {

    public final double cur_time;

    public RespServerTime(int errcode, String respmsg, int cur_time) {
        super(errcode, respmsg);
        this.cur_time = cur_time;
    }

    @Override
    public String toString() {
        return super.toString() + ",cur_time:" + cur_time;
    }
}
