/*
 * Holds at most one pending reminder on a Handler. Each start command removes the previous post
 * and schedules newTaskReminder for the given end time. When it runs, it posts notification 1140
 * through NotificationHelper, clears the stored time and stops the service. START_NOT_STICKY means
 * the system does not restart the service after its process dies, which is why
 * NewsNotificationHelper.startNewsService sends the stored time again.
 */
package com.ralsavik.tcm.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.models.SharePreference;

/**
 * Posts the new-mission reminder (notification 1140) when the current mission ends. TaskFragment
 * starts it with NEW_TASK_NOTIFICATION_ACTION and the end time in "current_task_end_time" (epoch
 * milliseconds), and stops it when no reminder is wanted; stopping drops a pending reminder.
 */
public class NotificationService extends Service {
    public static final String NEW_TASK_NOTIFICATION_ACTION = "NEW_TASK_NOTIFICATION_ACTION";
    public static final String EXTRA_TASK_END_TIME = "current_task_end_time";

    /**
     * Created on the service's main thread, so the reminder runs there too.
     */
    private final Handler handler = new Handler();

    private final Runnable newTaskReminder = new Runnable() {
        @Override
        public void run() {
            NotificationHelper.showReminder(NotificationService.this, 1140,
                    getString(R.string.app_name), getString(R.string.task_x_title_text),
                    NotificationHelper.openMain(NotificationService.this));
            // The stored time is what NewsNotificationHelper.startNewsService restores from, so it
            // is cleared once the reminder has been shown.
            SharePreference.setNewTaskStartTime(NotificationService.this, 0L);
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && NEW_TASK_NOTIFICATION_ACTION.equals(intent.getAction())) {
            long endTime = intent.getLongExtra(EXTRA_TASK_END_TIME, 0L);
            // Removing first makes a new start replace the earlier reminder instead of adding a
            // second one. A time of 0 only cancels.
            handler.removeCallbacks(newTaskReminder);
            if (endTime > 0) {
                // A time already past posts the reminder at once.
                handler.postDelayed(newTaskReminder, Math.max(0L, endTime - System.currentTimeMillis()));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Without this the Handler would still run the reminder after the service is destroyed.
        handler.removeCallbacks(newTaskReminder);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
