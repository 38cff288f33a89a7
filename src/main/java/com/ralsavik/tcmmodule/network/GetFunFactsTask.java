/*
 * Background task that fetches questionnaire summaries for the current account, starting from the
 * timestamp given at construction. The request carries the account name, auth token and a language
 * flag; the result is the summary array, or null when there is no account, the request throws
 * IOException or the server reports no success. onPostExecute only logs how many summaries
 * arrived.
 */
package com.ralsavik.tcmmodule.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.task.QuestionnaireSummary;

import java.io.IOException;

public class GetFunFactsTask extends AsyncTask<Void, Void, QuestionnaireSummary[]> {

    private final Context _context;
    private final int _queryTimestamp;

    public GetFunFactsTask(Context context, int timestamp) {
        _context = context;
        _queryTimestamp = timestamp;
    }

    @Override
    protected QuestionnaireSummary[] doInBackground(Void... params) {
        QuestionnaireSummary[] res = null;
        Account account = AccountHelper.getCurrentAccount(_context);
        AccountManager accountManager = AccountManager.get(_context);
        if(account != null){
            ServerApiMisc.RespGetQuestionnaireSummary resp;
            String userName = account.name;
            // Flag sent below is 1 only when the device locale's country is CN, otherwise 0.
            boolean isChinese = _context.getResources().getConfiguration().locale.getCountry().equals("CN");
            String token = accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");

            ServerApiMisc tcmApi = new ServerApiMisc();
            tcmApi.setToken(token);

            try {
                resp = tcmApi.getFunFacts(userName, _queryTimestamp, isChinese ? 1 : 0);
                if (resp != null && resp.isSucceed())
                    res = resp.questionnaire_summary;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    @Override
    protected void onPostExecute(QuestionnaireSummary[] result) {
        if (result != null) {
            DebugLog.logVerbose("fun facts count:" + result.length);
        }
        else {
            DebugLog.logVerbose("No fun facts");
        }

    }

    @Override
    protected void onCancelled() {
    }
}
