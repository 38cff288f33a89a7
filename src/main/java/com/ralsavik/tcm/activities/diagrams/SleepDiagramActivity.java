/*
 * Shows the diagram of one sleep segment picked from a day's DailyReport. The intent carries the
 * day as epoch milliseconds in "date" and the segment position in "index". onStart reads both and
 * loads the report through RecordLoader. It then either hands the chosen segment to showData or
 * closes the screen when the date is missing, the index is out of range or loading fails.
 */
package com.ralsavik.tcm.activities.diagrams;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.about.AboutGraphSleepActivity;
import com.ralsavik.tcm.report.DailyReport;
import com.ralsavik.tcm.report.SleepSegment;
import com.ralsavik.tcm.services.LoadCallback;
import com.ralsavik.tcm.services.RecordLoader;
import com.ralsavik.tcm.views.SleepDiagramGraph;
import com.ralsavik.tcmmodule.managers.ViewLevelManager;

import java.util.Calendar;

public class SleepDiagramActivity extends AppCompatActivity {

	private ProgressBar loadingView = null;
	private SleepDiagramGraph graph = null;

	private Handler handler = null;
	/**
	 * Zero-based position in the report's sleepSegments. It defaults to the first segment when the
	 * extra is absent.
	 */
	private int index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleep_diagram);

		AnalyticsTracker.trackTcm("VIEW_SLEEP_DIAGRAM");

		handler = new Handler();

		loadingView = findViewById(R.id.sleep_diagram_loading);
		graph = findViewById(R.id.sleep_diagram);

		// At sleep unlock level 0 the posture legend is removed from the layout entirely.
		if (ViewLevelManager.getSleepViewUnlock(this) == 0) {
			LinearLayout postureTag = findViewById(R.id.sleep_diagram_posture_tag);
			postureTag.setVisibility(View.GONE);
		}

		findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SleepDiagramActivity.this.finish();
			}
		});

		findViewById(R.id.toolbar_graph_sleep_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SleepDiagramActivity.this.startActivity(
						new Intent(SleepDiagramActivity.this, AboutGraphSleepActivity.class));
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = getIntent();
		// A missing date extra reads as 0 and closes the screen before any load is started.
		long millis = intent.getLongExtra("date", 0);
		if(millis == 0) {
			finish();
			return;
		}
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(millis);
		index = intent.getIntExtra("index", 0);

		RecordLoader.loadDailyReport(this, new LoadCallback() {
			@Override
			public void onStart(Object input) {
				super.onStart(input);
			}

			@Override
			public void onSuccess(Object result) {
				DailyReport report = (DailyReport)result;
				// Example: with two segments, index 1 draws the second one, while index 2 meets
				// size <= index and closes the screen.
				if(report.sleepSegments.size() <= index) {
					SleepDiagramActivity.this.finish();
				}
				else {
					showData(report.sleepSegments.get(index));
				}
			}

			@Override
			public void onError(Exception error) {
				error.printStackTrace();
				SleepDiagramActivity.this.finish();
			}
		}, date);
	}

	/**
	 * Posts to the handler made in onCreate, so the progress bar is hidden and the graph filled on
	 * that handler's thread.
	 */
	private void showData(final SleepSegment segment) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadingView.setVisibility(View.GONE);
				graph.setData(segment);
			}
		});
	}

}
