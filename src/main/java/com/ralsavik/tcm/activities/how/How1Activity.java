/*
 * Starts the how-to sequence. The next button shows a warning dialog, and confirming it starts
 * How2Activity for a result. When the sequence reports RESULT_OK or RESULT_CANCELED back, this
 * screen passes the same code to its own caller and closes with the slide-out transition. The
 * later and back buttons only close this screen.
 */
package com.ralsavik.tcm.activities.how;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.util.ConfirmListener;
import com.ralsavik.tcm.util.ErrorDialog;
import com.ralsavik.tcm.util.UiUtils;

public class How1Activity extends BaseActivity {

	/**
	 * Kept as a field so the confirm listener can dismiss the same dialog it belongs to.
	 */
	private ErrorDialog warningDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsTracker.trackTcm("VIEW_HOW");
		UiUtils.slideInTransition(this);

		setContentView(R.layout.activity_how_1);

		Button nextButton = (Button)findViewById(R.id.how1_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWarningDialog();
			}
		} );

		TextView laterButton = (TextView)findViewById(R.id.how1_later);
		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No setResult is called here, so a caller waiting for a result gets Android's
				// default RESULT_CANCELED.
				How1Activity.this.finish();
				UiUtils.slideOutTransition(How1Activity.this);
			}
		});

		ImageView backButton  = (ImageView)findViewById(R.id.how1_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				How1Activity.this.finish();
				UiUtils.slideOutTransition(How1Activity.this);
			}
		});

	}

	private void showWarningDialog() {
		warningDialog = new ErrorDialog(
				this,
				getString(R.string.how1_warning_title),
				getString(R.string.how1_warning_description));

		warningDialog.setButtonText(getString(R.string.how1_warning_ok));
		warningDialog.setOnClickListener(new ConfirmListener() {
			@Override
			public void onConfirm() {
				warningDialog.dismiss();
				openHow2();

			}
		});

		warningDialog.show();
	}

	private void openHow2() {
		Intent intent = new Intent(this, How2Activity.class);
		// Request code 1 is the only one onActivityResult reacts to.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 1) {
			// Code 100, which the later steps return on back, matches neither branch. This screen
			// stays open, and the user is back at the start of the sequence.
			if(resultCode == RESULT_CANCELED || resultCode == RESULT_OK) {
				setResult(resultCode);
				finish();
				UiUtils.slideOutTransition(How1Activity.this);
			}
		}

	}
}
