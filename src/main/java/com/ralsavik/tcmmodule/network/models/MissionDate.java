/*
 * Wraps an array of start-date strings; DATEFORMAT and SPLITCHAR give callers the expected
 * yyyy-MM-dd pattern and its separator.
 */
package com.ralsavik.tcmmodule.network.models;

public class MissionDate {
    public final static String DATEFORMAT = "yyyy-MM-dd";
    public final static String SPLITCHAR = "-";
    public final String[] startDates;


    public MissionDate(String[] startdates){
        startDates = startdates;
    }
    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        // Each entry is followed by a newline.
        for(String str:startDates){
            builder.append(str.toString()+"\n");
        }
        return builder.toString();
    }

}
