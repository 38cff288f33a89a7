/*
 * Response carrying an array of relax index records; its text form shows only the inherited status
 * code and message.
 */
package com.ralsavik.tcmmodule.network.models;

import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;

public class RespRelaxIndex extends ResponseBasic {

    public final RelaxIndex[] relaxindex;

    public RespRelaxIndex(int errcode, String respmsg, RelaxIndex[] relaxindex) {
        super(errcode, respmsg);
        this.relaxindex = relaxindex;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
