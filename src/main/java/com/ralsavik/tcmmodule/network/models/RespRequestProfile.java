/*
 * Response carrying a user profile; toString appends the profile after a comma, printing "null"
 * when the profile is absent.
 */
package com.ralsavik.tcmmodule.network.models;

import com.ralsavik.tcmmodule.models.userprofile.Profile;

public class RespRequestProfile extends ResponseBasic {
    public final Profile profile;

    public RespRequestProfile(int errcode, String respmsg, Profile profile) {
        super(errcode, respmsg);
        this.profile = profile;
    }

    @Override
    public String toString() {
        return super.toString() + ",profile:" + profile;
    }
}
