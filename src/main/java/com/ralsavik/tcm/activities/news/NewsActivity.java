/*
 * Lists the stored news items in a vertical RecyclerView and opens the detail screen with a
 * shared-element image animation when a row is tapped. onCreate builds the adapter over an empty
 * list, then appends the items from ProviderQueries, or shows a toast when there are none. A tap
 * marks an unread item as read and refreshes the list, and opening the screen cancels notification
 * 1142. Finishing also starts MainActivity.
 */
package com.ralsavik.tcm.activities.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.notifications.NotificationHelper;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.models.localstore.News;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private NewsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        UiUtils.slideInTransition(this);

        recyclerView = (RecyclerView) findViewById(R.id.news_recycler_view);
        // Row changes never resize the RecyclerView itself, so it can skip measuring itself again
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts with a mutable empty ArrayList because addNews appends into that same
        // list with addAll.
        adapter = new NewsAdapter(NewsActivity.this, new ArrayList<News>(), new NewsAdapter.OnNewsClickListener() {
            @Override
            public void onNewsClick(int position, final News news, final ImageView im) {
                Intent intent = new Intent(getApplicationContext(), NewsDetailActivity.class);
                // The "newsid" key must match the key NewsDetailActivity reads from its extras.
                intent.putExtra("newsid", news.news_id);

                // The adapter gave the row image a transition name taken from the title. That name
                // is passed on so the detail screen can give the same name to its image, which
                // lets the animation pair the two views.
                intent.putExtra("news_transition_name", ViewCompat.getTransitionName(im));
                ActivityOptionsCompat options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(NewsActivity.this, im, ViewCompat.getTransitionName(im));

                // start the new activity
                startActivity(intent, options.toBundle());

                // This changes the News object that the adapter holds, so the full refresh hides
                // that row's unread marker. Items that are already read cause no refresh.
                if (!news.isRead()) {
                    news.setRead(true);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        recyclerView.setAdapter(adapter);

        // A null or empty result leaves the list empty and only shows the toast.
        List<News> newsList = ProviderQueries.getNewsList(this);
        if(newsList != null && newsList.size() > 0){
            adapter.addNews(newsList);
        }
        else {
            Toast.makeText(this, "No news", Toast.LENGTH_SHORT).show();
        }

        NotificationHelper.cancelNotification(this, 1142);
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.slideOutTransition(this);
        // Starting MainActivity after finishing means leaving this screen by back or finish always
        // lands on the main screen.
        startActivity(new Intent(this, MainActivity.class));
    }
}
