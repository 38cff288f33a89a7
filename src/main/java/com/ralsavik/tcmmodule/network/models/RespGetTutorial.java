/*
 * Reply with a signature string and integer values for tutorial items and pages, all filled by
 * JSON decoding rather than the constructor.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespGetTutorial extends ResponseBasic {


    public String signature;
    public int avatar;
    public int kit;
    public int ques;
    public int required;
    public int page_status;
    public int page_mission;
    public int page_journal;
    public int page_tcm;

    public RespGetTutorial(int respCode, String msg) {
        super(respCode, msg);
    }

    @Override
    public String toString(){
        String ret = super.toString();
        // Label:value pairs are joined with no separators, e.g. avatar 1 and kit 0 read
        // "avatar:1kit:0".
        ret+= "signature:"+signature+"avatar:"+avatar+"kit:"+kit+"ques:"+ques+"required:"+required
                +"page_status:"+page_status
                +"page_mission:"+page_mission
                +"page_journal:"+page_journal
                +"page_tcm:"+page_tcm;
        return ret;
    }
}
