/*
 * Holds two final strings, at and rt, which toString prints on labelled lines.
 */
package com.ralsavik.tcmmodule.models;

public class SimpleHuaweiToken {
    public final String at;
    public final String rt;

    public SimpleHuaweiToken(String at, String rt){
        this.at=at;
        this.rt=rt;
    }

    @Override
    public String toString(){
        return "AT:"+at+"\n"+"RT:"+rt;
	}
}
