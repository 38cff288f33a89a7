/*
 * Holds a time string and a four-character symptom code, whose default "0000" marks a blank entry.
 */
package com.ralsavik.tcmmodule.models.symptom;

public class SymptomData {

    private String time="00:00";
    private String code="0000";

    public void setTime(String time){
        this.time = time;
    }

    public void setSymptomCode(String code){
        this.code = code;
    }

    public String getTime(){
        return this.time;
    }

    public String getSymptomCode(){
        return code;
    }

    public String getBodyPartCode(){
        // Assumes at least two characters; the first two are the body part in hex, for example
        // "0D" from "0D03".
        return code.substring(0,2);
    }

    public boolean isBlank(){
        return code.equals("0000");
    }
}
