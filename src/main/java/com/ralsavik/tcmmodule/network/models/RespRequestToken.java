/*
 * Response carrying a user id and an access token, both appended after commas to the status code
 * and message in its text form.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespRequestToken extends ResponseBasic {
    public final String user_id;
    public final String access_token;

    public RespRequestToken(int errcode, String respmsg, String user_id, String access_token) {
        super(errcode, respmsg);
        this.user_id = user_id;
        this.access_token = access_token;
    }

    @Override
    public String toString() {
        return super.toString() + ",userId:" + user_id + ",token:" + access_token;
    }
}
