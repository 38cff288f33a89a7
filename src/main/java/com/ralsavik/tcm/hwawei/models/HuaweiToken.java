/*
 * Gson target for the token endpoint's JSON. The field names match the JSON keys, which is why
 * they keep snake_case. @Keep stops code shrinking from removing or renaming the fields that Gson
 * sets by reflection.
 */
package com.ralsavik.tcm.hwawei.models;

import android.support.annotation.Keep;

/**
 * The Huawei ID OAuth token reply: access_token, refresh_token and the granted scope (space
 * separated), or on failure error and error_description.
 */
@Keep
public class HuaweiToken {

    /**
     * What both tokens hold where the band is set up without the Huawei cloud sign-in: its data
     * then comes only through the Huawei Wear app on the phone.
     */
    public static final String SIM_TOKEN = "sim";

    public String access_token;
    public String refresh_token;
    public String scope;
    public String error;
    public String error_description;

    /**
     * A token pair that stands in for a Huawei sign-in (SIM_TOKEN in both).
     */
    public static HuaweiToken getSimToken() {
        HuaweiToken token = new HuaweiToken();
        token.access_token = SIM_TOKEN;
        token.refresh_token = SIM_TOKEN;
        return token;
    }
}
