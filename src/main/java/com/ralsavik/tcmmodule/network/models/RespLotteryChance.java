/*
 * Reply with remaining lottery chances, a lottery tag and an array of integer results.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespLotteryChance extends ResponseBasic {
    public final int lottery_chances;
    public final int lottery_tag;
    public final int[] lottery_result;


    public RespLotteryChance(int respCode, String msg, int chance,int lottery_tag,int[] results) {
        super(respCode, msg);
        lottery_chances = chance;
        this.lottery_tag = lottery_tag;
        lottery_result = results;
    }

    @Override
    public String toString(){
        // Only the base fields reach the log text; the chances, tag and results are not included.
        String ret = super.toString();

        return ret;
    }


}
