/*
 * Connects the Android sync framework to the app's data sync. requestSync asks the framework for
 * an immediate sync of the current account. The framework runs onPerformSync on a background
 * thread, and it hands the work to DataSyncTask.
 */
package com.ralsavik.tcmmodule.managers;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.ralsavik.tcmmodule.util.Logger;

public class TcmSyncAdapter extends AbstractThreadedSyncAdapter {

    Context context;

    ContentResolver resolver;

    public TcmSyncAdapter(final Context context, final boolean autoInitialize) {
        super(context, autoInitialize);

        Log.i("SyncAdapter", "SyncAdapter");
        this.context = context;
        resolver = context.getContentResolver();
    }

    public static void requestSync(Context cxt) {
        Bundle bundle = new Bundle();
        // The manual and expedited extras make the framework run the sync now instead of waiting
        // for its own schedule.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        Logger.logDebug("requestSyncNow:" + AccountHelper.getCurrentAccount(cxt).toString());
        ContentResolver.requestSync(AccountHelper.getCurrentAccount(cxt), "com.ralsavik.tcmmodule.provider", bundle);
    }

    @Override
    public void onPerformSync(final Account account, final Bundle extras, final String authority, final ContentProviderClient provider, final SyncResult syncResult) {
        com.orhanobut.logger.Logger.v("SyncAdapter", "onPerformSync for account[" + account.name + "]");

        new DataSyncTask(context, account).sync((short) 32767);
    }
}
