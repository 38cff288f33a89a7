/*
 * Uploads locally stored raw records to the server for one account, marks each record the server
 * accepts as synced, and reports start and end through local broadcasts. syncRawData is the entry
 * point. It guards with a static flag shared by all instances, passes the pending id list through
 * uploadRecord, and always clears the flag and sends the completion broadcast in its finally
 * block. An errcode of 300 from the server triggers refreshAuthToken, which invalidates the stored
 * token and asks the account manager for a new one.
 */
package com.ralsavik.tcmmodule.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcmmodule.models.localstore.RawData;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.util.Logger;

import java.io.IOException;
import java.util.List;

public class RawDataUploader {

    private Context context;
    private AccountManager accountManager;
    private Account account;
    private ContentResolver contentResolver;

    private ServerApiSyncData apiClient;

    /**
     * Shared across instances and true only while syncRawData is running.
     */
    private static boolean uploading;

    public RawDataUploader(Context context, Account account) {
        this.context = context;
        accountManager = AccountManager.get(context);
        this.account = account;
        contentResolver = context.getContentResolver();

        apiClient = new ServerApiSyncData(true);
        // The token is read once, when the uploader is built.
        String token = accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");
        apiClient.setToken(token);
    }

    private void sendBroadcastAction(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isUploading() {
        return uploading;
    }

    public void syncRawData() {
        if (!uploading) {
            uploading = true;
            sendBroadcastAction("com.ralsavik.RawSyncProcessor.ACTION_START_SYNCING");
            try {
                uploadPendingRaw();
            } finally {
                uploading = false;
                sendBroadcastAction("com.ralsavik.RawSyncProcessor.ACTION_SYNC_COMPLETE");
            }
        }
    }

    private void uploadPendingRaw() {
        List<Long> pendingList = ProviderQueries.getNonZeroIds(context);
        // Kept so the final tracking message can compare the pending count before and after the
        // loop.
        int count = pendingList.size();

        while (pendingList.size() > 0) {
            // Taking from the front shrinks the list on each pass, so the loop ends once every id
            // has been tried once. A failed upload is not retried in this run.
            long id = pendingList.remove(0);
            RawData raw = null;
            try {
                raw = ProviderQueries.getRawData(context, id);
            } catch (Exception e) {
                AnalyticsTracker.trackTcmMessage("UPLOAD_RAW", "Error:"+e.getMessage());
            }
            // A record that failed to load is skipped and is not marked synced.
            if (raw != null) {
                boolean result = uploadRecord(id, raw);
                Logger.logDebug("upload Raw:" + result);
                AnalyticsTracker.trackTcmMessage("UPLOAD_RAW", "result:"+result+","+raw.toString());
            }
        }

        if (count > 0) {
            AnalyticsTracker.trackTcmMessage("UPLOAD_RAW_RESULT", "Before Sync count:"+count+", after UnSync count:"+ ProviderQueries.getNonZeroIds(context)
                    .size());
        }
    }

    private boolean uploadRecord(long id, RawData data) {
        ResponseBasic resp = null;
        try {
            resp = apiClient.uploadRawData(account.name, data);
        } catch (IOException e) {
        }
        // Null when the request threw IOException or returned nothing, and the record then stays
        // pending.
        if (resp == null) {
            Logger.logDebug("Error when uploadRawData");
        } else if (resp.isSucceed() || resp.errcode == 500 || resp.errcode == 502) {
            // Errcodes 500 and 502 are handled like success, so the record is marked synced and is
            // not sent again.
            ContentDbHelper.markRawDataSynced(context, id);
            return true;
        } else {
            if (resp.errcode == 300) {
                refreshAuthToken();
            }
            return false;
        }
        return false;
    }

    private void refreshAuthToken() {
        // Returns early when no one is logged in.
        if (!AccountHelper.isLoggedIn(context)) {
            return;
        }
        AccountHelper.logout(context);

        String token = accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");
        accountManager.invalidateAuthToken("com.ralsavik.tcm.authaccount", token);

        // Request a new token; the authenticator may answer with a login intent
        try {
            final AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, "com.ralsavik.tcm.authtoken", null, true, null, null);
            // getResult blocks until the account manager answers, so this must run off the main
            // thread.
            Bundle bnd = future.getResult();
            Intent intent = (Intent) bnd.get(AccountManager.KEY_INTENT);
            // A returned intent means the authenticator needs user input, so it is started to let
            // the user sign in again.
            if (intent != null) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Logger.logDebug(e.getMessage());
        }
    }
}
