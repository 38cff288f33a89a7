/*
 * Last how-to step: it plays a one-shot animation and, while visible, keeps the RR setting of a
 * running RtMonitorService in line with whether that service is recording ECG. The service binder
 * arrives through the connection, and later recording-state changes arrive through a local
 * broadcast receiver. Both are set up in onStart and torn down in onStop. Next returns RESULT_OK
 * and later returns RESULT_CANCELED, and either one closes the whole how-to chain. Back returns
 * 100 and closes only this step.
 */
package com.ralsavik.tcm.activities.how;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.services.RtMonitorService;

public class How5Activity extends BaseActivity {

	private Button nextButton = null;
	private IntentFilter filter = null;
	private RecordingReceiver receiver = null;
	/**
	 * Null until onServiceConnected runs; the button handler and the receiver check for null
	 * before using it.
	 */
	private RtMonitorService.ServiceBinder recordingService;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			recordingService = (RtMonitorService.ServiceBinder)service;
			// RR is enabled when ECG is recording at bind time and disabled otherwise, so the flag
			// starts in step with the service's current state.
			if(recordingService.isEcgRecording()) {
				recordingService.setRrEnabled(true);
			}
			else {
				recordingService.setRrEnabled(false);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	private LottieAnimationView animationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_5);

		ImageView backButton = (ImageView)findViewById(R.id.how5_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				How5Activity.this.setResult(100);
				How5Activity.this.finish();
			}
		});

		animationView = (LottieAnimationView) findViewById(R.id.animation_view);
		animationView.setAnimation("step4.json");
		// Plays once rather than looping, unlike the earlier steps.
		animationView.loop(false);
		animationView.playAnimation();

		TextView unlockButton = (TextView)findViewById(R.id.how5_later);
		unlockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				How5Activity.this.setResult(RESULT_CANCELED);
				How5Activity.this.finish();
			}
		});

		nextButton = (Button)findViewById(R.id.how5_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the service is bound and recording, RR is set on again just before the
				// screen closes with RESULT_OK.
				if(recordingService != null && recordingService.isEcgRecording()) {
					recordingService.setRrEnabled(true);
				}

				How5Activity.this.setResult(RESULT_OK);
				How5Activity.this.finish();
			}
		});

	}

	@Override
	public void onBackPressed() {
		setResult(100);
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerRecordingReceiver();
		// Flags 0 leaves out BIND_AUTO_CREATE, so this binds only to a service that already exists
		// and never starts one.
		bindService(new Intent(How5Activity.this, RtMonitorService.class), connection, 0);
		animationView.playAnimation();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Undoes both registrations made in onStart, so each onStart/onStop pair binds and
		// registers exactly once.
		unbindService(connection);
		unregisterRecordingReceiver();
		animationView.cancelAnimation();
	}

	private void registerRecordingReceiver() {

		ensureFilter();

		// The receiver is created once and reused across onStart calls; ensureFilter likewise
		// builds the filter only once.
		if(receiver == null) {
			receiver = new RecordingReceiver();
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	private void unregisterRecordingReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	private void ensureFilter() {
		if(filter == null) {
			filter = new IntentFilter();
			filter.addAction("com.kiipo.RtMonitorService.ACTION_ECGRECORDING_STATE");
		}
	}

	private class RecordingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.kiipo.RtMonitorService.ACTION_ECGRECORDING_STATE".equals(intent.getAction())) {
				// Broadcasts that arrive before the binder are dropped, because onServiceConnected
				// then sets the flag from the service's own state.
				if(recordingService == null) {
					return;
				}
				// The "RECDING" extra defaults to false, so a broadcast without it turns RR off.
				if(intent.getBooleanExtra("RECDING", false) == true) {
					recordingService.setRrEnabled(true);
				}
				else {
					recordingService.setRrEnabled(false);
				}
			}
		}
	}
}
