/*
 * A developer test screen for the RtMonitorService. It binds to the service through the BLE base
 * activity, shows the connection state and device name in text views, and offers buttons that send
 * commands through the service binder. While the screen is resumed, a local-broadcast receiver
 * listens for the service's and sync processor's actions and shows real-time heart rate, recording
 * state, flash-read progress and sync toasts. onResume registers the receiver, asks for storage
 * permission and, if no binder is held, connects to the saved device. onPause unregisters the
 * receiver. mServiceBinder is set in onServiceBound and cleared in onServiceUnbound, so the
 * handlers that use it check it for null first.
 */
package com.ralsavik.tcm.develop;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.debug.log.DebugLog;
import com.ralsavik.at202.nordicble.BleProfileService;
import com.ralsavik.at202.nordicble.BleProfileServiceReadyActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.services.RtMonitorService;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.util.Logger;

import java.util.UUID;

/**
 * The type argument makes onServiceBound receive RtMonitorService's binder directly, with no cast.
 */
public class TestMonitorActivity extends BleProfileServiceReadyActivity< RtMonitorService.ServiceBinder > {
    private TextView tvDeviceName;
    private TextView tvState;

    private MaterialDialog progressDialog;
    private TextView tvProgress;
    private TextView tvRR;

    /**
     * Created on the first registration and reused on every later resume.
     */
    private MonitorReceiver mReceiver;
    /**
     * Built once by buildActionFilter and shared by every registration.
     */
    private IntentFilter ActionFilter;

    /**
     * Null while the service is unbound, which turns the binder-driven buttons into no-ops.
     */
    private RtMonitorService.ServiceBinder mServiceBinder;



    @Override
    protected void onServiceBound(RtMonitorService.ServiceBinder service) {
        // Stored first, because the name lookup and every later button press read this field
        // rather than the parameter.
        mServiceBinder = service;
        if (tvDeviceName != null) {
            tvDeviceName.setText(mServiceBinder.getDeviceName());
        }

        // Stays empty for a state code outside 0 to 3, so the label is cleared rather than left
        // stale.
        String state = "";
        DebugLog.debug("mServiceBinder.getDeviceInfoReady()"+mServiceBinder.isDeviceReady());
        // Codes map to the connected (2), connecting (1), disconnecting (3) and disconnected (0)
        // labels.
        switch (service.getConnectionState()) {
            case 2:
                state = "已連線";

                // A status refresh is requested only when the device is already ready; a connected
                // but not-ready device just gets the label.
                if (service.isDeviceReady()) {
                    service.refreshStatus();
                }
                break;
            case 1:
                state = "連線中";
                break;
            case 3:
                state = "斷線中";
                break;
            case 0:
                state = "已斷線";
                break;
        }
        if (tvState != null) {
            tvState.setText(state);
        }
    }

    @Override
    protected void onServiceUnbound() {
        // Dropping the reference makes the button and receiver paths skip their service calls
        // until the next bind.
        mServiceBinder = null;
    }

    @Override
    protected Class<? extends BleProfileService> getServiceClass() {
        // Tells the base activity which service to start and bind, which in turn fixes the binder
        // type passed to onServiceBound.
        return RtMonitorService.class;
    }


