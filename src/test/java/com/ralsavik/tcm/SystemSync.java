/*
 * Stands in for the system's sync manager in tests. An app asks for a sync through
 * ContentResolver, and Robolectric only counts those requests; takeRequest checks the count and
 * clears it. start then runs the sync the way the system would: it binds BaseSyncService, calls
 * startSync as the system uid and hands back a latch that the adapter's finish callback opens.
 * Callers are expected to take the request first and then await the latch.
 */
package com.ralsavik.tcm;

import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import com.ralsavik.tcmmodule.managers.BaseSyncService;

import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/** Test helper: Android's sync manager running the app's sync adapter, as the system does. */
public final class SystemSync {
    /**
     * Sync requests are counted per account and authority, so this must equal the authority the
     * app passes when it asks for a sync.
     */
    private static final String AUTHORITY = "com.ralsavik.tcmmodule.provider";

    private SystemSync() {}

    /** Takes the sync the app requested for the account; fails if it requested none. */
    public static void takeRequest(Account account) {
        // The status is null when no sync was ever requested for this pair.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        assertTrue("no sync requested", status != null && status.syncRequests > 0);
        // Clearing the count makes a later takeRequest fail unless the app asks again, so each
        // request is matched once.
        status.syncRequests = 0;
    }

    /** Binds the app's sync service and starts its adapter for the account; the latch opens when the sync ends. */
    public static CountDownLatch start(Account account) throws Exception {
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(BaseSyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
        // startSync may return before the sync is over, so callers wait on this latch; it opens
        // only when onFinished is called.
        CountDownLatch done = new CountDownLatch(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);   // the sync manager is the caller
        adapter.startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() {}
            @Override public void onFinished(SyncResult result) { done.countDown(); }
        }, AUTHORITY, account, new Bundle());
        // Resets the calling identity, so code that runs after this is not taken to come from the
        // system.
        ShadowBinder.reset();
        return done;
    }
}
