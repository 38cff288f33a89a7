/*
 * Shows pairing progress for the recording device and hands a freshly verified device over to the
 * monitor service. On resume it starts and binds the pairing service and listens for local status
 * broadcasts, each of which sets one status line. When verification succeeds it starts and binds
 * MonitorServiceBase, passes it the paired manager and address, runs the setup queries and then
 * releases the pairing service. One button retries pairing and the other moves on to the monitor
 * screen once a device address has been saved.
 */
package com.ralsavik.tcm.develop;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.services.DevicePairService;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.util.Logger;

public class PairActivity extends AppCompatActivity {
 
    /**
     * Null whenever the pairing service is not bound; every use checks it, and the monitor handoff
     * clears it.
     */
    private DevicePairService.PairingBinder pairService = null;
    private MonitorServiceBase.MonitorBinder monitorBinder = null;
    /**
     * Set from the return value of bindService, so it means a bind was requested, not that
     * monitorBinder is already connected.
     */
    private boolean monitorBound = false;
    private IntentFilter scanFilter;
    private StatusReceiver statusReceiver;
    private TextView statusText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered before binding, so status broadcasts sent while the pairing
        // service starts up can already update the screen.
        registerStatusReceiver();
        bindPairService();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Both bindings and the receiver are released on pause; onResume binds only the pairing
        // service again, and the monitor is bound only after another verified broadcast.
        if (pairService != null) {
            unbindService(pairConnection);
            pairService = null;
        }
        if(monitorBound){
            unbindService(monitorConnection);
            monitorBound = false;
            monitorBinder = null;
        }
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(statusReceiver);
    }

    private void initViews() {
        statusText = (TextView) findViewById(R.id.tv_pairstate);
        statusText.setText("Scanning");
        final Button rebtn_retry = (Button) findViewById(R.id.btn_retry);
        rebtn_retry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pairService != null) {
                    // requestPairing returns false while a pairing run is still going, which is
                    // shown as a toast; on success the status goes back to Scanning.
                    if (!pairService.requestPairing())
                        Toast.makeText(PairActivity.this,
                                "Process is still running", Toast.LENGTH_SHORT)
                                .show();
                    else
                        statusText.setText("Scanning");
                }
            }

        });

        final Button monitorbtn = (Button) findViewById(R.id.btn_gomonitor);
        monitorbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The paired manager is closed and the pairing service unbound before leaving, so
                // no pairing binding outlives this screen.
                if (pairService != null) {
                    if (pairService.getPairedDevice() != null)
                        pairService.getPairedDevice()
                                .close();
                    unbindService(pairConnection);
                    pairService = null;
                }
                // A saved address of non-zero length counts as paired; an empty one keeps the user
                // on this screen.
                if (SharePreference.getMac(getApplication()).length() > 0) {
                    Intent monitorSys = new Intent();
                    monitorSys.setClass(PairActivity.this,
                            TestMonitorActivity.class);
                    startActivity(monitorSys);
                    finish();
                } else
                    Toast.makeText(PairActivity.this, "No Device paired yet",
                            Toast.LENGTH_SHORT).show();
            }

        });
    }

    private void bindPairService() {
        if (pairService == null) {
            Intent bleServiceCheck = new Intent(this, DevicePairService.class);
            // With flag 0, bindService does not create the service, so it is started first and the
            // bind then attaches to the running instance.
            startService(bleServiceCheck);
            boolean bind = bindService(bleServiceCheck, pairConnection,
                    0);

            Logger.logInfo("Bind DevicePairService:" + bind);
        } else {
            // Already bound, so resuming only asks for a new pairing run.
            pairService.requestPairing();
        }
    }

    private ServiceConnection pairConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast directly, so this connection expects DevicePairService's own
            // PairingBinder type.
            pairService = (DevicePairService.PairingBinder) service;
        }
    };

    private ServiceConnection monitorConnection = new ServiceConnection() {

        // Needs pairService still bound, since the paired device and address come from it. The pair
        // binding is released right after the handoff.
        public void onServiceConnected(ComponentName name, IBinder service) {
            monitorBinder = (MonitorServiceBase.MonitorBinder) service;
            if (pairService != null) {
                monitorBinder.connectDevice(
                        pairService.getPairedDevice(),
                        pairService.getDeviceAddress());
                // Setup runs right after connectDevice; its queries are sent only when the
                // monitor's state allows them.
                monitorBinder.runSetupSequence();
                unbindService(pairConnection);
                pairService = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private void registerStatusReceiver() {
        buildScanFilter();
        // Created once and reused; registering it again on each resume works because onPause
        // unregisters it.
        if (statusReceiver == null)
            statusReceiver = new StatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                statusReceiver, scanFilter);
    }

    private void buildScanFilter() {
        // Built once and cached, so every registration uses the same set of actions.
        if (scanFilter == null) {
            scanFilter = new IntentFilter();
            scanFilter
                    .addAction("com.kiipo.DevicePairService.ACTION_STARTSCAN");
            scanFilter
                    .addAction("com.kiipo.DevicePairService.ACTION_STOPSCAN");
            scanFilter
                    .addAction("com.kiipo.DevicePairService.ACTION_SERVICETIMEOUT");

            scanFilter
                    .addAction("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFING");
            scanFilter
                    .addAction("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFIED");
            scanFilter
                    .addAction("com.kiipo.AT202Service.ACTION_DEVICEINFOREADY");
            scanFilter.addAction("com.kiipo.AT202Service.ACTION_DEVICESETTIME");
            scanFilter.addAction("com.kiipo.AT202Service.ACTION_WRONGDEVICE");
            scanFilter
                    .addAction("com.kiipo.AT202Service.ACTION_DISCONNECTED");
            scanFilter
                    .addAction("com.kiipo.AT202Service.ACTION_CONNECTIONERROR");
        }
    }

    class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each listed action sets one status string; the device-info action and any unlisted
            // action leave the text unchanged.
            if ("com.kiipo.DevicePairService.ACTION_STARTSCAN"
                    .equals(intent.getAction())) {
                statusText.setText("Scanning");
            } else if ("com.kiipo.DevicePairService.ACTION_STOPSCAN"
                    .equals(intent.getAction())) {
                statusText.setText("Stop Scanning");
            } else if ("com.kiipo.AT202Service.ACTION_DEVICESETTIME"
                    .equals(intent.getAction())) {
                statusText.setText("Set Device time");
            } else if ("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFING"
                    .equals(intent.getAction())) {
                statusText.setText("Waiting User Press Button");
            } else if ("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFIED"
                    .equals(intent.getAction())) {
                statusText.setText("Pair Done !");
                // The monitorBound guard keeps repeated verified broadcasts from starting a second
                // bind; the monitor service is started first because this bind also uses flag 0.
                if (!monitorBound) {
                    Intent monitor = new Intent(PairActivity.this, MonitorServiceBase.class);
                    startService(monitor);
                    monitorBound = bindService(monitor, monitorConnection, 0);
                }
            } else if ("com.kiipo.AT202Service.ACTION_WRONGDEVICE"
                    .equals(intent.getAction())) {
                statusText.setText("Connect to wrong mDevice");
            } else if ("com.kiipo.AT202Service.ACTION_DISCONNECTED"
                    .equals(intent.getAction())) {
                statusText.setText("Disconnect, Try again");

            } else if ("com.kiipo.AT202Service.ACTION_CONNECTIONERROR"
                    .equals(intent.getAction())) {
                statusText.setText("Connection Error");
            }else if ("com.kiipo.DevicePairService.ACTION_SERVICETIMEOUT"
                    .equals(intent.getAction())) {
                statusText.setText("Service Timeout");

            } else if ("com.kiipo.AT202Service.ACTION_DEVICEINFOREADY"
                    .equals(intent.getAction())) {
            }
        }
    }
}
