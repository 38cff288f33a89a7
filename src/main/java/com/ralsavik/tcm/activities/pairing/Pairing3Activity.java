/*
 * Runs the device-pairing screen. On each start before success, it registers a local broadcast
 * receiver, starts and binds DevicePairService, and starts the progress counter. The binder then
 * requests pairing. Broadcasts move the screen through the confirm step, the wrong-device state,
 * completion and the timeout dialog. The result code tells the caller the outcome: 1 after
 * quitting or reporting that nothing happened, RESULT_OK on start and on timeout, and
 * RESULT_CANCELED after completion. onStop unbinds and unregisters. The completed flag stops a
 * later onStart from doing all of this again.
 */
package com.ralsavik.tcm.activities.pairing;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.chart.views.ProgressTextView;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.services.DevicePairService;
import com.ralsavik.tcm.util.ConfirmListener;
import com.ralsavik.tcm.util.ErrorDialog;
import com.ralsavik.tcmmodule.models.SharePreference;

public class Pairing3Activity extends BaseActivity {
    private Handler handler = null;
    private ViewGroup confirmView = null;
    private ViewGroup successView = null;
    private ProgressTextView counterView = null;
    
    private ErrorDialog wrongDialog;
    private ErrorDialog timeoutDialog;

    private TextView noneButton;

    /**
     * Set only by showCompleted. Once true, onStart returns at once, so a finished pairing is
     * never restarted when the screen comes back.
     */
    private boolean completed = false;
    /**
     * Records that bindService was called, so onStop unbinds only once for each start that bound.
     */
    private boolean bound = false;

