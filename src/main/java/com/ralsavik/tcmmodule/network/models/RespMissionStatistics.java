/*
 * Response wrapping an array of per-mission statistics entries; toString prints each entry's own
 * text on its own line, leaves out the status line, and returns an empty string when the array is
 * null.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespMissionStatistics extends ResponseBasic {

    public mission_statistics[] result;

    public RespMissionStatistics(int errcode, String respmsg) {
        super(errcode, respmsg);
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        if(result != null){
            for(mission_statistics mission : result){
                strBuilder.append(mission.toString() + "\n");
            }
        }
        return strBuilder.toString();
    }
}
