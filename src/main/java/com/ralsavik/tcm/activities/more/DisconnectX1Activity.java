/*
 * Guides the user through disconnecting the paired monitor device, choosing views and dialogs from
 * the state of the bound RtMonitorService. onResume starts the service when a device address is
 * saved, registers a local broadcast receiver and binds; onStop undoes the binding and the
 * receiver. Service broadcasts and the binder's getters feed updateViews, which posts a redraw
 * choosing among the not-connected, take-off, uncompleted-backup and completed-backup views.
 * Backup progress comes from read-progress broadcasts, then a simulated climb from 83 percent,
 * with a 12 s refresh timer as a fallback when updates stop. The dialogs lead into one another and
 * end in a done dialog that finishes with result code 51.
 */
package com.ralsavik.tcm.activities.more;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.util.ConfirmDialog;
import com.ralsavik.tcm.util.ConfirmListener;
import com.ralsavik.tcm.util.ErrorDialog;
import com.ralsavik.tcm.services.RtMonitorService;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.models.SharePreference;

public class DisconnectX1Activity extends BaseActivity {
    /**
     * Created in onCreate on the main thread. Every delayed runnable and every updateViews redraw
     * goes through it, which is why removeCallbacks can cancel them.
     */
    private Handler handler;

    private LinearLayout connectingLayout;
    private ProgressBar connectingProgressBar;
    private LinearLayout backupProgressLayout;
    private LinearLayout uncompletedBackupLayout;
    private ProgressBar backupProgressBar;
    private TextView backupPercentText;
    private LinearLayout completedBackupLayout;
    private TextView takeOffText;
    private TextView withoutConnectingText;
    private Button disconnectWithoutBackupButton;
    private Button disconnectAnywayButton;
    private Button disconnectWithoutConnectingButton;

    private ConfirmDialog disconnectAnywayDialog;
    private ConfirmDialog withoutBackupDialog;
    private ConfirmDialog withoutConnectingDialog;
    private ErrorDialog doneDialog;

    /**
     * Set when the service connects and cleared on disconnection and in onStop. Each use checks it
     * for null and falls back to the not-connected views or the without-connecting dialog.
     */
    private RtMonitorService.ServiceBinder rtService;
    private StatusReceiver statusReceiver = null;
    private IntentFilter intentFilter;

