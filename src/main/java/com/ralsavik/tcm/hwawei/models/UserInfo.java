/*
 * Immutable profile record whose toString prints every field, one per line, for logging.
 */
package com.ralsavik.tcm.hwawei.models;

import android.support.annotation.Keep;

@Keep
public class UserInfo {
    public final int birthday;
    public final String email;
    public final int gender;
    public final int height;
    public final String mobile;
    public final String name;
    public final String portraitUrl;
    public final int unitType;
    public final int weight;

    /**
     * The arguments map in order onto the fields as declared, from birthday to weight.
     */
    public UserInfo(int bd, String mail, int gd, int h, String bm, String un, String pu, int ut, int w){
        birthday = bd;
        email = mail;
        gender = gd;
        height = h;
        mobile = bm;
        name = un;
        portraitUrl = pu;
        unitType = ut;
        weight = w;
    }

    public String toString(){
        String str = "birthday:" + birthday + "\n";
        str += "email:" + email + "\n";
        str += "gender:" + gender + "\n";
        str += "height:" + height + "\n";
        str += "mobile:" + mobile + "\n";
        str += "name:" + name + "\n";
        str += "portraitUrl:" + portraitUrl + "\n";
        str += "unitType:" + unitType + "\n";
        str += "weight:" + weight + "\n";
        return str;
    }
}
