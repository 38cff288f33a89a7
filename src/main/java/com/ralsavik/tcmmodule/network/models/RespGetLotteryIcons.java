/*
 * Reply with an icon set version and an array of icons, each an id plus a raw string.
 * FILEEXTENTION gives callers the .png suffix for naming icon files.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespGetLotteryIcons extends ResponseBasic {
    /**
     * Non-static inner class, so each icon is tied to an enclosing response instance.
     */
    public class LotteryIcon {
        public final static String FILEEXTENTION = ".png";
        public final String id;
        public final String raw;
        public LotteryIcon(String id,String raw){
            this.id = id;
            this.raw = raw;
        }
        @Override
        public String toString(){
            return id;
        }
    }
    public final int iconVer;
    public final LotteryIcon[] icons;

    public RespGetLotteryIcons(int respCode1, String msg, int ver, LotteryIcon[] icon) {
        super(respCode1, msg);
        iconVer = ver;
        icons = icon;
    }


    @Override
    public String toString(){
        String ret = super.toString();
        // No separator follows the base text, and each icon id then goes on its own line, e.g.
        // version 3 with icons a and b ends "icon_ver:3\na\nb".
        ret += "icon_ver:"+iconVer;
        for(LotteryIcon icon:icons){
            ret+="\n"+icon.toString();
        }
        return ret;
    }
}
