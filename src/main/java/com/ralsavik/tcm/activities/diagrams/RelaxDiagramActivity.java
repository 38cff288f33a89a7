/*
 * Shows one day's relaxation diagram for a date passed as epoch milliseconds in the "date" intent
 * extra. onCreate wires the views and reads the unlock level once. onStart uses that level to
 * choose which panels are visible, then asks RecordLoader for the day's DailyReport. A report with
 * relax segments is drawn through showDiagram on the handler. An empty report, a load error or a
 * missing date closes the screen.
 */
package com.ralsavik.tcm.activities.diagrams;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.about.AboutGraphDayViewActivity;
import com.ralsavik.tcm.report.DailyReport;
import com.ralsavik.tcm.services.LoadCallback;
import com.ralsavik.tcm.services.RecordLoader;
import com.ralsavik.tcm.views.RelaxDiagramGraph;
import com.ralsavik.tcmmodule.models.SharePreference;

import java.util.Calendar;

public class RelaxDiagramActivity extends AppCompatActivity {

	private ProgressBar loadingView = null;
	private RelaxDiagramGraph graph = null;
	private TextView restingText = null;
	private ImageView backButton;

	private Handler handler = null;
	/**
	 * Day being shown; it is rebuilt from the intent on every onStart and passed on to the graph.
	 */
	private Calendar date = null;

	private RelativeLayout labelsLayout;
	private FrameLayout basicGraphContainer;
	/**
	 * Read only in onCreate, so a change to the stored level shows up only after the activity is
	 * recreated.
	 */
	private int unlockLevel;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relax_diagram);

		AnalyticsTracker.trackTcm("VIEW_RELAX_DIAGRAM");

		handler = new Handler();

		backButton = findViewById(R.id.relax_diagram_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		loadingView = findViewById(R.id.relax_diagram_loading);
		graph = findViewById(R.id.relax_diagram);
		restingText = findViewById(R.id.relax_diagram_resting);
		basicGraphContainer = findViewById(R.id.stats_detail_relaxation_info_basic_graph);
		labelsLayout = findViewById(R.id.stats_detail_relaxation_info_labels);

		findViewById(R.id.toolbar_title_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				RelaxDiagramActivity.this.startActivity(
						new Intent(RelaxDiagramActivity.this, AboutGraphDayViewActivity.class));
			}
		});

		unlockLevel = SharePreference.getRiViewUnlock(this);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Levels below 2 hide the labels with INVISIBLE, which keeps their space, and leave the
		// basic graph container as the layout defines it. Level 2 and up remove the basic graph
		// (GONE) and show the labels instead.
		if(unlockLevel < 2) {
			labelsLayout.setVisibility(View.INVISIBLE);
		}
		else {
			basicGraphContainer.setVisibility(View.GONE);
			labelsLayout.setVisibility(View.VISIBLE);
		}

		Intent intent = getIntent();
		// A missing extra reads as the default 0. A missing date and a timestamp of exactly 0
		// therefore both close the screen before anything loads.
		long millis = intent.getLongExtra("date", 0);
		if(millis == 0) {
			finish();
			return;
		}
		date = Calendar.getInstance();
		date.setTimeInMillis(millis);

		// Runs on every onStart, so coming back to the screen loads the report again.
		RecordLoader.loadDailyReport(this, new LoadCallback() {
			@Override
			public void onStart(Object input) {
				super.onStart(input);
			}

			@Override
			public void onSuccess(Object result) {
				DailyReport report = (DailyReport)result;
				// A day without relax segments has nothing to plot, so the screen closes rather
				// than draw an empty graph.
				if(report.relaxSegments.size() == 0) {
					RelaxDiagramActivity.this.finish();
				}
				else {
					showDiagram(date, report);
				}
			}

			@Override
			public void onError(Exception error) {
				error.printStackTrace();
				RelaxDiagramActivity.this.finish();
			}
		}, date);
	}

	/**
	 * Posting through the handler created in onCreate runs the view changes on that handler's
	 * thread, whatever thread the load callback arrives on. Example: level 3 with restHeartRate 58
	 * shows the resting text; level 2, or a rate of 0, leaves it invisible.
	 */
	private void showDiagram(final Calendar calendar, final DailyReport result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadingView.setVisibility(View.GONE);
				graph.setData(calendar, result);
				// The resting value is only shown from unlock level 3 on
				if(result.restHeartRate != 0 && unlockLevel >= 3) {
					restingText.setVisibility(View.VISIBLE);
					restingText.setText(getString(R.string.stats_relax_ri_diagram_resting, result.restHeartRate));
				}
				else {
					restingText.setVisibility(View.INVISIBLE);
				}

			}
		});
	}

}
