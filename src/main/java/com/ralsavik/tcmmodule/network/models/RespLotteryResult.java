package com.ralsavik.tcmmodule.network.models;

import com.ralsavik.tcmmodule.models.localstore.LotteryOverview;

/**
 * Reply carrying the won gifts as LotteryOverview.GiftInfo entries, plus the lottery tag and
 * remaining chances.
 */
public class RespLotteryResult extends ResponseBasic {
    public final LotteryOverview.GiftInfo[] gift_info;
    public final int chances;
    public final int lottery_tag;


    /**
     * Parameter order is gifts, tag, then remaining chances, which differs from the field
     * declaration order.
     */
    public RespLotteryResult(int respCode, String msg, LotteryOverview.GiftInfo[] gifts,int tag,int reamaining_chances) {
        super(respCode, msg);
        lottery_tag = tag;
        chances = reamaining_chances;
        this.gift_info = gifts;
    }


    @Override
    public String toString(){
        return super.toString();
    }
}
