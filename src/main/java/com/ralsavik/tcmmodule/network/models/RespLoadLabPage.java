/*
 * Reply with values for a lab page: a mission progress string and integer counts for finished
 * people, points, research heros, the user's rank and two wearing flags.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespLoadLabPage extends ResponseBasic {


    public String mission_progress = "";
    public int people_finished;
    public int points;
    public int research_heros;

    public int user_rank;
    public int wearing_ecg;
    public int wearing_wristband;

    public RespLoadLabPage(int respCode, String msg) {
        super(respCode, msg);
    }
    @Override
    public String toString(){
        // Joins label:value pairs with no separators, e.g. points 5 and user rank 2 show as
        // "points:5...User_Rank:2".
        String ret = super.toString() + "mission_progress:" +mission_progress+"people_finished:"+people_finished
                                        +"points:"+points+"research_heros:"+research_heros
                                        +"User_Rank:"+user_rank+"wearing_ecg:"+wearing_ecg
                                        +"wearing_wristband:"+wearing_wristband;
        return ret;
    }

}
