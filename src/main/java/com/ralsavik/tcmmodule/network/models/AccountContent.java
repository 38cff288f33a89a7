/*
 * Request payload carrying only a user id, taken from a string, another AccountContent, or an
 * Android Account's name.
 */
package com.ralsavik.tcmmodule.network.models;

import android.accounts.Account;

public class AccountContent {
    public final String userid;
    public AccountContent(String userid){
        this.userid = userid;
    }
    public AccountContent(AccountContent acc_content){
        this.userid = acc_content.userid;
    }

    public AccountContent(Account account) {
        userid = account.name;
    }
}