    /**
     * Pairing begins only here, when the bind delivers the binder. The binder is cast to
     * DevicePairService.PairingBinder, so binding any other service here would throw
     * ClassCastException. Disconnects are ignored.
     */
    private ServiceConnection serviceConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder ) {
            DevicePairService.PairingBinder pairingBinder = (DevicePairService.PairingBinder) binder;
            pairingBinder.requestPairing();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_3);
        handler = new Handler();

        // The quit link ends the screen at once with result code 1 and shows no dialog.
        TextView stepText = (TextView) findViewById(R.id.pairing3_confirm_quit);
        stepText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1);
                finish();
            }
        });

        confirmView = (ViewGroup) findViewById(R.id.stats_pairing3_confirm);
        successView = (ViewGroup) findViewById(R.id.stats_pairing3_success);
        counterView = (ProgressTextView) findViewById(R.id.pairing3_counter);
        noneButton = (TextView) findViewById(R.id.pairing3_nothing);
        // Reports the same result code 1 as quitting, but the activity finishes only when the user
        // confirms the dialog.
        noneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1);
                showWrongDialog();
            }
        });
    }

    @Override
    protected void onStart(){
        super.onStart();
        if (completed) {
            return;
        }
        // Runs on every start until pairing completes, so a result set by an earlier visit is
        // reset to RESULT_OK whenever the activity comes back to the foreground.
        setResult(RESULT_OK);
        // A fresh receiver is made on each start and cleared in onStop, so registrations do not
        // pile up over start/stop cycles. Only four of the registered actions have a branch in
        // ActionReceiver. The others reach it but change nothing on screen.
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kiipo.DevicePairService.ACTION_STARTSCAN");
        filter.addAction("com.kiipo.DevicePairService.ACTION_STOPSCAN");
        filter.addAction("com.kiipo.DevicePairService.ACTION_SERVICETIMEOUT");
        filter.addAction("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFING");
        filter.addAction("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFIED");
        filter.addAction("com.kiipo.AT202Service.ACTION_DEVICEINFOREADY");
        filter.addAction("com.kiipo.AT202Service.ACTION_DEVICESETTIME");
        filter.addAction("com.kiipo.AT202Service.ACTION_WRONGDEVICE");
        filter.addAction("com.kiipo.AT202Service.ACTION_DISCONNECTED");
        filter.addAction("com.kiipo.AT202Service.ACTION_CONNECTIONERROR");
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);

        // The service is started before it is bound. The bind flags are 0, without
        // BIND_AUTO_CREATE, so the bind does not create the service by itself.
        Intent serviceIntent = new Intent(Pairing3Activity.this, DevicePairService.class);
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, 0);
        bound = true;
        // The counter restarts on every start that gets this far. showConfirmStep and
        // showCompleted hide it later.
        counterView.attachWithDuration(null, 20, 0, 0, 20000);
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Unbinding does not stop the started service. With the receiver removed, broadcasts sent
        // while the screen is stopped never reach it.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
        if(actionReceiver!= null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
    }

    /**
     * Reached on the verifying broadcast. The counter gives way to the "nothing happened" button,
     * which lets the user give up on this step.
     */
    private void showConfirmStep(){
        AnalyticsTracker.trackTcm("PAIRING_CONFIRM");
        confirmView.setVisibility(View.VISIBLE);
        counterView.setVisibility(View.GONE);
        noneButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides {@link #confirmView} when a wrong device is reported.
     */
    private void showWrongDevice() {
        AnalyticsTracker.trackTcm("PAIRING_WRONG");
        confirmView.setVisibility(View.GONE);
    }

    /**
     * Pairing process completes.
     */
    private void showCompleted(){
        // The receiver is removed first, so a later timeout or wrong-device broadcast cannot
        // change the success screen. The null check in onStop then skips it.
        if(actionReceiver!= null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
        counterView.setVisibility(View.GONE);
        noneButton.setVisibility(View.GONE);
        AnalyticsTracker.trackTcm("PAIRING_COMPLETED");
        // Completion reports RESULT_CANCELED, while onStart and showTimeout report RESULT_OK.
        // Callers must read the codes this way round.
        setResult(RESULT_CANCELED);
        completed = true;
        successView.setVisibility(View.VISIBLE);
        View largeToastLayout = successView.findViewById(R.id.large_actionable_toast_layout);
        largeToastLayout.setVisibility(View.VISIBLE);
        ((TextView)Pairing3Activity.this.findViewById(
                R.id.large_actionable_toast_text)).setText(R.string.pairing3_success_next);
        Animation animation = AnimationUtils.loadAnimation(Pairing3Activity.this,
                R.anim.move_from_bottom);
        animation.setDuration(1000);
        largeToastLayout.startAnimation(animation);
        // The toast button is the only exit from the success view besides the back key.
        successView.findViewById(R.id.large_actionable_toast_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Pairing3Activity.this.finish();
                        SharePreference.getKitMode(Pairing3Activity.this);
                    }
                });

    }

    /**
     * The result is RESULT_OK here, the same value onStart sets. The dialog's confirm then
     * finishes the activity.
     */
    private void showTimeout() {
        AnalyticsTracker.trackTcm("PAIRING_TIMEOUT");
        setResult(RESULT_OK);
        showTimeoutDialog();
    }

    private void showTimeoutDialog(){
        timeoutDialog = new
                ErrorDialog(this,getString(R.string.pairing3_timeout_title ),getString(R.string.pairing3_timeout_text));
        timeoutDialog.setButtonText(getString(R.string.pairing3_timeout_ok));
        timeoutDialog.setOnClickListener(new ConfirmListener() {
            @Override
            public void onConfirm() {
                timeoutDialog.dismiss();
                finish();
            }
        });

        timeoutDialog.show();
    }
    private void showWrongDialog(){
        wrongDialog = new ErrorDialog(this,getString(R.string.pairing3_something_wrong_title)
                ,getString(R.string.pairing3_something_wrong_description));
        wrongDialog.setButtonText(getString(R.string.pairing3_something_wrong_ok));
        wrongDialog.setOnClickListener(new ConfirmListener() {
            @Override
            public void onConfirm() {
                wrongDialog.dismiss();
                finish();
            }
        });
        wrongDialog.show();

    }

    private ActionReceiver actionReceiver;

    /**
     * LocalBroadcastManager delivers on the main thread, so these branches may touch views
     * directly.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.kiipo.AT202Service.ACTION_WRONGDEVICE".equals(intent.getAction())) {
                showWrongDevice();
            } else if ("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFING".equals(intent.getAction())) {
                showConfirmStep();
            } else if ("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFIED".equals(intent.getAction())) {
                showCompleted();
            }else if ("com.kiipo.DevicePairService.ACTION_SERVICETIMEOUT".equals(intent.getAction())){
                showTimeout();
            }
        }
    }
}
