/*
 * Plain holder of nine integer fields and a signature string, with no behaviour of its own.
 */
package com.ralsavik.tcmmodule.network.models;

public class Tutorial {
    public int required;
    public int page_status;
    public int page_mission;
    public int page_journal;
    public int page_tcm;
    public int intro_ques;
    public int avatar;
    public int tag;
    public int kit;
    public String signature;
}
