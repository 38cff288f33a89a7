/*
 * Fetches news items newer than the latest one stored for the current account and saves them
 * locally. A static timestamp limits this to once per 600 seconds across all task instances,
 * unless forceToUpdate is set. In the background it checks the limit, then reads the cached auth
 * token and calls getNewsIndex with the latest stored news id. Each returned item is marked
 * unread, saved, and its thumbnail written to a file. The count of saved items is the task result,
 * and neither callback uses it.
 */
package com.ralsavik.tcmmodule.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.models.localstore.News;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.io.IOException;

public class UpdateNewsIndexTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Throttle window in seconds.
     */
    private static final int UPDATE_TIME_LIMIT = 600; //sencond
    /**
     * Static, so every task in the process shares it; starting at 0 lets the first run through.
     * Example: last update at 1000 and now 1500 gives 500 < 600, so the task skips and returns 0.
     */
    private static int _lastUpdateTime = 0;
    protected final Context _context;
    private boolean _forceToUpdate = false;

    public UpdateNewsIndexTask(Context ctx,boolean forceToUpdate) {
        _context = ctx;
        _forceToUpdate = forceToUpdate;
    }

    @Override
    protected Integer doInBackground(Void... unused) {
        int total_news = 0;
        if(_forceToUpdate==false){
            if((DateUtils.currentUnixTime() - _lastUpdateTime)<UPDATE_TIME_LIMIT){
                return total_news;
            }

        }
        final Account account = AccountHelper.getCurrentAccount(_context);
        final AccountManager am = AccountManager.get(_context);
        if (account != null) {
            String accountName = account.name;
            // peekAuthToken returns only a cached token without prompting the user, so it may be
            // null.
            String token = am.peekAuthToken(account, "com.ralsavik.tcm.authtoken");
            ServerApiMisc api = new ServerApiMisc();
            api.setToken(token);
            try {

                ServerApiMisc.RespNewsIndex ret;
                // Stamped before the request, so a failed or empty fetch still starts a new
                // 600-second window.
                _lastUpdateTime = DateUtils.currentUnixTime();
                String latest_news_id = ProviderQueries.getLatestNewsId(_context);
                ret = api.getNewsIndex(accountName,latest_news_id);
                // A null or unsuccessful reply ends the task with 0 saved items.
                if(ret==null||ret.isSucceed()==false){
                    return total_news;
                }
                    if(ret.news_index!=null) {
                        for(News news:ret.news_index){
                            // Every fetched item is saved as unread, whatever state it arrived
                            // with.
                            news.setRead(false);
                            ContentDbHelper.saveNews(_context,news);
                            //save news image file to internal storage
                            total_news++;

                            news.saveThumbnailRawToFile(_context);

                        }


                    }

            } catch (IOException e) {
                // An IOException is printed, and the count of items saved before it is still
                // returned.
                e.printStackTrace();
            }

        }
        return  total_news;
    }

    @Override
    protected void onPostExecute(Integer result) {

    }
    @Override
    protected void onCancelled() {

    }
}
