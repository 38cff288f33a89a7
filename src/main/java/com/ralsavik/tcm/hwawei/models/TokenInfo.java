/*
 * Holds token details. The no-arg constructor gives empty strings and zero expiry, and
 * WearTimeSyncTask refreshes the token when expire_in is under 60.
 */
package com.ralsavik.tcm.hwawei.models;

import android.support.annotation.Keep;

/**
 * Token Info
 *
 */
@Keep
public class TokenInfo {
    public final String open_id;
    public final String client_id;
    public final String scope;
    public final int expire_in;

    public TokenInfo(){
        open_id = "";
        client_id = "";
        scope = "";
        expire_in = 0;
    }
}
