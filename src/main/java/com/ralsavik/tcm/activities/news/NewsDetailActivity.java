/*
 * Shows one news article, chosen by the "newsid" extra, and joins the list's image animation
 * through a shared transition name. onCreate postpones the enter animation, puts the cached
 * thumbnail into the shared image, and then lets the animation run. After that, NewsDetailTask
 * loads the full News, and its onPostExecute calls showNews to fill in the title, date, content,
 * article picture and author details. If the task returns null, only the thumbnail stays visible.
 */
package com.ralsavik.tcm.activities.news;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.models.localstore.News;
import com.ralsavik.tcmmodule.network.GetNewsTask;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewsDetailActivity extends AppCompatActivity {

	private ImageView image = null;
	private TextView title = null;
	private TextView date = null;
	private TextView content = null;
	private ImageView authorImage = null;
	private TextView authorName = null;
	private TextView authorTitle = null;
	private TextView authorExperience = null;
	private boolean isChinese;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // portrait_only is a boolean resource, so resource qualifiers can decide which
        // configurations lock the screen to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // lock to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.activity_news_detail);
        // The animation waits until the thumbnail has been placed just below. Without the wait,
        // the shared image could animate while still empty.
        supportPostponeEnterTransition();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
		Bundle bundle = getIntent().getExtras();
		String newsId = bundle.getString("newsid");
		
		title = (TextView) findViewById(R.id.news_detail_title);
		date = (TextView) findViewById(R.id.news_detail_date);
		content = (TextView) findViewById(R.id.news_detail_content);
        authorImage = (ImageView) findViewById(R.id.news_detail_author_image);
        authorName = (TextView) findViewById(R.id.news_detail_author_name);
        authorTitle = (TextView) findViewById(R.id.news_detail_author_title);
        authorExperience = (TextView) findViewById(R.id.news_detail_author_experience);

		image = (ImageView) findViewById(R.id.news_detail_image);
        // setTransitionName on a View exists only from API 21, so older devices simply skip the
        // shared-element pairing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            //important
            String newsName = bundle.getString("news_transition_name");
            // This must match the name the list row's image carried for the framework to pair the
            // two views.
            image.setTransitionName(newsName);
        }
        // The static thumbnail lookup by id shows an image right away, before the task returns. If
        // it is null, the layout's default image stays.
        Bitmap picBitmap = News.getThumbnailBitmap(this, newsId);
        if (picBitmap != null)
            image.setImageBitmap(picBitmap);
        supportStartPostponedEnterTransition();

		// The task receives the application context and true for isOffline. Its result arrives in
		// onPostExecute.
		new NewsDetailTask(getApplicationContext(), newsId, true).execute();
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation behaves exactly like back, and returning true marks it as handled.
		onBackPressed();
		return true;
	}

	private void showNews(News news){
        // The Chinese choice is worked out again from the country code each time a news item is
        // shown.
        String countryCode = getResources().getConfiguration().locale.getCountry();
        if (countryCode.equals("CN"))
            isChinese = true;
        else
            isChinese = false;

        String strDate = news.date;
        // The raw date is shown first as a fallback. It is then reformatted with the same English
        // parsing and CN or other pattern as the list rows.
        date.setText(strDate);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            Date utcTime = sdf.parse(news.date);
            String pattern;
            if (Locale.getDefault().getCountry().equals("CN"))
                pattern = "yyyy\u5e74MMMd\u65e5, EEE";
            else
                pattern = "EEE, d MMM yyyy";
            strDate = DateUtils.formatUnixTime((int) (utcTime.getTime() / 1000L), pattern);
            date.setText(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        title.setText(news.getTitle(isChinese));
        content.setText(news.getContent(isChinese));

        // When the article picture is available it replaces the thumbnail shown during the
        // animation.
        Bitmap picBitmap = news.article.getPicBitmap(this);
        if (picBitmap != null)
            image.setImageBitmap(picBitmap);

        // Author details are optional. When present, getInfos must give name, title and experience
        // at indexes 0, 1 and 2.
        if (news.author != null){
            List<String> infos = news.author.getInfos(isChinese);
            authorName.setText(infos.get(0));
            authorTitle.setText(infos.get(1));
            authorExperience.setText(infos.get(2));

            Bitmap bitmap = news.author.getAuthorIconBitmap(this);
            if (bitmap != null)
                authorImage.setImageBitmap(bitmap);
        }
	}
	
	/**
	 * This is an inner class, not a static one, so onPostExecute can call showNews on the owning
	 * activity.
	 */
	class NewsDetailTask extends GetNewsTask{
		
		public NewsDetailTask(Context context, String newsId, boolean isOffline) {
			super(context, newsId, isOffline);
		}
		
		@Override
		public void onPostExecute(News news) {
			if (news != null){
				showNews(news);
			}
		}
		
	}
}
