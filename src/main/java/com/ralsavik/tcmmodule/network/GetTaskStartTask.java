/*
 * Fetches the current account's task date table on a background thread and stores its mission
 * dates through TaskProgress, so the task's result is whether that update succeeded.
 * doInBackground reads the account name and its cached auth token into the shared fields, gives
 * the token to a ServerApiMisc client and calls it synchronously. onPostExecute only logs the
 * result.
 */
package com.ralsavik.tcmmodule.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.network.models.RespMissionDate;

import java.io.IOException;

public class GetTaskStartTask extends AsyncTask<Void, Void, Boolean> {
    protected String _token;
    protected String _userId;

    protected final Context _context;

    public GetTaskStartTask(Context context) {
        _context = context;
    }


    @Override
    protected Boolean doInBackground(Void... voids) {

        Account account = AccountHelper.getCurrentAccount(_context);
        AccountManager accountManager = AccountManager.get(_context);

        if (account != null) {
            _userId = account.name;
            // peekAuthToken only reads the cached token and can return null; a null token leaves
            // the request without an Authorization header.
            _token = accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");

            ServerApiMisc apiMisc = new ServerApiMisc();
            apiMisc.setToken(_token);

            try {
                RespMissionDate respTaskDateTable = apiMisc.getTaskDateTable(_userId);

                // A null response or a missing mission_date falls through to false, and so does an
                // IOException.
                if (respTaskDateTable != null && respTaskDateTable.mission_date != null) {
                    return TaskProgress.updatePeriods(_context, respTaskDateTable.mission_date);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        DebugLog.logVerbose("result:" + aBoolean);
    }

    @Override
    protected void onCancelled() {

    }
}
