/*
 * Runs firmware updates through the Nordic DFU library's base service, pointing its notification
 * at NotificationActivity. On Android O and later, onCreate registers the DFU notification channel
 * that updateProgressNotification posts to. Each progress update first lets the base class run its
 * own update, then posts a fixed indeterminate notification under id 283.
 */
package com.ralsavik.tcmmodule.engineer.services;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ralsavik.tcmmodule.engineer.activities.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, and the builder below targets
        // NOTIFICATION_CHANNEL_DFU, so the channel has to be created first on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            DfuServiceInitiator.createDfuNotificationChannel(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void updateProgressNotification() {
        super.updateProgressNotification();

        // ongoing, indeterminate notification while the firmware is being updated
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_DFU);
        builder.setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOnlyAlertOnce(true);

        builder.setOngoing(true)
                .setContentTitle("更新韌體中")
                .setContentText("請勿關閉藍牙或程式")
                .setProgress(100,0,true);

        builder.setColor(Color.GRAY);

        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(283, builder.build());
    }

    @Override
    protected boolean isDebug() {
        return true;
    }
}
