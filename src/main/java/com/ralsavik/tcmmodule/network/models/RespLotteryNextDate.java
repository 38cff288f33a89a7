/*
 * Reply giving the start and end values of the next lottery as integers.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespLotteryNextDate extends ResponseBasic {
    public final int next_lottery_start;
    public final int next_lottery_end;

    public RespLotteryNextDate(int respCode, String msg, int start_date,int end_date) {
        super(respCode, msg);
        next_lottery_start = start_date;
        next_lottery_end = end_date;
    }


    @Override
    public String toString(){
        String ret = super.toString();
        // Start 10 and end 20 add "\nstart:10,end:20" after the base text.
        ret+= "\nstart:"+next_lottery_start+",end:"+next_lottery_end;

        return ret;
    }
}
