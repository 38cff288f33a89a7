/*
 * Exposes one process-wide TcmSyncAdapter to the sync framework. The static adapter is built under
 * syncLock, with the application context, on the first onCreate in the process. Every bind returns
 * that adapter's binder.
 */
package com.ralsavik.tcmmodule.managers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BaseSyncService extends Service {
    private static TcmSyncAdapter syncAdapter = null;
    private static final Object syncLock = new Object();

    public BaseSyncService() {
    }

    @Override
    public void onCreate() {
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new TcmSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
