/*
 * Drives an engineering screen that binds to AT202Service, reconnects to the device address saved
 * in SharePreference or lets the user scan for one, and mirrors the connection state, the device
 * info list and the ECG recording state in its views. The base BleProfileServiceReadyActivity
 * delivers the binding and connection callbacks, while a local broadcast receiver reacts to
 * service actions such as device info ready and connection verification. That receiver is
 * registered in onResume and unregistered in onPause. serviceBinder is the shared handle: it is
 * set in onServiceBound and cleared in onServiceUnbound, and several actions are skipped, or take
 * the scan path, while it is null. When no user name is stored, onResume and an unbound
 * scanOrDisconnect ask for one before connecting or scanning.
 */
package com.ralsavik.tcmmodule.engineer.activities;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.orhanobut.logger.Logger;
import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.at202.nordicble.BleProfileService;
import com.ralsavik.at202.nordicble.BleProfileServiceReadyActivity;
import com.ralsavik.at202.nordicble.scanner.ScannerFragment;
import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.tcmmodule.R;
import com.ralsavik.tcmmodule.engineer.services.AT202Service;
import com.ralsavik.tcmmodule.engineer.views.stringpair.StringPairAdapter;
import com.ralsavik.tcmmodule.models.SharePreference;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanFilter;

/**
 * 開啟時從 SharePreference 讀取上次使用的裝置，如果有的話直接連線裝置，沒有的話提供搜尋。
 */


public class EngineerMainActivity extends BleProfileServiceReadyActivity<AT202Service.ServiceBinder> {

    /**
     * Posted by the receiver 1.5 s after a verifying broadcast, it shows the pairing hint.
     * cancelPairingTimeout removes it if the verified broadcast arrives first.
     */
    Runnable pairingTimeoutTask = new Runnable() {
        @Override
        public void run() {
            setPairingDialogVisible(true);
        }
    };
    /**
     * Built on the first firmware prompt and then reused; later prompts only replace its content
     * text before showing it again.
     */
    MaterialDialog updateDialog;
    /**
     * Non-null while a pairing hint dialog exists. setPairingDialogVisible(false) dismisses it and
     * resets it to null, so the next show builds a fresh dialog.
     */
    MaterialDialog pairingDialog;
    /**
     * Created lazily by initIntentFilter and kept for every later registration.
     */
    private IntentFilter intentFilter;
    private ServiceStateReceiver stateReceiver;
    /**
     * Set in onServiceBound and nulled in onServiceUnbound; a null value is how onResume,
     * scanOrDisconnect and onDialogCanceled tell that no service is bound.
     */
    private AT202Service.ServiceBinder serviceBinder;
    private TextView deviceNameText;
    private TextView bleStateText;
    private ListView deviceInfoList;
    private Button scanButton;
    private Button readFlashButton;
    private LinearLayout featureButtonLayout;
    /**
     * Replaced rather than cleared by loadDeviceInfo and clearDeviceInfo, each time with a new
     * adapter set on the list view.
     */
    private List<KeyValue> deviceInfoItems;
    private StringPairAdapter deviceInfoAdapter;
    /**
     * A new Handler is made for each verifying broadcast and only the latest is kept, so
     * cancelPairingTimeout removes the task from that handler alone.
     */
    private Handler timeoutHandler;
    /**
     * Read from SharePreference on each resume; a length of zero means no user name is set and
     * triggers the prompt.
     */
    private String userName;