    @Override
    protected void onCreateView(Bundle sis) {
        // The base activity calls this to build the layout; the views found here are the ones
        // every callback below writes to.
        setContentView(R.layout.activity_testmonitor);

        tvDeviceName = (TextView) findViewById(R.id.device_name);
        tvState = (TextView) findViewById(R.id.ble_state);
        // The heart-rate label uses the tv_state view, while the connection label uses ble_state.
        tvRR = (TextView) findViewById(R.id.tv_state);
        tvProgress = (TextView)findViewById(R.id.tv_progress);

        Button button = (Button)findViewById(R.id.btn_test);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens while unbound; when bound but disconnected, a toast is shown
                // instead of a read request.
                if(null != mServiceBinder){
                    if(mServiceBinder.isConnected()){
                        mServiceBinder.requestRrRead(false);
                    }else
                        Toast.makeText(TestMonitorActivity.this,"裝置未連線",Toast.LENGTH_SHORT).show();
                }
            }
        });

        button = (Button)findViewById(R.id.btn_info);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mServiceBinder){
                    mServiceBinder.queryAllInfo();
                }
            }
        });

        button = (Button)findViewById(R.id.btn1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mServiceBinder) {
                    // Passes a fixed start value to the service; the button does nothing else.
                    mServiceBinder.setRrPartitionStart(124864);
                }
            }
        });

        button = (Button)findViewById(R.id.btn2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes local records through AccountHelper even when no service is bound.
                AccountHelper.deleteLocalRecords(TestMonitorActivity.this);
            }
        });

        button = (Button)findViewById(R.id.btn3);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mServiceBinder){
                    // btn3 and btn4 differ only in the flag passed: false here, true below.
                    mServiceBinder.setRrRecording(false);
                }
            }
        });

        button = (Button)findViewById(R.id.btn4);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mServiceBinder){
                    mServiceBinder.setRrRecording(true);
                }
            }
        });

        button = (Button)findViewById(R.id.btn5);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != mServiceBinder){
                    // Calls enableRecording, a separate call from the setRrRecording flag used by
                    // btn3 and btn4.
                    mServiceBinder.enableRecording();
                }
            }
        });

    }

    @Override
    protected UUID getFilterUuid() {
        // Gives the base activity no UUID filter.
        return null;
    }

    @Override
    protected void setDefaultUi() {}

    @Override
    protected void onResume() {
        // The receiver is registered on every resume and unregistered in onPause, so broadcasts
        // only reach a visible screen.
        super.onResume();

        registerMonitorReceiver();
        requestStoragePermission();

        // Connects only when no binder is held, so returning to a screen that is already bound
        // does not reconnect.
        if (mServiceBinder == null) {
            connectSavedDevice();
        }
    }

    private void requestStoragePermission() {
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Request code 0 is the one onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(this, 
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // An empty result array, which the platform returns when the request is
                // interrupted, counts as a denial and shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                } else {
                    Toast.makeText(this, "為完整測試功能，請允許權限", Toast.LENGTH_SHORT).show();
                }
        }
    }

    private void connectSavedDevice() {
        // Reads the last MAC address and device name saved in preferences.
        String mac = SharePreference.getMac(getApplication());
        String sn = SharePreference.getDeviceName(getApplication());
        // An empty saved MAC falls back to a fixed address and the name TEST_DEVICE.
        if(!mac.equals(""))
            connectDevice(mac, sn);
        else
            connectDevice("02:00:00:00:00:00","TEST_DEVICE");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so views are not updated while paused.
        unregisterMonitorReceiver();
    }

    private void buildActionFilter() {
        // The null check builds the 16 actions only once: 14 from the monitor service and 2 from
        // the sync processor. Each one has a branch in MonitorReceiver.
        if (ActionFilter == null) {
            ActionFilter = new IntentFilter();
            ActionFilter.addAction("com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFING");
            ActionFilter.addAction("com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFIED");
            ActionFilter.addAction("com.kiipo.RtMonitorService.ACTION_DEVICEINFOREADY");
            ActionFilter.addAction("com.kiipo.RtMonitorService.ACTION_READFLASHREADY");
            ActionFilter.addAction("com.kiipo.RtMonitorService.ACTION_DEVICESETTIME");
            ActionFilter.addAction("com.kiipo.RtMonitorService.ACTION_ECGRECORDING_STATE");
            ActionFilter.addAction("com.kiipo.RtMonitorService.ACTION_REALTIME_RR");
            ActionFilter.addAction("com.kiipo.RtMonitorService.ACTION_FLASHINFOREADY");
            ActionFilter.addAction("com.kiipo.RtMonitorService.ACTION_READPROGRESS");
            ActionFilter.addAction("com.kiipo.RtMonitorService.ACTION_READFLASHDONE");
            ActionFilter.addAction("com.kiipo.RtMonitorService.ACTION_PARSEDATADONE");
            ActionFilter.addAction("com.kiipo.RtMonitorService.ACTION_NORECORD");
            ActionFilter.addAction("com.kiipo.RtMonitorService.ACTION_READFLASHINTERRUPT");
            ActionFilter.addAction("com.kiipo.RtMonitorService.ACTION_DNDMODE_STATE");

            ActionFilter.addAction("com.ralsavik.SyncProcessor.ACTION_START_SYNCING");
            ActionFilter.addAction("com.ralsavik.SyncProcessor.ACTION_SYNC_COMPLETE");
        }
    }

    private void registerMonitorReceiver() {
        buildActionFilter();
        if (mReceiver == null)
            mReceiver = new MonitorReceiver();

        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, ActionFilter);
    }

    private void unregisterMonitorReceiver() {
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    private void dismissProgressDialog(){
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    private void updateRecordingState(boolean recordingState) {
        // true always shows the recording text. false restores the connected text only when a
        // bound binder reports a connection; otherwise the label is left as it is.
        if (recordingState) {
            if (tvState != null) {
                tvState.setText("已連線，ECG記錄中");
            }
        } else {
            if (tvState != null && mServiceBinder != null && mServiceBinder.isConnected()) {
                tvState.setText("已連線");
            }
        }
    }

    /**
     * An inner class, so it can reach the activity's views, binder and helpers.
     */
    class MonitorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.kiipo.RtMonitorService.ACTION_REALTIME_RR".equals(intent.getAction())) {

                // RTRR is read with a default of 0 when the extra is missing.
                final int rtRR = intent.getIntExtra("RTRR", 0);
                int rtHR = 0;
                // A zero interval skips the division and keeps the last shown rate. Heart rate is
                // 60000 divided by the interval, so 800 gives 75 bpm and 500 gives 120.
                if (rtRR != 0) {
                    rtHR = 60000 / rtRR;
                    tvRR.setText("HR:" + String.valueOf(rtHR) + "bpm");
                }

            } else if ("com.kiipo.RtMonitorService.ACTION_ECGRECORDING_STATE".equals(intent.getAction())) {
                boolean recordingState = intent.getBooleanExtra("RECDING", false);

                updateRecordingState(recordingState);
            } else if ("com.kiipo.RtMonitorService.ACTION_DEVICEINFOREADY".equals(intent.getAction())) {
                Logger.logDebug("ACTION_DEVICEINFOREADY");

            } else if ("com.kiipo.RtMonitorService.ACTION_READFLASHREADY".equals(intent.getAction())) {
                Logger.logDebug("ACTION_READFLASHREADY");
                // If the broadcast arrives while unbound, it is ignored.
                if (mServiceBinder == null)
                    return;

                // While ECG is recording, only a toast is shown; otherwise the flash-ready signal
                // triggers the same RR read request as btn_test.
                if(mServiceBinder.isEcgRecording())
                    Toast.makeText(TestMonitorActivity.this,"ECG 記錄中，結束配載可自動同步資料",Toast.LENGTH_SHORT).show();
                else
                    mServiceBinder.requestRrRead(false);

            } else if ("com.kiipo.RtMonitorService.ACTION_DEVICESETTIME".equals(intent.getAction())) {
                Toast.makeText(TestMonitorActivity.this,"自動依手機時間校時",Toast.LENGTH_SHORT).show();

            } else if ("com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFING".equals(intent.getAction())) {

            } else if ("com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFIED".equals(intent.getAction())) {

            } else if ("com.kiipo.RtMonitorService.ACTION_FLASHINFOREADY".equals(intent.getAction())) {
            } else if ("com.kiipo.RtMonitorService.ACTION_READPROGRESS".equals(intent.getAction())) {
                // Progress defaults to 0; a value of 42 shows "Progress42%".
                tvProgress.setText("Progress"+intent.getIntExtra("Progress",0)+"%");
            } else if ("com.kiipo.RtMonitorService.ACTION_READFLASHDONE".equals(intent.getAction())) {
                tvProgress.setText("傳輸完成,資料解讀中");
                Toast.makeText(TestMonitorActivity.this,"ACTION_READFLASHDONE",Toast.LENGTH_SHORT).show();
            } else if ("com.kiipo.RtMonitorService.ACTION_PARSEDATADONE".equals(intent.getAction())) {
                tvProgress.setText("解讀完成");
            }
            else if ("com.kiipo.RtMonitorService.ACTION_NORECORD".equals(intent.getAction())) {
                // Dismisses the progress dialog if one exists, then reports that there is no data
                // to read.
                dismissProgressDialog();
                Toast.makeText(TestMonitorActivity.this,"無可讀取的資料",Toast.LENGTH_SHORT).show();

            } else if ("com.kiipo.RtMonitorService.ACTION_READFLASHINTERRUPT".equals(intent.getAction())) {
                tvProgress.setText("傳輸失敗");
            } else if ("com.kiipo.RtMonitorService.ACTION_DNDMODE_STATE".equals(intent.getAction())) {
                // DNDSTATE defaults to false when the extra is missing.
                boolean dndmode = intent.getBooleanExtra("DNDSTATE",false);
                Toast.makeText(TestMonitorActivity.this,"DND Mode:"+dndmode,Toast.LENGTH_SHORT).show();
            } else if ("com.ralsavik.SyncProcessor.ACTION_START_SYNCING".equals(intent.getAction())) {
                Toast.makeText(TestMonitorActivity.this, "Start syncing", Toast.LENGTH_SHORT).show();
            } else if ("com.ralsavik.SyncProcessor.ACTION_SYNC_COMPLETE".equals(intent.getAction())){
                Toast.makeText(TestMonitorActivity.this, "Sync complete", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {

        if (tvState != null) {
            // This and the following connection callbacks come from the base activity and only
            // rewrite labels.
            tvState.setText("連線中");
        }
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {

        DebugLog.debug("onDeviceConnected");

        if (tvDeviceName != null) {
            // Uses the Bluetooth device's own name, not the binder's device name.
            tvDeviceName.setText(device.getName());
        }

        // Lets updateRecordingState choose between the recording text and the plain connected
        // text.
        if (tvState != null && mServiceBinder != null) {
            if(mServiceBinder.isEcgRecording())
                updateRecordingState(true);
            else
                updateRecordingState(false);
        }

    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {

        if (tvDeviceName != null) {
            // While disconnecting, the name label shows the saved MAC instead of a name.
            String lastConnectedMac = SharePreference.getMac(getApplication());
            tvDeviceName.setText(lastConnectedMac);
        }

        if (tvState != null) {
            tvState.setText("離線中");
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {

        if (tvState != null) {
            tvState.setText("已斷線");
        }
    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {

        if (tvState != null) {
            tvState.setText("連線暫時中斷");
        }
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {

        if (tvDeviceName != null && mServiceBinder != null) {
            // Appends " is ready" to the binder's device name, for example "ABC is ready".
            tvDeviceName.setText(mServiceBinder.getDeviceName() + " is ready");
        }
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        DebugLog.error("Error occurred: " + message + ",  error code: " + errorCode);
        // The toast shows the message followed by the code in parentheses.
        showToast(message + " (" + errorCode + ")");
    }

    /**
     * Left empty; these events do not change this screen.
     */
    @Override
    public void onDeviceInfoReceived(BluetoothDevice device, String info) {
    }

    @Override
    public void onBonded(BluetoothDevice device) {
    }


    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
    }

    @Override
    public void onBatteryLevelReceived(BluetoothDevice device, int batteryLevel) {
    }






}
