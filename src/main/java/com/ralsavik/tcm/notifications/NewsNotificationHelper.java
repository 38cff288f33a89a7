/*
 * Posts the latest-news notification through NotificationHelper and restarts NotificationService
 * for a pending new-mission reminder. showLatestNews reads the newest news through
 * ProviderQueries. startNewsService reads the stored reminder time from SharePreference and sends
 * it to the service, which schedules the post.
 */
package com.ralsavik.tcm.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.news.NewsActivity;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.News;

/**
 * The news notification (1142, cleared by NewsActivity) and the start of NotificationService for a
 * new-mission reminder that TaskFragment stored.
 */
public class NewsNotificationHelper {

    /**
     * Shows the title of the newest stored news; tapping it opens the news list. Nothing is shown
     * when no news is stored.
     */
    public static void showLatestNews(Context context) {
        // A null from getNews ends the method here with no notification.
        News news = ProviderQueries.getNews(context, ProviderQueries.getLatestNewsId(context));
        if (news == null) {
            return;
        }
        // The same language rule as NewsAdapter: the Chinese text only for the CN locale.
        boolean isChinese = context.getResources().getConfiguration().locale.getCountry().equals("CN");
        Intent intent = new Intent(context, NewsActivity.class);
        // Request code 1142 matches the notification id. FLAG_UPDATE_CURRENT reuses a matching
        // PendingIntent, so repeated calls do not create new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1142, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationHelper.showReminder(context, 1142, context.getString(R.string.app_name),
                news.getTitle(isChinese), pendingIntent);
    }

    /**
     * Schedules again the new-mission reminder whose time TaskFragment stored, since the service
     * does not outlive the process. A stored time of 0 means no reminder is wanted.
     */
    public static void startNewsService(Context context) {
        long newTaskStartTime = SharePreference.getNewTaskStartTime(context);
        // Only positive times are sent, so a cleared time of 0 does not start the service at all.
        if (newTaskStartTime > 0) {
            Intent intent = new Intent(context, NotificationService.class);
            intent.setAction(NotificationService.NEW_TASK_NOTIFICATION_ACTION);
            // The start time travels in the end-time extra, the one key the service reads, and the
            // service posts when that moment arrives.
            intent.putExtra(NotificationService.EXTRA_TASK_END_TIME, newTaskStartTime);
            context.startService(intent);
        }
    }
}
