/*
 * Response wrapping per-category sync values; toString joins the status text and the SyncStates
 * text directly, with no separator between them.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespSyncStates extends ResponseBasic {
    public final SyncStates syncstates_timestamp;

    public RespSyncStates(int errcode, String respmsg, SyncStates syncstates) {
        super(errcode, respmsg);
        this.syncstates_timestamp = syncstates;
    }

    @Override
    public String toString() {
        return super.toString() + syncstates_timestamp.toString();
    }
}
