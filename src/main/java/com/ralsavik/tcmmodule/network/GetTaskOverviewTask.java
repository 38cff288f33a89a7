/*
 * Background task that builds the current account's task overview: it fetches the regular
 * overview, optionally attaches extra progress for band, ecg and questionnaire, stores the
 * combined overview through AccountHelper and returns it. Credentials are captured in the
 * constructor, and the extra request is made only when the saved task finish state is above 0. A
 * failed regular fetch yields null and stores nothing, while a failed extra request just leaves
 * the overview without extra progress.
 */
package com.ralsavik.tcmmodule.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.TaskOverview;
import com.ralsavik.tcmmodule.network.models.RespTaskOverview;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.io.IOException;

public class GetTaskOverviewTask extends AsyncTask<Void, Void, TaskOverview> {

    private final Context _context;
    private final String _userId;
    private final String _token;
    public GetTaskOverviewTask(Context context) {
        _context = context;

        Account account = AccountHelper.getCurrentAccount(_context);
        AccountManager accountManager = AccountManager.get(_context);
        // Reads the account name directly, so an account must be signed in before this task is
        // constructed.
        _userId = account.name;
        _token = accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");
    }

    @Override
    protected TaskOverview doInBackground(Void... params) {

        if (_token != null) {
            TaskOverview rTaskOverview = getRegularTaskOverView();
            if (rTaskOverview != null) {
                if (SharePreference.getTaskFinishState(_context) > 0)  {
                    TaskOverview.TaskProgress etProgress = getExtraTaskProgress();
                    if (etProgress != null)
                        rTaskOverview.setExtraProgress(etProgress);
                }
                AccountHelper.setTaskOverview(_context, rTaskOverview);

                return rTaskOverview;
            }
        }

        return null;
    }

    private TaskOverview getRegularTaskOverView()  {
        ServerApiExploreTcm tcmApi = new ServerApiExploreTcm();
        tcmApi.setToken(_token);
        try {
            RespTaskOverview response = tcmApi.getTaskOverview(_userId);
            if (response != null) {
                DebugLog.logVerbose(response.toString());
                if (response.isSucceed()) {
                    // The overview is stamped with the local Unix time of the fetch alongside the
                    // mission status, tasks and multiplier from the response.
                    return new TaskOverview(DateUtils.currentUnixTime(), response.mission_status, response.tasks, response.multiplier);
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private TaskOverview.TaskProgress getExtraTaskProgress() {
        TaskOverview.TaskProgress proms = null;

        final ServerApiMisc.RespExtraTaskProgress resp = getRespExtraTaskProgress();
        if (resp != null) {
            try {
                // Array order is band, ecg, quest, paired with the current period count and 0; any
                // exception while building it leaves the result null.
                int[] ints = {resp.band, resp.ecg, resp.quest};
                proms = new TaskOverview.TaskProgress(TaskProgress.getPeriodCount(), ints, 0);
            }
            catch(Exception e) {

            }
        }

        return proms;
    }

    private ServerApiMisc.RespExtraTaskProgress getRespExtraTaskProgress() {
        ServerApiMisc.RespExtraTaskProgress resp = null;
        ServerApiMisc miscApi = new ServerApiMisc();
        miscApi.setToken(_token);
        try {
            resp = miscApi.getExtraTaskProgress(_userId);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return resp;
    }

    @Override
    protected void onPostExecute(TaskOverview rTaskOverview) {
        if (rTaskOverview != null)
            DebugLog.logVerbose(rTaskOverview.toString());
    }

    @Override
    protected void onCancelled() {
    }
}
