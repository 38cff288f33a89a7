/*
 * Reply holding lottery history as a two-dimensional integer array, printed row by row.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespLotteryHistory extends ResponseBasic {



    public final int[][] result;

    public RespLotteryHistory(int respCode, String msg, int[][] value) {
        super(respCode, msg);
        result = value;
    }
    @Override
    public String toString(){
        StringBuilder stringBuilder = new StringBuilder();
        // Each row is printed in brackets with a comma after every value, e.g. {{1,2},{3}} gives
        // "[1,2,]\n[3,]\n".
        for(int[] dim:result){
            stringBuilder.append("[");
            for(int value:dim){
                stringBuilder.append(value+",");
            }
            stringBuilder.append("]\n");
        }
        String ret = super.toString();
        ret += "\n"+stringBuilder.toString();
        return ret;
    }
}
