/*
 * Reply describing an app package: version, download url, name, description and size, all set by
 * JSON decoding; toString leaves out size.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespGetTcmApk extends ResponseBasic {
    public RespGetTcmApk (int code,String msg){
        super(code,msg);
    }
    //json
    public int version;
    public String url;
    public String name;
    public String desc;
    public long size;

    @Override
    public String toString(){
        String ret = super.toString() + "\n";
        ret += "Ver:"+version+"\nName:"+name+"\nDesc:"+desc+"\nURL:"+url;
        return ret;
    }


}
