/*
 * Background task that returns one news item, served from the local content database when its
 * article body is present and otherwise downloaded, saved and returned. A static loading id keeps
 * a second task for the same item from starting another download while one is in flight. When
 * setRead is requested, a cached unread item is updated in the database and a downloaded item is
 * flagged read before saving.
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

import java.io.IOException;

public class GetNewsTask extends AsyncTask<Void, Void, News> {
    private static String _loadingId = null;

    protected final Context _context;
    private final String _newsId;
    private final boolean _setRead;
    public GetNewsTask(Context context, String newsId, boolean setRead) {
        _context = context;
        _newsId = newsId;
        _setRead = setRead;
    }

    @Override
    protected News doInBackground(Void... params) {
        News t = ProviderQueries.getNews(_context, _newsId);
        if (t != null && t.article != null && t.article.content != null) {
            if (!t.isRead() && _setRead)
                ContentDbHelper.updateNewsById(_context, _newsId, 0);

            return t;
        }

        // A concurrent request for the id being downloaded gets null instead of a duplicate fetch.
        if (_loadingId != null && _loadingId.equals(_newsId)) {
            return null;
        }

        Account account = AccountHelper.getCurrentAccount(_context);
        AccountManager accountManager = AccountManager.get(_context);
        if(account != null){
            ServerApiMisc.RespNews response;
            _loadingId = _newsId;
            String userName = account.name;
            String token = accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");

            ServerApiMisc tcmApi = new ServerApiMisc();
            tcmApi.setToken(token);

            try {
                response = tcmApi.getNews(userName, _newsId);
                // When the request fails the local partial record, possibly null, is returned; on
                // success the item is saved and its article picture and author icon are written to
                // files.
                if (response != null && response.isSucceed()) {
                    t = response.news;
                    t.setRead(_setRead);

                    ContentDbHelper.saveNews(_context, t);
                    t.article.savePicRawToFile(_context);
                    t.author.saveAuthorIconRawToFile(_context);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Cleared to an empty string rather than null; either value fails the equality check
            // above for a non-empty id.
            _loadingId = "";
            return t;
        }
        return null;
    }

    @Override
    protected void onPostExecute(News result) {

    }

    @Override
    protected void onCancelled() {
    }
}
