/*
 * Serializable holder of a mission number, its remaining lottery chances and a lottery tag,
 * printed as labelled pairs for logging.
 */
package com.ralsavik.tcmmodule.network.models;

import java.io.Serializable;

public class LotteryChance implements Serializable {
    public final int mission_num;
    public final int chances;
    /**
     * The -1 default is always overwritten by the only constructor.
     */
    public int lottery_tag = -1;

    public LotteryChance(int mission_num_in, int chances_remaining,int tag){
        mission_num = mission_num_in;
        chances = chances_remaining;
        lottery_tag = tag;
    }
    @Override
    public String toString(){
        return "mission:"+mission_num+",chances:"+chances+",lotter_tag:"+lottery_tag;
    }
}
