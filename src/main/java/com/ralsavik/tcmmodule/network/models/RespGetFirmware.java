/*
 * Reply whose version and url are filled by JSON decoding rather than by the constructor; toString
 * logs only the version.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespGetFirmware extends ResponseBasic {
    public RespGetFirmware (int code,String msg){
        super(code,msg);
    }
    //json
    public int version;
    public String url;

    @Override
    public String toString(){
        String ret = super.toString() + "\n";
        ret += "Ver:"+version;
        return ret;
    }


}
