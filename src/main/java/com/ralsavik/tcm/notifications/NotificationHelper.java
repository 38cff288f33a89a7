/*
 * Builds notifications for the app's two channels. build and buildProgressNotification return
 * Notification objects that the services post themselves, both tapping through to openMain.
 * showReminder creates the reminder channel when needed and posts at once. The service channel is
 * not created here, so on Android 8 and later those notifications show only after the owning
 * service has created it.
 */
package com.ralsavik.tcm.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;

/**
 * Builds and cancels the app's notifications. The service notifications (id 200 of RtMonitorService
 * and AnalysisService) go to the channel those services create. The reminders (1140 new mission,
 * 1142 latest news) go to a channel of their own, created here when first used.
 */
public class NotificationHelper {
    /**
     * Must match the channel id that RtMonitorService and AnalysisService register.
     */
    static final String SERVICE_CHANNEL_ID = "com.ralsavik.tcm.RtMonitorService";
    static final String REMINDER_CHANNEL_ID = "com.ralsavik.tcm.Reminder";

    /**
     * The notification of RtMonitorService. A progress above 0 is drawn as a bar out of 100.
     * constant makes it ongoing, so it cannot be swiped away. Tapping it opens MainActivity.
     */
    public static Notification build(Context context, String title, String message, int progress,
                                     boolean constant) {
        // setOnlyAlertOnce keeps repeated updates under the same id from sounding again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, SERVICE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_ecg_at202_notify)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(constant)
                .setOnlyAlertOnce(true)
                .setContentIntent(openMain(context));
        // A progress of 0 or below shows no bar; 40 draws a bar 40 percent full.
        if (progress > 0) {
            builder.setProgress(100, progress, false);
        }
        return builder.build();
    }

    /**
     * The notification of AnalysisService. indeterminate draws a running bar; otherwise a progress
     * above 0 is drawn out of 100 and a finished step (progress 0) shows no bar.
     */
    public static Notification buildProgressNotification(Context context, String title, String text,
                                                         int progress, boolean indeterminate) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, SERVICE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_ecg_at202_notify)
                .setContentTitle(title)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setContentIntent(openMain(context));
        if (indeterminate) {
            // A maximum of 0 with indeterminate set draws the running bar, and the progress value
            // is ignored in this branch.
            builder.setProgress(0, 0, true);
        } else if (progress > 0) {
            builder.setProgress(100, progress, false);
        }
        return builder.build();
    }

    public static void cancelNotification(Context context, int id) {
        // Cancelling an id that is not shown does nothing.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    /**
     * Posts a reminder that is removed when tapped.
     */
    static void showReminder(Context context, int id, String title, String text, PendingIntent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating an existing channel again keeps the user's
        // settings for it, so it is done on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(REMINDER_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = new NotificationCompat.Builder(context, REMINDER_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .build();
        // Posting with an id already shown replaces that notification, so there is at most one of
        // each reminder.
        manager.notify(id, notification);
    }

    static PendingIntent openMain(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with the same intent for every caller means all these notifications share
        // one PendingIntent.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