    /**
     * Set when the take-off view is drawn for a recording device. The next recording-state
     * broadcast then resets the bar to 0 and shows the uncompleted backup view instead of the
     * completed one.
     */
    private boolean awaitingBackup = false;
    /**
     * Holds the result of bindService, so onStop only unbinds after a bind that was accepted.
     */
    private boolean bound = false;
    private ShowWithoutConnectingDialogRunnable withoutConnectingRunnable = new ShowWithoutConnectingDialogRunnable();
    private ShowConnectingRunnable showConnectingRunnable = new ShowConnectingRunnable();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            rtService = (RtMonitorService.ServiceBinder) binder;
            // A ready device has its status refreshed and recording paused. Otherwise the
            // spinner shows and a rescan starts; after 5 s the connecting layout appears unless
            // ACTION_DEVICEINFOREADY removes that runnable first.
            if (rtService.isDeviceReady()) {
                rtService.refreshStatus();
                rtService.pauseRecording();
            } else {
                connectingLayout.setVisibility(View.GONE);
                connectingProgressBar.setVisibility(View.VISIBLE);
                rtService.rescanIfDisconnected();
                handler.postDelayed(showConnectingRunnable, 5000);
            }
            // Drawn with connecting set to false, so a connected device that is not recording
            // first shows the completed backup view.
            updateViews(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binder is dropped here; bound stays true, so onStop still unbinds.
            rtService = null;
        }
    };

    /**
     * Simulated progress between ACTION_PARSEDATADONE and ACTION_ALLANALYSCOMPLETE. It adds one
     * percent every 1.5 s while the bound service reports isAnalysing() as true. If the
     * service is missing or returns false, the timers stop and the views are redrawn.
     */
    private class ProgressRunnable implements Runnable {
        /**
         * Starts at 0 and is set to 83 by ACTION_PARSEDATADONE. run raises it before drawing.
         */
        int progress;
        /**
         * Values of 100 or more are ignored, so the value kept is at most 99 and the next step
         * draws at most 100.
         */
        public void setProgressValue(int value){
            if(value<100) {
                progress=value;
             }
         }

        @Override
        public void run() {
            // Each step restarts the 12 s refresh timer, so refreshRunnable only redraws if the
            // steps stop for that long.
            setProgressTimeout(true);
            backupProgressBar.setProgress(++progress);
            backupPercentText.setText(progress+"%");
            // Starting from 83, the steps draw 84 through 99. At 99 no further step is posted and
            // the refresh timer is left armed, so the views are redrawn 12 s later unless the
            // analysis-complete broadcast comes first.
            if(progress<99){
                if(rtService!=null && rtService.isAnalysing()){
                    handler.postDelayed(progressRunnable, 1500);
                } else {
                    setProgressTimeout(false);
                    updateViews(false);
                }
            }
        }
    }
    private ProgressRunnable progressRunnable = new ProgressRunnable();

    private class ShowConnectingRunnable implements Runnable {

        @Override
        public void run() {
            // Posted 5 s after binding to a device that is not ready; it swaps the spinner for the
            // connecting layout.
            connectingLayout.setVisibility(View.VISIBLE);
            connectingProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Posted by setProgressTimeout(true). It redraws with connecting set to false when no progress
     * has arrived for 12 s.
     */
    private class RefreshRunnable implements Runnable {

        @Override
        public void run() {
            updateViews(false);
        }
    }
    private RefreshRunnable refreshRunnable = new RefreshRunnable();


    /**
     * Posted 2 s after a depair request that returned true. showDisconnectDoneDialog removes it,
     * so the dialog only opens if the done dialog has not appeared within that time.
     */
    private class ShowWithoutConnectingDialogRunnable implements Runnable {


        @Override
        public void run() {
            showWithoutConnectingDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disconnect_x1);

        handler = new Handler();

        connectingLayout = (LinearLayout) findViewById(R.id.disconnect_x1_layout);
        connectingProgressBar = (ProgressBar) findViewById(R.id.connecting_x1_progress_bar);
        backupProgressLayout = (LinearLayout) findViewById(R.id.backup_progress_layout);
        uncompletedBackupLayout = (LinearLayout) findViewById(R.id.uncompleted_back_up_progress);
        backupProgressBar = (ProgressBar) findViewById(R.id.disconnect_x1_back_up_progress_bar);
        backupPercentText = (TextView) findViewById(R.id.disconnect_x1_back_up_percent);
        completedBackupLayout = (LinearLayout) findViewById(R.id.completed_back_up_progress);
        withoutConnectingText = (TextView) findViewById(R.id.disconnect_without_connecting_x1_text);
        disconnectWithoutBackupButton = (Button) findViewById(R.id.disconnect_without_backup);
        disconnectAnywayButton = (Button) findViewById(R.id.disconnect_anyway);
        disconnectWithoutConnectingButton = (Button) findViewById(R.id.disconnect_without_connecting_x1);
        takeOffText = (TextView) findViewById(R.id.take_off_x1);

        // The filter is also requested in registerStatusReceiver, but initIntentFilter builds it
        // only once.
        initIntentFilter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The service is started only when a device address is saved and no binder is held. Since
        // onStop clears rtService, this check runs again on each resume.
        String address = SharePreference.getMac(this);
        if (address!=null && !address.isEmpty()
                && rtService==null){
            final Intent service = new Intent(DisconnectX1Activity.this, RtMonitorService.class);
            String name = SharePreference.getDeviceName(getApplication());
            service.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS", address);
            service.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME", name);
            startService(service);
        }
        registerStatusReceiver();
        // Flags of 0 leave out BIND_AUTO_CREATE, so the binding only connects to a service that is
        // already running, such as the one started just above.
        bound = bindService(new Intent(DisconnectX1Activity.this, RtMonitorService.class), serviceConnection, 0);
    }

    @Override
    protected void onStop() {
        // unbindService is called whenever onResume bound, connected or not. rtService is cleared
        // either way, so onResume will start the service again. While stopped, broadcasts are not
        // received.
        super.onStop();
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
        rtService = null;
        unregisterStatusReceiver();
    }

    /**
     * Opened from the completed backup view. On confirm, a missing binder or a lost connection
     * leads to the without-connecting dialog. A connected device is asked to depair: if
     * depairIfPaired returns true, the without-connecting dialog follows in 2 s unless the done
     * dialog cancels it; otherwise the without-backup dialog opens.
     */
    private void showDisconnectAnywayDialog() {
        disconnectAnywayDialog = new ConfirmDialog(
                DisconnectX1Activity.this,
                getString(R.string.disconnect_x1_disconnect_anyway_dialog_title),
                getString(R.string.disconnect_x1_disconnect_anyway_dialog_description));
        disconnectAnywayDialog.setConfirmButtonText(getString(R.string.disconnect_x1_disconnect_anyway_dialog_yes));
        disconnectAnywayDialog.setCancelButtonText(getString(R.string.disconnect_x1_disconnect_anyway_dialog_no));
        disconnectAnywayDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                disconnectAnywayDialog.dismiss();
                if (rtService!=null) {
                    if (!rtService.isConnected()){
                        showWithoutConnectingDialog();
                    } else {
                        if (rtService.depairIfPaired(true)) {
                            handler.postDelayed(withoutConnectingRunnable, 2000);
                        } else {
                            showWithoutBackupDialog();
                        }
                    }
                } else {
                    showWithoutConnectingDialog();
                }
                // The pending ECG reads are cleared whichever branch ran.
                ContentDbHelper.clearPendingEcgReads(DisconnectX1Activity.this);
            }

            @Override
            public void onCancel() {
                disconnectAnywayDialog.dismiss();
            }
        });
        disconnectAnywayDialog.show();
    }

    /**
     * Confirming ends the pairing without the device. A local broadcast asks the service to stop
     * itself, the device pairing is removed from the account, pending ECG reads are cleared, and
     * the done dialog follows. Cancel only closes the dialog.
     */
    private void showWithoutConnectingDialog() {
        withoutConnectingDialog = new ConfirmDialog(
                DisconnectX1Activity.this,
                getString(R.string.disconnect_x1_disconnect_without_connecting_x1_dialog_title),
                getString(R.string.disconnect_x1_disconnect_without_connecting_x1_dialog_description));
        withoutConnectingDialog.setConfirmButtonText(getString(R.string.disconnect_x1_disconnect_without_connecting_x1_dialog_yes));
        withoutConnectingDialog.setCancelButtonText(getString(R.string.disconnect_x1_disconnect_without_connecting_x1_dialog_no));
        withoutConnectingDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                withoutConnectingDialog.dismiss();
                Intent forceStopIntent = new Intent("com.kiipo.RtMonitorService.ACTION_FORCETOSTOPSELF");
                LocalBroadcastManager.getInstance(DisconnectX1Activity.this).sendBroadcast(forceStopIntent);
                AccountHelper.unpairDevice(getApplicationContext());
                ContentDbHelper.clearPendingEcgReads(DisconnectX1Activity.this);
                showDisconnectDoneDialog();
            }

            @Override
            public void onCancel() {
                withoutConnectingDialog.dismiss();
            }
        });
        withoutConnectingDialog.show();
    }

    /**
     * Here confirm only closes the dialog and leaves the backup running. Cancel goes on to
     * disconnect: it forces a depair on a connected device, or falls back to the
     * without-connecting dialog when there is no binder or no connection.
     */
    private void showWithoutBackupDialog() {
        withoutBackupDialog = new ConfirmDialog(
                DisconnectX1Activity.this,
                getString(R.string.disconnect_x1_without_backup_dialog_title),
                getString(R.string.disconnect_x1_without_backup_dialog_description));
        withoutBackupDialog.setConfirmButtonText(getString(R.string.disconnect_x1_without_backup_dialog_yes));
        withoutBackupDialog.setCancelButtonText(getString(R.string.disconnect_x1_without_backup_dialog_no));
        withoutBackupDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                withoutBackupDialog.dismiss();
            }

            @Override
            public void onCancel() {
                withoutBackupDialog.dismiss();
                if (rtService!=null){
                    if (!rtService.isConnected()){
                        showWithoutConnectingDialog();
                    } else {
                        rtService.forceDepair();
                    }
                } else {
                    showWithoutConnectingDialog();
                }
            }
        });
        withoutBackupDialog.show();
    }

    /**
     * Reached from the without-connecting confirm and from ACTION_HARDRESETDEVICE. It removes the
     * pending without-connecting runnable so that dialog cannot open over this one, and Done
     * finishes the activity.
     */
    private void showDisconnectDoneDialog() {
        doneDialog = new ErrorDialog(
                DisconnectX1Activity.this,
                "",
                getString(R.string.disconnect_x1_disconnect_done));
        doneDialog.setIconResource(R.drawable.ic_disconnect);
        doneDialog.setButtonText(getString(R.string.action_done));
        doneDialog.setOnClickListener(new ConfirmListener() {
            @Override
            public void onConfirm() {
                doneDialog.dismiss();
                finishWithResult();
            }
        });
        doneDialog.show();
        handler.removeCallbacks(withoutConnectingRunnable);
    }

    private void finishWithResult() {
        // Finishes with result code 51, which the starting activity can read.
        setResult(51);
        finish();
    }

    /**
     * The redraw is posted rather than run at once. Calls from the binder callback, the runnables
     * and the receiver therefore draw in call order on the main thread, and each reads the service
     * state as it is when the post runs. The connecting flag only matters for a connected device
     * that is not recording: true shows the uncompleted layout with the without-backup button,
     * false the completed layout with the disconnect-anyway button.
     */
    private void updateViews(final boolean connecting) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(rtService!=null){
                    if(!rtService.isConnected()){
                        // Update views for without connecting X1
                        backupProgressLayout.setVisibility(View.GONE);
                        takeOffText.setVisibility(View.GONE);
                        withoutConnectingText.setVisibility(View.VISIBLE);
                        disconnectWithoutBackupButton.setVisibility(View.GONE);
                        disconnectAnywayButton.setVisibility(View.GONE);
                        disconnectWithoutConnectingButton.setVisibility(View.VISIBLE);
                        disconnectWithoutConnectingButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showWithoutConnectingDialog();
                            }
                        });
                    } else    {
                        if(rtService.isEcgRecording()){
                            // Update views for take off X1
                            awaitingBackup = true;
                            takeOffText.setVisibility(View.VISIBLE);
                            withoutConnectingText.setVisibility(View.GONE);
                            backupProgressLayout.setVisibility(View.GONE);
                            disconnectWithoutBackupButton.setVisibility(View.GONE);
                            disconnectAnywayButton.setVisibility(View.GONE);
                            disconnectWithoutConnectingButton.setVisibility(View.GONE);
                        } else {
                            // Update views for uncompleted or completed backup
                            takeOffText.setVisibility(View.GONE);
                            withoutConnectingText.setVisibility(View.GONE);
                            if(!connecting){
                                backupProgressLayout.setVisibility(View.VISIBLE);
                                uncompletedBackupLayout.setVisibility(View.GONE);
                                completedBackupLayout.setVisibility(View.VISIBLE);
                                disconnectWithoutBackupButton.setVisibility(View.GONE);
                                disconnectAnywayButton.setVisibility(View.VISIBLE);
                                disconnectAnywayButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showDisconnectAnywayDialog();
                                    }
                                });
                                disconnectWithoutConnectingButton.setVisibility(View.GONE);
                            }else{
                                backupProgressLayout.setVisibility(View.VISIBLE);
                                uncompletedBackupLayout.setVisibility(View.VISIBLE);
                                completedBackupLayout.setVisibility(View.GONE);
                                disconnectWithoutBackupButton.setVisibility(View.VISIBLE);

                                disconnectWithoutBackupButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showWithoutBackupDialog();
                                    }
                                });
                                disconnectAnywayButton.setVisibility(View.GONE);
                                disconnectWithoutConnectingButton.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    // With no binder, the not-connected views are shown and the without-connecting
                    // button opens the same dialog as in the disconnected branch.
                    backupProgressLayout.setVisibility(View.GONE);
                    withoutConnectingText.setVisibility(View.VISIBLE);
                    disconnectWithoutBackupButton.setVisibility(View.GONE);
                    disconnectAnywayButton.setVisibility(View.GONE);
                    disconnectWithoutConnectingButton.setVisibility(View.VISIBLE);
                    disconnectWithoutConnectingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showWithoutConnectingDialog();
                        }
                    });
                }
            }
        });
    }


    /**
     * Passing true re-arms the 12 s refresh timer, replacing any pending one. Passing false
     * cancels that timer and any pending simulated step. For example, read-progress broadcasts
     * arriving every few seconds keep pushing the refresh back, while a 12 s gap triggers a redraw
     * with connecting set to false.
     */
    private void setProgressTimeout(boolean start){
        handler.removeCallbacks(refreshRunnable);
        if(start){
            handler.postDelayed(refreshRunnable, 12000);
        } else {
            handler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * An existing receiver is unregistered before registering again, so calling this twice does
     * not leave it registered twice.
     */
    private void registerStatusReceiver() {
        initIntentFilter();
        if(statusReceiver == null){
            statusReceiver = new StatusReceiver();
        } else {
            unregisterStatusReceiver();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, intentFilter);
    }

    private void unregisterStatusReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }
    /**
     * Built once and then reused. The seven actions match the seven branches in StatusReceiver.
     */
    private void initIntentFilter(){
        if(intentFilter == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.kiipo.RtMonitorService.ACTION_DEVICEINFOREADY");
            intentFilter.addAction("com.kiipo.RtMonitorService.ACTION_ECGRECORDING_STATE");
            intentFilter.addAction("com.kiipo.RtMonitorService.ACTION_HARDRESETDEVICE");
            intentFilter.addAction("com.kiipo.RtMonitorService.ACTION_READPROGRESS");
            intentFilter.addAction("com.kiipo.RtMonitorService.ACTION_PARSEDATADONE");
            intentFilter.addAction("com.kiipo.AnalysisService.ACTION_ALLANALYSCOMPLETE");
            intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        }
    }

    /**
     * Registered through LocalBroadcastManager, so onReceive runs on the main thread and can
     * change views directly.
     */
    private class StatusReceiver extends  BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.kiipo.RtMonitorService.ACTION_DEVICEINFOREADY".equals(intent.getAction())){
                // Cancels the 5 s fallback posted in onServiceConnected, because the device is now
                // ready.
                handler.removeCallbacks(showConnectingRunnable);
                connectingLayout.setVisibility(View.VISIBLE);
                connectingProgressBar.setVisibility(View.GONE);
                updateViews(false);
            } else if("com.kiipo.RtMonitorService.ACTION_HARDRESETDEVICE".equals(intent.getAction())){
                showDisconnectDoneDialog();
            } else if("com.kiipo.RtMonitorService.ACTION_ECGRECORDING_STATE".equals(intent.getAction())){
                // The first recording-state change after the take-off view starts a new backup
                // display at 0%. Any other change just redraws.
                if(awaitingBackup){
                    awaitingBackup = false;
                    backupProgressBar.setProgress(0);
                    backupPercentText.setText("0%");
                    updateViews(true);
                } else {
                    updateViews(false);
                }
            } else if("com.kiipo.RtMonitorService.ACTION_READPROGRESS".equals(intent.getAction())){
                // A missing extra reads as 0. A negative value ends the read: the timers stop and
                // the completed view is drawn. A value of 0 or more restarts the 12 s timer and
                // shows the uncompleted view with that percentage.
                int value = intent.getIntExtra("Progress", 0);
                if(value<0){
                    setProgressTimeout(false);
                    updateViews(false);
                } else {
                    setProgressTimeout(true);
                    updateViews(true);
                    backupProgressBar.setProgress(value);
                    backupPercentText.setText(value+"%");
                }
            } else if("com.kiipo.RtMonitorService.ACTION_PARSEDATADONE".equals(intent.getAction())){
                // Reading has finished. The bar jumps to 83% and the simulated climb starts 1 s
                // later, going toward 99% until analysis completes or the service stops analysing.
                setProgressTimeout(true);
                backupProgressBar.setProgress(83);
                backupPercentText.setText(83 + "%");
                progressRunnable.setProgressValue(83);
                handler.postDelayed(progressRunnable, 1000);
            } else if("com.kiipo.AnalysisService.ACTION_ALLANALYSCOMPLETE".equals(intent.getAction())){
                // Stopping the timers also cancels any pending simulated step, so the bar stays at
                // 100.
                backupProgressBar.setProgress(100);
                backupPercentText.setText(100 + "%");
                setProgressTimeout(false);
                updateViews(false);
            } else if("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE".equals(intent.getAction())){
                // Any connection-state change shows the spinner again. The broadcast's extras are
                // not read.
                connectingLayout.setVisibility(View.GONE);
                connectingProgressBar.setVisibility(View.VISIBLE);
                updateViews(false);
            }
        }
    }

}
