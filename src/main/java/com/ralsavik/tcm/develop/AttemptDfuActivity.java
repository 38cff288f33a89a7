/*
 * A debug screen that binds to the real-time monitor BLE service, shows the saved device's name
 * and connection state, and lets one button start a firmware update after a series of checks.
 * Callbacks from the base service activity write to two text views. A local broadcast receiver,
 * registered in onResume and unregistered in onPause, waits for the service's enter-DFU action. On
 * that action it asks the service to stop itself and then scans for a bootloader device for five
 * seconds. When a batched scan result's address equals the saved MAC passed through
 * DfuActivity.incrementMacAddress, it stops scanning and opens DfuActivity half a second later.
 */
package com.ralsavik.tcm.develop;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.orhanobut.logger.Logger;
import com.ralsavik.at202.nordicble.BleProfileService;
import com.ralsavik.at202.nordicble.BleProfileServiceReadyActivity;
import com.ralsavik.at202.util.DebugLog;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.dfu.DfuActivity;
import com.ralsavik.tcm.services.RtMonitorService;
import com.ralsavik.tcmmodule.models.SharePreference;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class AttemptDfuActivity extends BleProfileServiceReadyActivity<RtMonitorService.ServiceBinder> {
    private TextView deviceNameView;
    private TextView stateView;
    private IntentFilter filter;
    private RtMonitorReceiver receiver;
    /**
     * Set in onServiceBound and cleared in onServiceUnbound; onResume treats null as not bound and
     * connects the saved device.
     */
    private RtMonitorService.ServiceBinder binder;
    /**
     * Saved device address, read once in onCreate; the scan callback compares results against its
     * incremented form.
     */
    private String mac;

    /**
     * Created with the activity, so it posts to the thread that built the activity; used only for
     * the scan timeout.
     */
    private final Handler handler = new Handler();
    /**
     * Lets stopScan act at most once per scan, whichever comes first: the five-second timeout or a
     * matching result.
     */
    private boolean scanning = false;

    @Override
    protected UUID getFilterUuid() {
        // No service UUID filter is handed to the base class.
        return null;
    }

    @Override
    protected void onServiceBound(RtMonitorService.ServiceBinder binder) {
        // Stored before the views are filled, because the rest of this method and later callbacks
        // read the field, not the parameter.
        this.binder = binder;
        if (deviceNameView != null) {
            deviceNameView.setText(this.binder.getDeviceName());
        }
        Logger.v("mServiceBinder.getDeviceInfoReady()" + this.binder.isDeviceReady());
        String stateText = "";
        // Maps the service's numeric state to a label: 0 disconnected, 1 connecting, 2 connected,
        // 3 disconnecting; any other value clears the label.
        switch (this.binder.getConnectionState()) {
            case 0:
                stateText = "已斷線";
                break;
            case 1:
                stateText = "連線中";
                break;
            case 2:
                stateText = "已連線";
                // A full info query is sent only when the link is connected and the device already
                // reports ready, so binding to a live connection refreshes the device data.
                if (this.binder.isDeviceReady()) {
                    this.binder.queryAllInfo();
                }
                break;
            case 3:
                stateText = "斷線中";
                break;
            default:
                stateText = "";
                break;
        }
        if (stateView != null) {
            stateView.setText(stateText);
        }
    }

    @Override
    protected void onServiceUnbound() {
        binder = null;
    }

    @Override
    public void onDeviceNameReceived(BluetoothDevice device, String name) {

    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        if (stateView != null) {
            stateView.setText("連線中");
        }
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        Logger.v("onDeviceConnected");
        if (deviceNameView != null) {
            deviceNameView.setText(device.getName());
        }
        if (stateView != null) {
            // Chooses between the label that notes an ongoing ECG recording and the plain
            // connected label.
            if (binder.isEcgRecording()) {
                updateStateText(true);
            } else {
                updateStateText(false);
            }
        }
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        if (deviceNameView != null) {
            // While disconnecting, the name view falls back to the saved MAC address instead of
            // the device name.
            String macAddress = SharePreference.getMac(getApplication());
            deviceNameView.setText(macAddress);
        }
        if (stateView != null) {
            stateView.setText("離線中");
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        // The base class gets its disconnect handling first; only then is the label updated.
        super.onDeviceDisconnected(device);
        if (stateView != null) {
            stateView.setText("已斷線");
        }
    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
        if (stateView != null) {
            stateView.setText("連線暫時中斷");
        }
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        if (deviceNameView != null && binder != null) {
            // Appends a ready suffix, e.g. a device named X1 shows "X1 is ready".
            deviceNameView.setText(binder.getDeviceName() + " is ready");
        }
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {

    }

    @Override
    public void onBonded(BluetoothDevice device) {

    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        Logger.d("Error occurred: " + message + ",  error code: " + errorCode);
        // The toast joins the message and the code, e.g. message "GATT error" with code 133 shows
        // "GATT error (133)".
        showToast(message + " (" + errorCode + ")");
    }

    @Override
    protected void setDefaultUi() {

    }

    @Override
    protected Class<? extends BleProfileService> getServiceClass() {
        return RtMonitorService.class;
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {

    }

    @Override
    public void onBatteryLevelReceived(BluetoothDevice device, int batteryLevel) {

    }

    /**
     * Only the enter-DFU action does anything. The other actions in the filter reach empty
     * branches, and the ECG recording state action matches no branch at all.
     */
    class RtMonitorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //*** Enter DFU automatically ***//
            if ("com.kiipo.RtMonitorService.ACTION_ENTERDFU".equals(intent.getAction())) {
                // The force-stop broadcast goes out before the scan starts; the scan then looks
                // for the device under its bootloader name rather than through the monitor
                // service.
                Intent stopScanIntent = new Intent("com.kiipo.RtMonitorService.ACTION_FORCETOSTOPSELF");
                LocalBroadcastManager.getInstance(AttemptDfuActivity.this).sendBroadcast(stopScanIntent);
                startScan();
            } else if ("com.kiipo.RtMonitorService.ACTION_DEVICEINFOREADY".equals(intent.getAction())) {

            } else if ("com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFING".equals(intent.getAction())) {

            } else if ("com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFIED".equals(intent.getAction())) {

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here rather than in onResume, so the scan compares against the MAC saved when the
        // activity was created.
        mac = SharePreference.getMac(getApplication());
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_attemptdfu);

        deviceNameView = (TextView) findViewById(R.id.device_name);
        stateView = (TextView) findViewById(R.id.ble_state);
        final Button btn1 = (Button) findViewById(R.id.btn1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does nothing while unbound; checkFirmwareUpdate then checks connection
                // and device info again.
                if (binder != null) {
                    checkFirmwareUpdate();
                }
            }
        });
    }

    /**
     * The checks run in order: connection and device info, firmware version, ECG recording,
     * pending transfers. The first one that fails shows a toast and returns. For example, a
     * connected device below the latest version, not recording, with task counts {0,0,0} reaches
     * startDfu, while counts {0,1,0} open the warning dialog instead.
     */
    private void checkFirmwareUpdate() {
        if (binder == null || !binder.isConnected() || (binder.getDeviceInfo() == null)) {
            Toast.makeText(this, "請等待與裝置連線", Toast.LENGTH_SHORT).show();
            return;
        }
        // Uses >=, so a device already at the latest version is told it is up to date and no
        // update starts.
        if (binder.getDeviceInfo().getVersion() >= getFirmwareVersion()) {
            Toast.makeText(this, "目前已是最新的韌體版本", Toast.LENGTH_SHORT).show();
            return;
        }
        if (binder.isEcgRecording()) {
            Toast.makeText(this, "請將配載中的裝置取下再更新韌體", Toast.LENGTH_SHORT).show();
            return;
        }
        int[] taskStatus = binder.getTaskCounts();
        // Pending work at index 0 blocks the update outright; work at index 1 or 2 only warns, and
        // the user can force the update through the dialog.
        if (taskStatus[0] > 0) {
            Toast.makeText(this, "配載記錄傳輸中，請待資料傳輸完成再更新韌體", Toast.LENGTH_SHORT).show();
            return;
        }
        if (taskStatus[1] > 0 || taskStatus[2] > 0) {
            Toast.makeText(this, "研究資料傳輸中", Toast.LENGTH_SHORT).show();
            showWarningDialog();
            return;
        }
        binder.startDfu();
    }

    // Latest firmware version; devices at or above it need no update
    public static int getFirmwareVersion() {
        return 0x2d;
    }

    private List<ScanFilter> scanFilters;

    private void startScan() {
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // A one-second report delay delivers results in batches through onBatchScanResults;
        // onScanResult is left empty, so matches are handled only there. Hardware batching is
        // turned off.
        final ScanSettings settings = new ScanSettings.Builder().setScanMode(2).setReportDelay(1000L).setUseHardwareBatchingIfSupported(false).build();

        // A fresh filter list is built on every scan, matching only devices advertising the name
        // DfuTarg.
        scanFilters = new ArrayList<>();
        scanFilters.add(new ScanFilter.Builder().setDeviceName("DfuTarg").build());
        scanner.startScan(scanFilters, settings, scanCallback);
        scanning = true;

        // The scan always ends after five seconds; if a match already stopped it, the scanning
        // flag makes this call do nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, 5000);
    }

    private void stopScan() {
        if (scanning) {
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            scanning = false;
        }
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {

        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            // Each result is logged. A device is matched when its address equals the saved MAC
            // after DfuActivity.incrementMacAddress, so the name filter alone does not pick the
            // device.
            for (final ScanResult result : results) {
                DebugLog.logDefault(result.toString());
                final BluetoothDevice d = result.getDevice();
                final String address = d.getAddress();
                if (DfuActivity.incrementMacAddress(mac).equals(address)) {
                    stopScan();
                    // The scan is stopped first, and DfuActivity opens 500 ms later through a
                    // handler created here.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openDfuActivity();
                            handler.removeCallbacks(null);
                        }
                    }, 500);

                }
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {

        }
    };

    private void openDfuActivity() {
        Intent dfuActivity = new Intent();
        dfuActivity.setClass(this, DfuActivity.class);
        startActivity(dfuActivity);
    }

    /**
     * The dialog can be dismissed. Its negative button does nothing, and its positive button
     * clears pending tasks and starts the update only if the binder is present and connected;
     * otherwise it shows the same not-connected toast.
     */
    private void showWarningDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(this).title("注意")
                .content("X1設備仍在作業中，更新韌體會造成資料遺失，是否仍要進行?")
                .cancelable(true)
                .positiveText("確定")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (binder != null) {
                            if (binder.isConnected()) {
                                // Unlike startDfu in checkFirmwareUpdate, this variant clears the
                                // pending transfer tasks before the update.
                                binder.clearTasksAndStartDfu();
                            } else {
                                Toast.makeText(AttemptDfuActivity.this, "尚未與設備連線，無法更新韌體", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(AttemptDfuActivity.this, "尚未與設備連線，無法更新韌體", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).negativeText("取消").onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                }).build();
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver only listens while the activity is resumed, so an enter-DFU broadcast sent
        // while paused is not handled here.
        registerStateReceiver();
        // Connects only when no binder is held, so returning to an activity that is still bound
        // does not start a second connection.
        if (null == binder) {
            connectSavedDevice();
        }
    }

    private void connectSavedDevice() {
        String macaddress = SharePreference.getMac(getApplication());
        String deviceName = SharePreference.getDeviceName(getApplication());
        if (macaddress != "") {
            connectDevice(macaddress, deviceName);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registration in onResume; each pause removes the same receiver instance.
        unregisterStateReceiver();
    }

    private void initIntentFilter() {
        // The filter is built once and reused on every later resume.
        if (null == filter) {
            filter = new IntentFilter();
            filter.addAction("com.kiipo.RtMonitorService.ACTION_ENTERDFU");
            filter.addAction("com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFING");
            filter.addAction("com.kiipo.RtMonitorService.ACTION_CONNECTIONVERIFIED");
            filter.addAction("com.kiipo.RtMonitorService.ACTION_DEVICEINFOREADY");
            filter.addAction("com.kiipo.RtMonitorService.ACTION_ECGRECORDING_STATE");
        }
    }

    private void registerStateReceiver() {
        initIntentFilter();
        // One receiver instance is kept, so unregistering in onPause removes the same object that
        // was registered.
        if (null == receiver) {
            receiver = new RtMonitorReceiver();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void unregisterStateReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    // Shows the connected state, noting an ongoing ECG recording
    private void updateStateText(boolean isOnline) {
        if (isOnline) {
            if (stateView != null) {
                stateView.setText("已連線，ECG記錄中");
            }
        } else {
            // The plain connected label is written only while the binder reports connected;
            // otherwise the view keeps its previous text.
            if (stateView != null && binder != null && binder.isConnected()) {
                stateView.setText("已連線");
            }
        }
    }
}
