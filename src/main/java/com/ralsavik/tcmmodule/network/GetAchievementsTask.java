/*
 * Background task that refreshes the current account's achievements from the server and merges
 * them into the copy held by AccountHelper. It reads the stored achievements, sends their count
 * with the auth token, and on success either appends the new entries to the stored set or seeds
 * the store, then saves with a fresh sync time. On an exception or an unsuccessful response the
 * stored copy is returned unchanged; with no account the result is null.
 */
package com.ralsavik.tcmmodule.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.localstore.Achievements;
import com.ralsavik.tcmmodule.network.models.RespGetAchievement;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.io.IOException;

public class GetAchievementsTask extends AsyncTask<Void, Void, Achievements> {

    private final Context _context;
    public GetAchievementsTask(Context context) {
        _context = context;
    }

    @Override
    protected Achievements doInBackground(Void... params) {
        Achievements res = null;
        Account account = AccountHelper.getCurrentAccount(_context);
        AccountManager accountManager = AccountManager.get(_context);
        if(account != null){
            RespGetAchievement resp;
            Achievements preacs = AccountHelper.getAchievements(_context);
            String userName = account.name;
            String token = accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");

            ServerApiMisc tcmApi = new ServerApiMisc();
            tcmApi.setToken(token);

            try {
                // The locally held count goes with the request; a missing store counts as 0.
                int alreadyHas = preacs != null ? preacs.getCount() : 0;
                resp = tcmApi.getAchievements(userName, alreadyHas);
                if (resp != null && resp.isSucceed()) {
                    res = new Achievements(_context, resp.achievement);

                    if (preacs != null) {
                        if (res != null) {
                            DebugLog.logVerbose(res.toString());
                            preacs.appendAchievements(res);
                        }
                    }
                    else {
                        // First sync without a stored copy: more than one entry marks all of them
                        // seen and saves at once; with one or zero entries the new set becomes the
                        // stored copy and is saved by the block below. On the first path preacs
                        // stays null, so the task returns null.
                        if (res.getCount() > 1) {
                            res.setSeenAchieve(res.getCount());
                            res.setLastSyncTime(DateUtils.currentUnixTime());
                            AccountHelper.setAchievements(_context, res);
                        }
                        else
                            preacs = res;
                    }

                    if (res != null && preacs != null) {
                        preacs.setLastSyncTime(DateUtils.currentUnixTime());
                        AccountHelper.setAchievements(_context, preacs);
                    }
                    // The caller receives the whole stored collection rather than just the newly
                    // fetched entries.
                    res = preacs;
                }
                else res = preacs;
            } catch (IOException e) {
                e.printStackTrace();
                res = preacs;
            }
        }
        return res;
    }

    @Override
    protected void onPostExecute(Achievements result) {
        if (result != null) {
            DebugLog.logVerbose(result.toString());
        }
    }

    @Override
    protected void onCancelled() {
    }
}
