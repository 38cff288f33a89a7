/*
 * Reply carrying an array of Achievements.Achievement entries; toString shows only the base fields
 * and leaves the array out of logs.
 */
package com.ralsavik.tcmmodule.network.models;

import com.ralsavik.tcmmodule.models.localstore.Achievements;

public class RespGetAchievement extends ResponseBasic {

    public final Achievements.Achievement[] achievement;

    public RespGetAchievement(int respCode, String msg, Achievements.Achievement[] ach) {
        super(respCode, msg);
        achievement = ach;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
