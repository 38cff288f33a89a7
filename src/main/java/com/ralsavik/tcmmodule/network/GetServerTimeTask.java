/*
 * Background task that asks the server for its current time on behalf of the signed-in account.
 * The account name and auth token are read in the constructor, on the creating thread, and the API
 * client is built there only when an account exists.
 */
package com.ralsavik.tcmmodule.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.network.models.RespServerTime;

import java.io.IOException;

public class GetServerTimeTask extends AsyncTask<Void, Void, Integer> {

    protected final Context _context;
    protected ServerApiMisc mTcmApi;
    protected String _userId;
    protected String _token;

    public GetServerTimeTask(Context context) {
        _context = context;

        Account account = AccountHelper.getCurrentAccount(_context);
        if (account != null) {
            _userId = account.name;
            AccountManager accountManager = AccountManager.get(_context);
            _token = accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");

            mTcmApi = new ServerApiMisc();
            mTcmApi.setToken(_token);
        }
    }


    @Override
    protected Integer doInBackground(Void... voids) {

        // Returns -1 when credentials are missing, the response is null or the request throws
        // IOException; otherwise the server time narrowed to int.
        if (_userId != null && _token != null) {
            try {
                RespServerTime resp = mTcmApi.getServerTime(_userId);
                if (resp != null) {
                    DebugLog.logVerbose(resp.toString());
                    return  (int)resp.cur_time;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    protected void onPostExecute(Integer time) {
    }

    @Override
    protected void onCancelled() {
    }

}
