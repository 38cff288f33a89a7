/*
 * Reply with three strings: the value now worn, the unlocked values and the special unlocked
 * values. Only the constructor sets them.
 */
package com.ralsavik.tcmmodule.network.models;

public class RespGetAvatar extends ResponseBasic {
    public final String now_wearing;
    public final String unlocked;
    public final String special_unlocked;

    public RespGetAvatar(int respCode1, String msg, String wearing,String unlock,String specailunlock) {
        super(respCode1, msg);
        now_wearing = wearing;
        unlocked = unlock;
        special_unlocked = specailunlock;
    }


    @Override
    public String toString(){
        // Prints the base text, then each value on its own line, labelled wearing, unlocked and
        // special.
        String ret = super.toString() + "\n";
        ret += "wearing:"+now_wearing;
        ret += "\nunlocked:"+unlocked;
        ret += "\nspecial:"+special_unlocked;
        return ret;
    }
}
