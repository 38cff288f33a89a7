/*
 * Background task that asks the server for the countdown to the next task for the current account.
 * A static flag lets only one request run at a time across instances; overlapping calls return 0
 * immediately.
 */
package com.ralsavik.tcmmodule.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.managers.AccountHelper;

import java.io.IOException;

public class GetTaskCountdownTask extends AsyncTask<Void, Void, Integer> {
    private static boolean _isProcessing = false;

    protected String _userId;
    protected String _token;
    protected final Context _context;

    public GetTaskCountdownTask(Context context) {
        _context = context;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // The flag is reset on every exit from this branch, so 0 is also the result when there is
        // no account, the response is null or the request fails; callers cannot tell these cases
        // from a real countdown of 0.
        if (!_isProcessing) {
            _isProcessing = true;
            Account account = AccountHelper.getCurrentAccount(_context);
            AccountManager accountManager = AccountManager.get(_context);
            if(account != null){
                _userId = account.name;
                _token = accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");
                ServerApiMisc mTcmApi = new ServerApiMisc();
                mTcmApi.setToken(_token);

                try {
                    ServerApiMisc.RespTaskStartCountDown resp = mTcmApi.getNextTaskCountdown(_userId);
                    if (resp != null) {
                        DebugLog.logVerbose(resp.toString());
                        _isProcessing = false;
                        return resp.countdown;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                _isProcessing = false;
            }
            _isProcessing = false;
        }
        return 0;
    }


    @Override
    protected void onPostExecute(Integer countdown) {
        DebugLog.logVerbose(("countdown:" + countdown));
    }

    @Override
    protected void onCancelled() {
    }
}
