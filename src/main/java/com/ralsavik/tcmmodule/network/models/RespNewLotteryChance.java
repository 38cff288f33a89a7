/*
 * Response pairing the lottery-chance records for the previous and the current mission; toString
 * appends both after the status text, labelled Last and Current, on separate lines.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespNewLotteryChance extends ResponseBasic {
    public LotteryChance last_mission;
    public LotteryChance cur_mission;

    public RespNewLotteryChance(int errcode, String respmsg, LotteryChance last_mission, LotteryChance cur_mission) {
        super(errcode, respmsg);
        this.last_mission = last_mission;
        this.cur_mission = cur_mission;
    }

    @Override
    public String toString() {
        return super.toString() + "\nLast:" + last_mission.toString() + "\nCurrent:" + cur_mission.toString();
    }
}
