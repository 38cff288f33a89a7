/*
 * Response carrying a list of mission date strings, printed one per line after the status code and
 * message.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespMissionDate extends ResponseBasic {
    public final String[] mission_date;

    public RespMissionDate(int errcode, String respmsg, String[] mission_date) {
        super(errcode, respmsg);
        this.mission_date = mission_date;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        for(String date : mission_date){
            strBuilder.append(date.toString() + "\n");
        }
        return super.toString() + "\n" + strBuilder.toString();
    }
}
