/*
 * Reply carrying a photo link and Base64 photo text, both set by JSON decoding; toString logs only
 * the Base64 length, not the data.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespGetPhoto extends ResponseBasic {
    public RespGetPhoto (int code,String msg){
        super(code,msg);
    }
    //json
    public String Photo_link;
    public String photo64;

    @Override
    public String toString(){
        String ret = super.toString() + "\n";
        ret += "link:"+Photo_link+"\nphoto64.size:"+photo64.length();
        return ret;
    }


}