    /**
     * If the binder state is 2 or 3, the screen goes straight to ReadFlashActivity and updates
     * nothing else. Otherwise it shows the device name, warns when offline with RR data still
     * queued, empties the list and sets the status text from the connection state.
     */
    @Override
    protected void onServiceBound(AT202Service.ServiceBinder binder) {
        serviceBinder = binder;
        if( serviceBinder.getState() == 2 || serviceBinder.getState() == 3 ){
            Intent intent = new Intent(this, ReadFlashActivity.class);
            startActivity(intent);
        }
        else{
            if(deviceNameText != null)
                deviceNameText.setText(serviceBinder.getDeviceName());
            // Notify user if there are data not uploaded
            if (!NetworkDialogs.isNetworkAvailable(this) && serviceBinder.getRrCount() > 0)
                showMessage("尚有未上傳至網路的資料");
            // The list stays empty until loadDeviceInfo refills it, on resume or on the
            // DEVICEINFOREADY broadcast.
            clearDeviceInfo();
            Logger.d("mServiceBinder.getDeviceInfoReady()" + serviceBinder.isDeviceReady());
            String statusText = "";
            // A state outside these four cases leaves statusText empty, so the status view is
            // blanked.
            switch (serviceBinder.getConnectionState()) {
                case BluetoothProfile.STATE_CONNECTED:
                    statusText = "已連線";
                    // A device already reported ready gets its status refreshed; otherwise all
                    // info is queried.
                    if(serviceBinder.isDeviceReady())
                        serviceBinder.refreshStatus();
                    else
                        serviceBinder.queryAllInfo();
                    // Only the connected case reveals the feature buttons; the other cases leave
                    // their visibility as it was.
                    featureButtonLayout.setVisibility(View.VISIBLE);
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    statusText = "連線中";
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    statusText = "已斷線";
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    statusText = "斷線中";
                    break;
            }
            if(bleStateText != null)
                bleStateText.setText(statusText);
        }
    }

    /**
     * With the binder gone, onResume reconnects the saved device again and scanOrDisconnect takes
     * the unbound branch.
     */
    @Override
    protected void onServiceUnbound() {
        serviceBinder = null;
    }

    @Override
    protected Class<? extends BleProfileService> getServiceClass() {
        return AT202Service.class;
    }

