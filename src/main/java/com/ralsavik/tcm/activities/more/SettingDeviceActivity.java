/*
 * Shows the settings screen for the paired wearable: which device sections appear, the firmware
 * version with an update prompt, the do-not-disturb switch, and links to the pairing, disconnect,
 * tutorial and update screens. On each resume it reads the kit mode and stored MAC from
 * SharePreference, starts RtMonitorService if a device is paired and the service is not running,
 * then binds to it and listens for its local broadcasts. Device info is loaded either on bind, if
 * the device is already ready, or when the ready broadcast arrives. A DFU-entry broadcast asks the
 * service to stop and runs a short BLE scan that opens DfuActivity when the expected address is
 * seen.
 */
package com.ralsavik.tcm.activities.more;

import android.app.ActivityManager;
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
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.dfu.DfuActivity;
import com.ralsavik.tcm.activities.more.devicetutorial.DeviceTutorialActivity;
import com.ralsavik.tcm.activities.pairing.Pairing1Activity;
import com.ralsavik.tcm.activities.profile.ProfileKitActivity;
import com.ralsavik.tcm.hwawei.HuaweiAppLauncher;
import com.ralsavik.tcm.services.RtMonitorService;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.util.Logger;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class SettingDeviceActivity extends BaseActivity {

    private View x1Layout,wearLayout, pairedLayout, notPairedLayout;
    private TextView disconnectText, s1SettingText, addText, x1TitleText, versionText, updateTitleText, updateText, aboutX1Text;
    private View versionLayout;
    private SwitchCompat doNotDisturbSwitch;
    private View doNotDisturbLayout;
    /**
     * Binder to the monitor service. It is set in onServiceConnected and cleared on disconnect, so
     * each use outside those callbacks checks it for null first.
     */
    private RtMonitorService.ServiceBinder service;
    /**
     * The filter and the receiver below are created lazily and then reused on every resume.
     */
    private IntentFilter filter;
    private StateReceiver stateReceiver = null;
    /**
     * True from startScan until the first stopScan, so a second call to stopScan (timeout or
     * match) does nothing.
     */
    private boolean scanning = false;
    private boolean bound = false;
    /**
     * Copy of the stored MAC, taken in onResume for a paired device; the scan callback derives the
     * DFU address from it.
     */
    private String deviceAddress = null;
    /**
     * Version string passed to X1UpdateActivity. It holds the latest version when an update exists
     * and the current one otherwise, and stays empty until device info has arrived.
     */
    private String updateVersion = "";
    /**
     * Title taps left before ECG mode turns on; counts down from 5 to 0.
     */
    private int ecgTapCount = 5;

    private Handler handler;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = (RtMonitorService.ServiceBinder) binder;

            // If the device is not ready yet, nothing is shown here; the ACTION_DEVICEINFOREADY
            // broadcast handled in StateReceiver runs the same steps later.
            if (service.isDeviceReady()) {
                updateDeviceInfo();
                service.refreshStatus();
                service.requestDndState();
                // The switch stays unclickable from onCreate until device info has been loaded by
                // this path or by the broadcast.
                doNotDisturbSwitch.setClickable(true);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private boolean updateAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_device);

        handler = new Handler();

        x1Layout = findViewById(R.id.setting_device_x1);
        doNotDisturbLayout = findViewById(R.id.do_not_disturb_layout);
        pairedLayout = findViewById(R.id.setting_device_paired);
        notPairedLayout = findViewById(R.id.setting_device_not_paired);
        wearLayout = findViewById(R.id.setting_device_wear);

        x1TitleText = (TextView) findViewById(R.id.device_x1_title);

        // tapping the title five times turns on the ECG monitor mode
        if (!SharePreference.getEcgEnabled(this)) {
            // Installed only while ECG mode is not already saved as enabled.
            x1TitleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ecgTapCount--;

                    // At zero both the saved preference and the static MainActivity flag are set,
                    // then the listener is removed so further taps do nothing and the count never
                    // goes below zero.
                    if (ecgTapCount == 0) {
                        SharePreference.setEcgEnabled(SettingDeviceActivity.this, true);
                        MainActivity.ecgEnabled = true;

                        x1TitleText.setOnClickListener(null);

                        Toast.makeText(SettingDeviceActivity.this, "ECG Monitor Mode ENABLED", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        aboutX1Text = (TextView) findViewById(R.id.setting_device_about_x1);
        aboutX1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingDeviceActivity.this, DeviceTutorialActivity.class);
                startActivity(i);
            }
        });

        versionText = (TextView)findViewById(R.id.setting_device_ver);
        versionLayout = findViewById(R.id.setting_device_version);
        updateText = (TextView)findViewById(R.id.setting_device_update);
        updateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingDeviceActivity.this, X1UpdateActivity.class);
                // The update text and the title open the same screen with the values last set by
                // updateDeviceInfo; before device info arrives they carry false and an empty
                // version.
                i.putExtra("update", updateAvailable);
                i.putExtra("version", updateVersion);
                startActivity(i);
            }
        });
        // Hidden until updateDeviceInfo finds newer firmware.
        updateText.setVisibility(View.GONE);
        updateTitleText = (TextView) findViewById(R.id.setting_device_update_title);
        updateTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingDeviceActivity.this, X1UpdateActivity.class);
                i.putExtra("update", updateAvailable);
                i.putExtra("version", updateVersion);
                startActivity(i);
            }
        });


        addText = (TextView) findViewById(R.id.setting_device_add);
        addText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingDeviceActivity.this, Pairing1Activity.class));
            }
        });

        disconnectText = (TextView) findViewById(R.id.setting_device_disconnect);
        disconnectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingDeviceActivity.this, DisconnectX1Activity.class));
            }
        });

        doNotDisturbSwitch = (SwitchCompat) findViewById(R.id.do_not_disturb_switch);
        doNotDisturbSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The change is sent only when the service is bound and connected; otherwise a
                // hint toast is shown.
                if (service != null && service.isConnected()) {
                    service.setRrRecording(!doNotDisturbSwitch.isChecked());
                } else {
                    Toast.makeText(SettingDeviceActivity.this, R.string.setting_device_connect_hint, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Clicks stay blocked until device info loads; see onServiceConnected and StateReceiver.
        doNotDisturbSwitch.setClickable(false);

        s1SettingText = (TextView) findViewById(R.id.setting_device_s1_setting);
        s1SettingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HuaweiAppLauncher.openBoneApp(SettingDeviceActivity.this);
            }
        });

        // Both device sections start hidden; onResume shows the ones the kit mode selects.
        x1Layout.setVisibility(View.GONE);
        wearLayout.setVisibility(View.GONE);

        initIntentFilter();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Kit mode picks the sections: -1 or 0 sends the user to ProfileKitActivity and closes
        // this screen, 1 shows only the X1 section, 2 only the wear section, 3 both; any other
        // value leaves both hidden.
        switch (SharePreference.getKitMode(this)) {
            case -1:
            case 0:
                openProfileKit();
                finish();
                // Returning here also skips registering the receiver and binding the service.
                return;
            case 1:
                x1Layout.setVisibility(View.VISIBLE);
                wearLayout.setVisibility(View.GONE);
                break;
            case 2:
                x1Layout.setVisibility(View.GONE);
                wearLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                x1Layout.setVisibility(View.VISIBLE);
                wearLayout.setVisibility(View.VISIBLE);
                break;
        }

        // A null or empty MAC means no device is paired.
        String mac = SharePreference.getMac(this);
        // check device
        if(mac == null || mac.length() == 0) {
            // Unpaired: version details are cleared and only the add-device section is shown.
            versionText.setText("");
            versionText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            updateText.setVisibility(View.GONE);
            versionLayout.setVisibility(View.GONE);
            doNotDisturbLayout.setVisibility(View.GONE);
            notPairedLayout.setVisibility(View.VISIBLE);
            pairedLayout.setVisibility(View.GONE);
        } else {
            Intent intent = new Intent(this, RtMonitorService.class);
            // The service is started only if it is not already running, with the stored address
            // and name as extras, because the bind below does not create it.
            if(!isServiceRunning(RtMonitorService.class)) {
                String name = SharePreference.getDeviceName(this.getApplication());
                if(mac != null && (mac.length()>0) ) {
                    intent.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS", mac);
                    intent.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME", name);
                    startService(intent);
                }
            }
            deviceAddress = SharePreference.getMac(this);
            // update device information
            versionText.setText("");
            // The version stays blank and the update link hidden until updateDeviceInfo fills them
            // from the connected device.
            versionText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            updateText.setVisibility(View.GONE);
            versionLayout.setVisibility(View.VISIBLE);
            doNotDisturbLayout.setVisibility(View.VISIBLE);
            notPairedLayout.setVisibility(View.GONE);
            pairedLayout.setVisibility(View.VISIBLE);
        }
        // Registered on every resume and unregistered in onPause.
        registerStateReceiver();

        Intent i = new Intent(SettingDeviceActivity.this, RtMonitorService.class);
        // With flags 0 the bind does not create the service, so onServiceConnected fires only once
        // the service is running, for example after the startService above. The return value
        // decides the unbind in onStop.
        bound = bindService(i, serviceConnection, 0);
    }

    /**
     * Walks the running-service list from ActivityManager and matches by fully qualified class
     * name; returns false when nothing matches.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both the filter and the receiver are created once and reused on each resume. This
     * registration is paired with the unregister in onPause.
     */
    private void registerStateReceiver(){
        initIntentFilter();
        if(stateReceiver == null) stateReceiver = new StateReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver,filter);
    }

    private void unregisterStateReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterStateReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // bound is set from the result of bindService in onResume.
        if (bound) {
            unbindService(serviceConnection);
            // Clearing the flag stops a later onStop from unbinding again without a new successful
            // bind.
            bound = false;
        }
    }

    /**
     * Builds the filter once with the three service actions that StateReceiver handles; later
     * calls reuse it.
     */
    private void initIntentFilter(){
        if(filter == null){
            filter = new IntentFilter();
            filter.addAction("com.kiipo.RtMonitorService.ACTION_DEVICEINFOREADY");
            filter.addAction("com.kiipo.RtMonitorService.ACTION_ENTERDFU");
            filter.addAction("com.kiipo.RtMonitorService.ACTION_DNDMODE_STATE");
        }
    }

    /**
     * Handles the monitor service's local broadcasts while this activity is resumed.
     */
    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.kiipo.RtMonitorService.ACTION_DEVICEINFOREADY".equals(intent.getAction())){
                // Ignored if the binder has not connected yet; in that case onServiceConnected
                // covers the ready device.
                if (service != null) {
                    updateDeviceInfo();
                    service.refreshStatus();
                    service.requestDndState();
                    doNotDisturbSwitch.setClickable(true);
                }
            } else if("com.kiipo.RtMonitorService.ACTION_ENTERDFU".equals(intent.getAction())){
                // ask the monitor service to stop itself before scanning for the DFU target
                Intent intent1 = new Intent("com.kiipo.RtMonitorService.ACTION_FORCETOSTOPSELF");
                // The scan starts right after the stop request is sent, without waiting for the
                // service to finish stopping.
                LocalBroadcastManager.getInstance(SettingDeviceActivity.this).sendBroadcast(intent1);
                startScan();
            } else if("com.kiipo.RtMonitorService.ACTION_DNDMODE_STATE".equals(intent.getAction())){
                // A missing DNDSTATE extra reads as false, which unchecks the switch.
                boolean state = intent.getBooleanExtra("DNDSTATE", false);
                doNotDisturbSwitch.setChecked(state);
            }
        }
    }

    /**
     * Requires service to be non-null, which both callers check. Versions are read on the calling
     * thread and the view changes are posted to the main-thread handler. Example: current 12 and
     * latest 15 show the dot icon and the update link and set updateVersion to "15"; current 15
     * and latest 15 hide them and set "15".
     */
    private void updateDeviceInfo() {

        final int currentVersion = service.getDeviceInfo().getVersion();
        final int latestVersion = SharePreference.getLatestFwVer(getApplicationContext());

        handler.post(new Runnable() {
            @Override
            public void run() {
                disconnectText.setEnabled(true);
                disconnectText.setText(R.string.setting_device_disconnect);
                versionLayout.setVisibility(View.VISIBLE);
                versionText.setText(""+currentVersion);

                // The comparison is strict, so equal versions count as up to date, and so does a
                // device newer than the stored latest.
                if (currentVersion < latestVersion) {
                    versionText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_spot,0);
                    updateText.setVisibility(View.VISIBLE);
                    updateAvailable =  true;
                    updateVersion = ""+latestVersion;
                } else {
                    versionText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                    updateText.setVisibility(View.GONE);
                    updateAvailable =  false;
                    updateVersion = ""+currentVersion;
                }

            }
        });
    }

    /**
     * Scans for devices advertising the name DfuTarg. With a 1000 ms report delay, results arrive
     * in batches through onBatchScanResults. The scan is stopped after 5000 ms unless a match has
     * stopped it sooner.
     */
    private void startScan() {
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        final ScanSettings settings = new ScanSettings.Builder().setScanMode(2)
                .setReportDelay(1000L).setUseHardwareBatchingIfSupported(false)
                .build();
        final List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setDeviceName("DfuTarg").build());
        scanner.startScan(filters, settings, scanCallback);

        scanning = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, 5000);
    }

    /**
     * Does nothing unless a scan is running.
     */
    private void stopScan() {
        if(scanning) {
            final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            scanner.stopScan(scanCallback);
            scanning = false;
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Each result's address is compared with the one DfuActivity.incrementMacAddress
            // derives from deviceAddress, which onResume sets for a paired device.
            for (ScanResult result : results) {
                Logger.logInfo(result.toString());
                String address = result.getDevice().getAddress();
                if (DfuActivity.incrementMacAddress(deviceAddress).equals(address)) {
                    // A match stops scanning, then DfuActivity opens after 500 ms.
                    stopScan();
                    //Should Start DFU here
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openDfu();
                            handler.removeCallbacks(null);
                        }
                    }, 500);
                }
            }
        }

        // Left empty: with a report delay set, results come through onBatchScanResults.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
        }

        // Failures are ignored; the 5000 ms timeout still calls stopScan.
        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    /**
     * Used when kit mode is -1 or 0; onResume finishes this activity right after.
     */
    private void openProfileKit() {
        Intent i = new Intent();
        i.setClass(this, ProfileKitActivity.class);
        startActivity(i);
    }

    private void openDfu() {
        Intent i = new Intent();
        i.setClass(this, DfuActivity.class);
        startActivity(i);
    }
}
