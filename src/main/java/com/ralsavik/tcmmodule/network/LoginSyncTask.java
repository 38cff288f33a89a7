/*
 * Starts a full data sync after login, on a background thread, but only when the current account
 * already has a cached auth token. It returns false when there is no account or no token, and true
 * once sync has been called. The outcome of sync does not change the result, and onPostExecute
 * only logs it.
 */
package com.ralsavik.tcmmodule.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;

public class LoginSyncTask extends AsyncTask<Void, Void, Boolean> {
    private final Context _context;

    public LoginSyncTask(Context context) {
        _context = context;
    }


    @Override
    protected Boolean doInBackground(Void... voids) {
        AccountManager accountManager = AccountManager.get(_context);
        Account account = AccountHelper.getCurrentAccount(_context);

        if(account != null) {
            if(accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken") != null) {
                // markLoginSync runs before the DataSyncTask is built, so whatever it marks is in
                // place before sync starts.
                DataSyncTask.markLoginSync();
                new DataSyncTask(_context, account).sync((short)32767);
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        DebugLog.logVerbose("LoginSyncTask result:" + aBoolean);
    }

    @Override
    protected void onCancelled() {
        // do nothing
    }
}
