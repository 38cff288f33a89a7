/*
 * Response with per-mission completion values and a current multiplier, which the constructor
 * leaves at null and zero.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespMissionCompletion extends ResponseBasic {
    public int[] mission_completion;
    public int cur_multiplier;

    public RespMissionCompletion(int errcode, String respmsg) {
        super(errcode, respmsg);
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        if(mission_completion != null){
            strBuilder.append("cur_multiplier:" + cur_multiplier);
            // Incremented before appending, so entries are numbered from 1; a null array yields an
            // empty string with no multiplier or status.
            int i = 0;
            for(int missionStat : mission_completion){
                i++;
                strBuilder.append("\nmission:" + i +":" + missionStat);
            }
        }
        return strBuilder.toString();
    }
}