    /**
     * Called by the base class to build the layout. It wires the buttons, hides the feature
     * buttons until a connection is reported and binds an initially empty device info list.
     */
    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_engineermain);
        deviceNameText = (TextView) findViewById(R.id.device_name);
        bleStateText = (TextView) findViewById(R.id.ble_state);

        scanButton = (Button) findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanOrDisconnect();
            }
        });
        Button button = (Button) findViewById(R.id.btn_deviceinfo);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device-info button only refreshes the status, and only while bound.
                if(serviceBinder != null)
                    serviceBinder.refreshStatus();
            }
        });

        Button logButton = (Button) findViewById(R.id.btn_log);
        logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        button = (Button) findViewById(R.id.btn_cmd);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        button = (Button) findViewById(R.id.btn_ecgchart);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ECG stream is started first. EcgPlotActivity gets under "DEVICEVER" whatever
                // version the binder holds at this moment.
                serviceBinder.startEcgStream();
                Intent intent = new Intent(EngineerMainActivity.this, EcgPlotActivity.class);
                intent.putExtra("DEVICEVER", serviceBinder.getDeviceVersion());
                startActivity(intent);
            }
        });
        button = (Button) findViewById(R.id.btn_acc);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // This button is disabled by updateEcgRecordingState while the device reports ECG
        // recording, and enabled again when recording stops.
        readFlashButton = (Button) findViewById(R.id.btn_readflash);
        readFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EngineerMainActivity.this, ReadFlashActivity.class);
                startActivity(intent);
            }
        });
        button = (Button) findViewById(R.id.btn_sleep);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Stays hidden until onServiceBound or onDeviceConnected sees a connected device;
        // disconnection and link loss hide it again.
        featureButtonLayout = (LinearLayout) findViewById(R.id.featurebtnLayout);
        featureButtonLayout.setVisibility(View.GONE);

        deviceInfoItems = new ArrayList<>();
        deviceInfoList = (ListView) findViewById(R.id.listview_deviceinfo);
        deviceInfoAdapter = new StringPairAdapter(this, deviceInfoItems);
        deviceInfoList.setAdapter(deviceInfoAdapter);

        deviceInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 refreshes the status and row 1 logs sleep info; other rows do
                // nothing. The row order built in loadDeviceInfo decides which items these are.
                if(position == 0)
                    serviceBinder.refreshStatus();
                else if(position == 1)
                    logSleepInfo();
            }
        });
    }

    /**
     * The receiver is registered on every resume to pair with the unregister in onPause, so
     * service broadcasts sent while paused are not handled.
     */
    @Override
    protected void onResume() {
        super.onResume();

        registerStateReceiver();
        requestStoragePermission();
        // The name must be known before connecting: with none stored the prompt runs, and its
        // callback performs the saved-device connection instead.
        userName = SharePreference.getUserName(getApplication());
        if(userName.length() == 0)
            promptUserName();
        else {
            getSupportActionBar().setTitle(userName);
            // service not bound to Activity yet
            if(serviceBinder == null)
                connectSavedDevice();
            else{
                // Already bound: the binder's current info is loaded into the list instead of
                // starting a new connection.
                Logger.d("mServiceBinder not null");
                loadDeviceInfo();
            }
        }
    }

    /**
     * Requests write access to external storage with request code 0, the code
     * onRequestPermissionsResult matches. Nothing is asked when the permission is already granted.
     */
    private void requestStoragePermission() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // A grant needs no action. A denial or an empty result array only shows a toast
                // asking for the permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(this, "為完整測試功能，請允許權限", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reconnects to the address and name that onDeviceSelected last stored through
     * SharePreference.setBleDevice; it does nothing when no address is stored.
     */
    private void connectSavedDevice(){
        String mac = SharePreference.getMac(getApplication());
        String deviceName = SharePreference.getDeviceName(getApplication());
        if(mac != ""){
            connectDevice(mac, deviceName);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_egineer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for the two handled ids and false for any other, so unhandled items are
     * reported as not consumed.
     */
    @Override
    protected boolean onMenuItemClicked(int id) {
        if (id == R.id.action_chgname) {
            promptUserName();
            return true;
        }
        else if(id == R.id.action_rec){
            // Opens the behavior log screen and also has the service log sleep info.
            Intent intent = new Intent(this, BehaviorLogActivity.class);
            startActivity(intent);
            logSleepInfo();
            return true;
        }

        return false;
    }

    /**
     * Builds the rows as the binder's device info, then its connection time info, then its
     * settings. That order fixes which items rows 0 and 1 are for the item click listener. It
     * needs a bound service, and a new adapter is set instead of notifying the old one.
     */
    private void loadDeviceInfo() {
        deviceInfoItems = serviceBinder.getDeviceInfoList();
        deviceInfoItems.addAll(serviceBinder.getConnectionTimeInfo());
        deviceInfoItems.addAll(serviceBinder.getSettingsList());
        deviceInfoAdapter = new StringPairAdapter(this, deviceInfoItems);
        deviceInfoList.setAdapter(deviceInfoAdapter);
    }

    /**
     * Drops the rows by swapping in a new empty list and adapter; the previous list object is left
     * untouched.
     */
    private void clearDeviceInfo() {
        deviceInfoItems =  new ArrayList<>();
        deviceInfoAdapter = new StringPairAdapter(this, deviceInfoItems);
        deviceInfoList.setAdapter(deviceInfoAdapter);
    }

    // Firmware 有新版本，提示使用者更新...
    private void checkFirmwareUpdate(int deviceVer) {
        // Compares against the latest_fw_ver string resource parsed as an integer. For example,
        // device version 5 with resource 6 shows the update dialog, while a device version of 6 or
        // more shows nothing. A non-numeric resource makes Integer.valueOf throw
        // NumberFormatException.
        int fwUpdVer;
        fwUpdVer = Integer.valueOf(getResources().getString(R.string.latest_fw_ver));
        if(fwUpdVer > deviceVer){
            showFirmwareUpdateDialog(deviceVer, fwUpdVer);
        }
    }

    /**
     * A non-empty entry is saved, set as the action bar title, cached in userName and followed by
     * a saved-device connection attempt. An empty entry only shows a toast, and nothing is stored.
     */
    private void promptUserName() {
        new MaterialDialog.Builder(EngineerMainActivity.this)
                .title("請輸入使用者名稱")
                .content("Hi 您好，感謝您參與測試，請輸入測試期間所用的使用者名稱")
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("使用者名稱", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        if(input.length() != 0) {
                            SharePreference.setUserName(EngineerMainActivity.this, input.toString());
                            getSupportActionBar().setTitle(input);
                            userName = input.toString();
                            connectSavedDevice();
                        }
                        else
                            Toast.makeText(EngineerMainActivity.this, "請勿輸入空白", Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /**
     * Shown when RR or behavior data is still queued. Both buttons go on to requestDisconnect, but
     * only the discard button clears the RR queue first.
     */
    private void confirmDiscardData(){
        new MaterialDialog.Builder(EngineerMainActivity.this)
                .title("尚有未上傳的資料")
                .content("是否仍要捨棄資料不上傳?")
                .positiveText("捨棄資料")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        serviceBinder.clearRrQueue();
                        requestDisconnect();
                    }
                })
                .negativeText("保留")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        requestDisconnect();
                    }
                })
                .show();
    }

    private void onUpdateComplete() {
    }

    /**
     * Confirming calls toggleConnection, which disconnects a connected device or stops the bound
     * service; cancelling only dismisses the dialog.
     */
    private void showFirmwareUpdateDialog(int binFv, int latestFv) {
        if(updateDialog == null)
            updateDialog = new MaterialDialog.Builder(EngineerMainActivity.this)
                .title("更新ECG設備韌體")
                .content("目前設備版本為" + String.valueOf(binFv) + ",最新版本為" + String.valueOf(latestFv) +
                        "\n確認後進入更新程序")
                .positiveText("確認")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        toggleConnection();
                    }
                })
                .negativeText("取消")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
        else {
            updateDialog.setContent("目前設備版本為" + String.valueOf(binFv) + ",最新版本為" + String.valueOf(latestFv) +
                    "\n確認後進入更新程序");
            updateDialog.show();
        }
    }

    /**
     * With Bluetooth on, a connected device is disconnected; otherwise a bound service is stopped.
     * With Bluetooth off, only the enable-Bluetooth dialog appears.
     */
    private void toggleConnection(){
        if (isBleEnabled()) {
            if(serviceBinder != null && serviceBinder.isConnected())
                serviceBinder.disconnect();
            else {
                if (serviceBinder != null)
                    serviceBinder.stopService();
            }
            onUpdateComplete();
        } else {
            showBleDialog();
        }
    }

    /**
     * The pairing hint is dismissed and the receiver unregistered, balancing the registration made
     * in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        setPairingDialogVisible(false);
        unregisterStateReceiver();
    }

    /**
     * Backs the scan button, whose label onDeviceConnected and onDeviceDisconnected switch between
     * scan and disconnect. Unbound: prompt for a name or open the scanner. Bound and connected:
     * disconnect, confirming first if RR or behavior data is queued. Bound but not connected: stop
     * the service and rescan.
     */
    public void scanOrDisconnect(){
        if(isBleEnabled()) {
            // not even bound, can connect or find device
            if (serviceBinder == null) {
                if(userName.length() == 0)
                    promptUserName();
                else {
                    setDefaultUi();
                    showScannerDialog(getFilterUuid());
                    clearDeviceInfo();
                }
            } else {
                if (serviceBinder.isConnected()) {
                    // show confirm dialog
                    if (serviceBinder.getRrCount() > 0 || serviceBinder.getBehaviorCount() > 0)
                        confirmDiscardData();
                    else
                        requestDisconnect();
                }
                else{
                    // The idle service is stopped before the scanner opens, so a newly selected
                    // device starts from a fresh connection.
                    serviceBinder.stopService();
                    setDefaultUi();
                    showScannerDialog(getFilterUuid());
                    if (bleStateText != null)
                        bleStateText.setText("請重新搜尋裝置");
                }
            }
        }
        else{
            showBleDialog();
        }
    }

    /**
     * Disconnects at once only when the binder state is 0; any other state asks for confirmation
     * first. Nothing happens when no connection exists.
     */
    private void requestDisconnect(){
        if(serviceBinder.isConnected()) {
            if(serviceBinder.getState() == 0)   // idle
                serviceBinder.disconnect();
            else
                confirmForceDisconnect();
        }
    }

    private void confirmForceDisconnect() {
        new MaterialDialog.Builder(EngineerMainActivity.this)
                .title("注意")
                .content("連線操作正在進行中，是否要強制斷線?")
                .positiveText("確認")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        serviceBinder.disconnect();
                    }
                })
                .negativeText("取消")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onStatusReceived(BluetoothDevice device, int status) {

    }

    @Override
    protected void setDefaultUi() {
        // do nothing
    }

    /**
     * The uuid argument is ignored. Two scan filters are set instead, and a device matching either
     * passes: one on the prototype device name, one on the service UUID held in dfuService.
     */
    @Override
    protected void showScannerDialog(UUID uuid) {
        final ScannerFragment dialog = ScannerFragment.newInstance((UUID) null);

        // Add FW update target
        final List<ScanFilter> filters = new ArrayList<>();
        String prototypeName = getString(R.string.device_prototype_name);
        filters.add(new ScanFilter.Builder().setDeviceName(prototypeName).build());
        final ParcelUuid dfuService = new ParcelUuid(UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"));
        filters.add(new ScanFilter.Builder().setServiceUuid(dfuService).build());
        dialog.setScanFilters(filters);

        dialog.show(getSupportFragmentManager(), "scan_fragment");
    }

    /**
     * This null value only reaches showScannerDialog, which does not use it.
     */
    @Override
    protected UUID getFilterUuid() {
        return null;
    }

    @Override
    public void onConnectingChanged(final BluetoothDevice device, final boolean connecting) {

    }

    /**
     * A device whose name contains device_product_name or equals device_prototype_name is saved as
     * the reconnect target and connected. A null or other name only gets a toast, and the saved
     * device is left unchanged.
     */
    @Override
    public void onDeviceSelected(BluetoothDevice device, String deviceName) {
        prepareDeviceSelection();
        this.bluetoothDevice = device;
        this.deviceName = deviceName;

        deviceNameText.setText(deviceName != null ? deviceName : getString(R.string.not_available));

        // Verify before connect
        String productName = getString(R.string.device_product_name);
        String prototypeName = getString(R.string.device_prototype_name);
        if( deviceName == null || (!deviceName.contains(productName) && !deviceName.equals(prototypeName)))
            Toast.makeText(this, "Not correct mDevice", Toast.LENGTH_SHORT).show();
        else {
            SharePreference.setBleDevice(getApplicationContext(), device.getAddress(), deviceName);
            connectDevice(device.getAddress(), deviceName);
        }
    }

    /**
     * Cancelling the scanner while unbound falls back to the saved device, as connectSavedDevice
     * does; while bound it does nothing.
     */
    @Override
    public void onDialogCanceled() {
        if(serviceBinder == null){
            String mac = SharePreference.getMac(getApplication());
            String deviceName = SharePreference.getDeviceName(getApplication());
            if(mac != ""){
                connectDevice(mac, deviceName);
            }
        }
    }
    @Override
    public void onBondingRequired(BluetoothDevice device) {

    }

    @Override
    public void onBonded(BluetoothDevice device) {

    }

    /**
     * Lists the five service actions that ServiceStateReceiver dispatches on; other actions never
     * reach it.
     */
    private void initIntentFilter(){
        if(intentFilter == null){
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFING");
            intentFilter.addAction("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFIED");
            intentFilter.addAction("com.kiipo.AT202Service.ACTION_DEVICEINFOREADY");
            intentFilter.addAction("com.kiipo.AT202Service.ACTION_DEVICESETTIME");
            intentFilter.addAction("com.kiipo.AT202Service.ACTION_ECGRECORDING_STATE");
        }
    }

    private void registerStateReceiver(){
        initIntentFilter();
        if(stateReceiver == null)
            stateReceiver = new ServiceStateReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, intentFilter);
    }

    private void unregisterStateReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
    }

    /**
     * Dispatches on the action name and ignores any other action. The DEVICEINFOREADY and
     * CONNECTIONVERIFIED branches call serviceBinder, so they require the service to be bound.
     */
    class ServiceStateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.kiipo.AT202Service.ACTION_ECGRECORDING_STATE".equals(intent.getAction())) {
                // A missing RECDING extra counts as not recording, which re-enables the read flash
                // button.
                boolean isRecording = intent.getBooleanExtra("RECDING", false);
                updateEcgRecordingState(isRecording);
            }
            else if ("com.kiipo.AT202Service.ACTION_DEVICEINFOREADY".equals(intent.getAction())) {
                loadDeviceInfo();
                // The firmware check runs after the list is rebuilt, using the version the binder
                // holds at that moment.
                checkFirmwareUpdate(serviceBinder.getDeviceVersion());
            }
            else if("com.kiipo.AT202Service.ACTION_DEVICESETTIME".equals(intent.getAction())) {
                Toast.makeText(EngineerMainActivity.this, "自動依手機時間校時", Toast.LENGTH_SHORT).show();
            }
            else if("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFING".equals(intent.getAction())) {
                // show the pairing hint if verification is not finished within 1.5 s
                timeoutHandler = new Handler();
                timeoutHandler.postDelayed(pairingTimeoutTask, 1500);
            }
            else if("com.kiipo.AT202Service.ACTION_CONNECTIONVERIFIED".equals(intent.getAction())) {
                // The hint is hidden and the pending timeout removed before all info is queried,
                // so a late timeout cannot reopen the hint after verification.
                setPairingDialogVisible(false);
                cancelPairingTimeout();
                serviceBinder.queryAllInfo();
            }
        }
    }

    private void cancelPairingTimeout(){
        if(timeoutHandler != null)
            timeoutHandler.removeCallbacks(pairingTimeoutTask);
    }

    /**
     * Repeated calls are harmless: showing while a dialog exists builds nothing new, and hiding
     * when none exists does nothing.
     */
    private void setPairingDialogVisible(boolean isVisible){
        if(!isVisible){
            if(pairingDialog != null){
                pairingDialog.dismiss();
                pairingDialog = null;
            }
        }
        else{
            if(pairingDialog == null){
                pairingDialog = new MaterialDialog.Builder(EngineerMainActivity.this)
                        .title("配對設備")
                        .content("設備應該正在配對狀態，請在8秒內按下設備鈕")
                        .positiveText("確認")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Dismissing from this button leaves pairingDialog set, so later
                                // show calls build nothing until a hide call resets it to null.
                                pairingDialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Recording disables read flash and shows the recording status. Not recording re-enables it
     * and restores the connected text, but only while the binder reports a connection.
     */
    private void updateEcgRecordingState(boolean isRecording){
        if (isRecording) {
            if (readFlashButton.isEnabled())
                readFlashButton.setEnabled(false);
            if (bleStateText != null)
                bleStateText.setText("已連線，ECG記錄中");
        } else {
            if (!readFlashButton.isEnabled())
                readFlashButton.setEnabled(true);
            if (bleStateText != null && serviceBinder != null && serviceBinder.isConnected())
                bleStateText.setText("已連線");
        }
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        if (bleStateText != null)
            bleStateText.setText("連線中");
    }

    /**
     * Switches the scan button to disconnect, syncs the recording state from the binder when one
     * is bound and reveals the feature buttons.
     */
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        Logger.d("onDeviceConnected");
        if (deviceNameText != null)
            deviceNameText.setText(device.getName());
        if (scanButton != null) {
            scanButton.setText("中斷連線");
        }
        if(bleStateText != null && serviceBinder != null) {
            if (serviceBinder.isRecording())
                updateEcgRecordingState(true);
            else
                updateEcgRecordingState(false);
        }
        featureButtonLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The saved MAC address from SharePreference replaces the device name while disconnecting.
     */
    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        if (deviceNameText != null) {
            String mac = SharePreference.getMac(getApplication());
            deviceNameText.setText(mac);
        }
        if (bleStateText != null)
            bleStateText.setText("離線中");

    }

    /**
     * The base handler runs first; then the status, the scan button label and the feature buttons
     * return to the disconnected look.
     */
    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        super.onDeviceDisconnected(device);
        if (bleStateText != null)
            bleStateText.setText("已斷線");
        if (scanButton != null) {
            scanButton.setText("搜尋裝置");
        }
        featureButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Unlike a full disconnect, link loss hides the feature buttons but keeps the scan button
     * label unchanged.
     */
    @Override
    public void onLinkLoss(BluetoothDevice device) {
        if (bleStateText != null)
            bleStateText.setText("連線暫時中斷");
        featureButtonLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        if (deviceNameText != null)
            deviceNameText.setText(device.getName() + " is ready");
    }

    /**
     * The message and error code are logged, then shown together through showError, e.g. "timeout
     * (133)".
     */
    @Override
    public void onError(final BluetoothDevice device, final String message, final int errorCode) {
        Logger.e("Error occurred: " + message + ",  error code: " + errorCode, new Object[0]);
        showError(message + " (" + errorCode + ")");
    }

    /**
     * Routes the message through NetworkDialogs' Wi-Fi settings dialog, so the user can open
     * network settings from it.
     */
    private void showMessage(String msg) {
        NetworkDialogs.showWifiSettingsDialog(this, msg);
    }

    /**
     * Called from row 1 of the list and from the record menu item; it does nothing while unbound.
     */
    private void logSleepInfo(){
        if(serviceBinder != null){
            serviceBinder.logSleepInfo();
        }
    }

}
