/*
 * Engineer screen bound to AT202Service that shows the connected device's flash information and
 * lets the user read RR, RR with Acc, or ECG pages, or clear the device. Commands go out through
 * the service binder, and progress comes back as local broadcasts handled by FlashStatusReceiver,
 * which drives a single shared progressDialog. The receiver is registered in onResume and removed
 * in onPause, where the progress dialog is also dismissed. When the service holds records, a sleep
 * analysis prompt offers a jump to RrRecordsActivity, but only while no progress dialog is on
 * screen.
 */
package com.ralsavik.tcmmodule.engineer.activities;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import com.ralsavik.tcmmodule.R;
import com.ralsavik.tcmmodule.engineer.services.AT202Service;
import com.ralsavik.tcmmodule.engineer.views.stringpair.StringPairAdapter;
import com.ralsavik.tcmmodule.models.SharePreference;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ReadFlashActivity extends BleProfileServiceReadyActivity<AT202Service.ServiceBinder> {
    /**
     * Set in onServiceBound and reset to null in onServiceUnbound; onResume uses null to decide
     * whether to connect.
     */
    private AT202Service.ServiceBinder service;
    private FlashStatusReceiver statusReceiver;
    private IntentFilter receiverFilter;

    private TextView deviceNameView;
    private TextView bleStateView;
    private LinearLayout featureButtonLayout;

    // For Flash information
    private ListView flashInfoList;
    private StringPairAdapter flashInfoAdapter;
    /**
     * Same list the adapter shows. The item click handler measures positions against its size, so
     * it must be swapped together with the adapter, as refreshFlashInfo does.
     */
    private List<KeyValue> flashInfos;

    /**
     * Shared by every read path. showProgressDialog replaces it, and ensureProgressDialog reuses
     * whatever instance is present.
     */
    private MaterialDialog progressDialog;
    /**
     * Built on first need and then reused, so repeated prompts never stack copies.
     */
    private MaterialDialog analysisDialog;

    @Override
    protected void onServiceBound(AT202Service.ServiceBinder binder) {
        service = binder;

        if (deviceNameView != null)
            deviceNameView.setText(service.getDeviceName());

        // Called on every bind, so the prompt can appear as soon as the screen binds to a service
        // that still holds records.
        showSleepAnalysisPrompt();

        if (bleStateView != null) {
            String stateText = "";
            // The state is read once at bind time; later changes arrive through
            // onDeviceConnecting, onDeviceConnected and the other callbacks below.
            int bleState = ((AT202Service.ServiceBinder)service).getConnectionState();
            switch (bleState) {
                case BluetoothGatt.STATE_DISCONNECTED:
                    stateText = "Disconnected";
                    break;
                case BluetoothGatt.STATE_CONNECTING:
                    stateText = "Connecting";
                    break;
                case BluetoothGatt.STATE_CONNECTED:
                    stateText = "Connected";
                    // Reading flashInfo from service
                    refreshFlashInfo();
                    // Feature buttons only become visible once a connection exists;
                    // onDeviceDisconnected hides them again.
                    featureButtonLayout.setVisibility(View.VISIBLE);
                    break;
                case BluetoothGatt.STATE_DISCONNECTING:
                    stateText = "Disconnecting";
                    break;
            }
            // A state not listed above leaves the text empty.
            bleStateView.setText(stateText);
        }
    }

    @Override
    protected void onServiceUnbound() {
        service = null;
        if (bleStateView != null) {
            bleStateView.setText("");
        }
    }

    @Override
    protected Class<? extends BleProfileService> getServiceClass() {
        return AT202Service.class;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_readflash);

        deviceNameView = (TextView)findViewById(R.id.device_name);
        bleStateView = (TextView)findViewById(R.id.ble_state);

        Button btn = (Button) findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReadFlashActivity.this, EngineerMainActivity.class);
                startActivity(intent);
            }

        });
        btn = (Button) findViewById(R.id.btn_update);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignored while no service is bound.
                if (service != null)
                    service.readHeader();
            }

        });
        btn = (Button)findViewById(R.id.btn_readrr);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress dialog opens right after the request, so the screen shows a bar
                // while ACTION_READPROGRESS broadcasts stream in.
                service.readRr();
                // Override progress bar description
                ensureProgressDialog("讀取裝置記錄", "等待資料傳輸中");
            }

        });
        btn = (Button)findViewById(R.id.btn_readrecord);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (service.isConnected()) {
                    // Passes true here, while the list row for RR and Acc passes false; what the
                    // flag does is decided by the service.
                    service.readRrAndAcc(true);
                    // Override progress bar description
                    ensureProgressDialog("讀取裝置記錄", "等待資料傳輸中");
                } else {
                    Toast.makeText(ReadFlashActivity.this, "裝置未連線，請確認藍牙狀態並將裝置靠近手機", Toast.LENGTH_SHORT).show();
                }
            }

        });
        btn = (Button)findViewById(R.id.btn_reset);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showClearRecordConfirm("確認後清除裝置記錄");
            }

        });

        featureButtonLayout = (LinearLayout)findViewById(R.id.featurebtnLayout);
        // Hidden until onServiceBound sees STATE_CONNECTED or onDeviceConnected fires.
        featureButtonLayout.setVisibility(View.GONE);

        flashInfos = new ArrayList<>();
        flashInfoList = (ListView)findViewById(R.id.listview_flashinfo);
        // Starts empty; refreshFlashInfo later replaces both the list and the adapter with the
        // service's flash info.
        flashInfoAdapter = new StringPairAdapter(this, flashInfos);
        flashInfoList.setAdapter(flashInfoAdapter);
        flashInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are counted from the end of the flash info list. The last row clears,
                // size-2 reads RR, size-3 reads RR and Acc, and size-5 opens the ECG warning. With
                // 8 rows these are positions 7, 6, 5 and 3, and other rows do nothing. The mapping
                // depends on the row order returned by getFlashInfoList.
                if (position == flashInfos.size() - 2) {
                    Toast.makeText(ReadFlashActivity.this, "以工程模式下載RR資料，下載後不Reset", Toast.LENGTH_SHORT).show();
                    service.readRr();
                    // Override progress bar description
                    ensureProgressDialog("讀取裝置記錄", "等待資料傳輸中");
                } else if (position == flashInfos.size() - 3) {
                    Toast.makeText(ReadFlashActivity.this, "以工程模式下載RR與Acc資料，下載後不Reset", Toast.LENGTH_SHORT).show();
                    service.readRrAndAcc(false);
                    // Override progress bar description
                    ensureProgressDialog("讀取裝置記錄", "等待資料傳輸中");
                } else if (position == flashInfos.size() - 1) {
                    showClearRecordConfirm("確認後清除裝置記錄");
                } else if (position == flashInfos.size() - 5) {
                    showEcgWarningDialog();
                }
            }
        });
    }

    private void showEcgWarningDialog() {
        new MaterialDialog.Builder(ReadFlashActivity.this)
                .title("注意")
                .content("讀取ECG會需要很長的時間，目前僅供測試目的")
                .positiveText("確認")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // ECG reading uses the same progress dialog and receiver flow as the RR
                        // reads.
                        service.readEcgPages();
                        // Override progress bar description
                        ensureProgressDialog("讀取裝置記錄", "等待資料傳輸中");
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
    private void showSleepAnalysisPrompt() {
        // The prompt only appears when the service's record list is non-empty; with no records,
        // nothing is built or shown.
        if (service.getRecordList().size() == 0) {
            return;
        }

        if (analysisDialog == null) {
            analysisDialog = new MaterialDialog.Builder(ReadFlashActivity.this)
                    .title("睡眠分析")
                    .content("尚有資料未作睡眠分析，是否跳轉到CPC睡眠分析頁面?")
                    .positiveText("確認")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent intent = new Intent(ReadFlashActivity.this, RrRecordsActivity.class);
                            startActivity(intent);
                        }
                    })
                    .negativeText("取消")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .build();
        }
        // Let dialog wont't show up for overlapping dialog
        if (progressDialog == null || !progressDialog.isShowing()) {
            // If the prompt is held back here, it gets another chance when the progress dialog is
            // cancelled, through the cancel listener set in showProgressDialog.
            analysisDialog.show();
        }
    }

    private void showClearRecordConfirm(String content) {
        new MaterialDialog.Builder(ReadFlashActivity.this)
                .title("注意")
                .content(content)
                .positiveText("確認")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Clearing opens no progress dialog, unlike the read paths.
                        service.clearFlashData();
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

    private void showProgressDialog(String title, String desc) {
        // Builds without showing and overwrites the field, so callers must show it themselves and
        // dismiss any earlier instance first. progress(false, 100) gives a determinate bar with a
        // maximum of 100, so ACTION_READPROGRESS values are read as percentages.
        progressDialog = new MaterialDialog.Builder(ReadFlashActivity.this)
                .title(title)
                .content(desc)
                .progress(false,  100)
                .cancelable(false).cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showSleepAnalysisPrompt();
                    }
                })
                .build();
    }

    private void ensureProgressDialog(String title, String desc) {
        // Title and description only take effect when no dialog exists yet; an existing one is
        // reshown with its current text. For example, after ACTION_READFLASHDONE the field holds
        // the transfer-complete dialog, and a later read reuses it unchanged.
        if (progressDialog == null) {
            showProgressDialog(title, desc);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            // Dismissing keeps the instance, so the next ensureProgressDialog shows it again with
            // its last text and progress.
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register receiver to receive status.
        registerStatusReceiver();

        // Asked on each resume until granted; the answer is handled in onRequestPermissionsResult
        // under request code 0.
        checkStoragePermission();

        // A null binder means no bound service yet, so the device saved in SharePreference is
        // connected. An empty stored MAC skips connecting.
        if (service == null) {
            String deviceAddress = SharePreference.getMac(getApplication());
            String deviceName = SharePreference.getDeviceName(getApplication());
            // Service initialization
            if (!"".equals(deviceAddress)) {
                connectDevice(deviceAddress, deviceName);
            }
        } else {
            Logger.v("mServiceBinder not null");
            // With a bound service the list is refreshed directly, since broadcasts sent while
            // paused were not received.
            refreshFlashInfo();
        }
    }

    private void checkStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Logger.v("permissionCheck:" + permissionCheck);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in checkStoragePermission.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // Only a denial or a cancelled request (empty results) gets a message; a grant
                    // needs no action.
                    Toast.makeText(ReadFlashActivity.this, "欲使用讀取記錄功能請允許權限", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void refreshFlashInfo() {
        // Replaces the list reference instead of filling it, so the click handler's position
        // arithmetic sees the new size.
        flashInfos = service.getFlashInfoList();
        flashInfoAdapter = new StringPairAdapter(this, flashInfos);
        flashInfoList.setAdapter(flashInfoAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releasing receiver
        unregisterStatusReceiver();

        // Dismiss dialog
        dismissProgressDialog();
    }

    private void initReceiverFilter() {
        // Built once and reused across resume cycles.
        if (receiverFilter == null) {
            receiverFilter = new IntentFilter();
            // Action for getting flash information
            receiverFilter.addAction("com.kiipo.AT202Service.ACTION_FLASHINFOREADY");
            // Actions of AT202 Service to leading reading flash procedure
            receiverFilter.addAction("com.kiipo.AT202Service.ACTION_READPROGRESS");
            // Each action added here needs a matching branch in FlashStatusReceiver.onReceive, or
            // it is received and ignored.
            receiverFilter.addAction("com.kiipo.AT202Service.ACTION_READFLASHDONE");
            receiverFilter.addAction("com.kiipo.AT202Service.ACTION_PARSEDATADONE");
            receiverFilter.addAction("com.kiipo.AT202Service.ACTION_NORECORD");
            receiverFilter.addAction("com.kiipo.AT202Service.ACTION_READFLASHINTERRUPT");
        }
    }

    private void registerStatusReceiver() {
        initReceiverFilter();
        if (statusReceiver == null) {
            statusReceiver = new FlashStatusReceiver();
        }
        // LocalBroadcastManager delivers only broadcasts sent through it inside this app's
        // process, so the service must send through the same manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, receiverFilter);
    }

    private void unregisterStatusReceiver() {
        // Paired with the registration in onResume; the receiver instance is kept for the next
        // registration.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        if (bleStateView != null)
            bleStateView.setText("Connecting");
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        // Updated ui
        if (deviceNameView != null)
            deviceNameView.setText(device.getName());
        if (bleStateView != null)
            bleStateView.setText("Connected");
        featureButtonLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDeviceReconnecting(BluetoothDevice device) {
        // Updated ui
        if (deviceNameView != null) {
            // Shows the stored MAC rather than a device name while reconnecting.
            String macAddress = SharePreference.getMac(getApplication());
            deviceNameView.setText(macAddress);
        }
        if (bleStateView != null)
            bleStateView.setText("Connecting");
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        // Updated ui
        if (deviceNameView != null)
            deviceNameView.setText(device.getName() + " is ready");
        // Device setup is handed to the service once the link is ready; this expects the binder to
        // be set already.
        service.initDevice();
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        Logger.w("Error occurred: " + message + ",  error code: " + errorCode);

        // Errors are logged and shown as a short toast with the code in parentheses; message "x"
        // with code 5 shows "x (5)".
        showToast(message + " (" + errorCode + ")");
    }


    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        // Updated ui
        super.onDeviceDisconnected(device);
        if (bleStateView != null)
            bleStateView.setText("Disconnected");
        // Hides the read and clear buttons so they cannot be pressed without a link.
        featureButtonLayout.setVisibility(View.GONE);
    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
        // Updated ui
        if (bleStateView != null)
            bleStateView.setText("Link loss");
    }

    @Override
    public void onBatteryLevelReceived(BluetoothDevice device, int batteryLevel) {
    }

    @Override
    public void onDateReceived(BluetoothDevice device, String date) {

    }

    @Override
    protected UUID getFilterUuid() {
        // No UUID filter is given to the base class.
        return null;
    }

    @Override
    protected void setServiceUuid(UUID service) {

    }

    @Override
    protected void setDefaultUi() {

    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
    }

    @Override
    public void onBonded(BluetoothDevice device) {

    }

    /**
     * Turns each service action into a state of the shared progress dialog. Local broadcasts are
     * delivered on the main thread, so it can update dialogs directly.
     */
    class FlashStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent ) {
            if ("com.kiipo.AT202Service.ACTION_FLASHINFOREADY".equals(intent.getAction())) {
                refreshFlashInfo();
            } else if ("com.kiipo.AT202Service.ACTION_READPROGRESS".equals(intent.getAction())) {
                // Updating progress
                ensureProgressDialog("讀取裝置記錄", "等待資料傳輸中");
                // A missing extra reads as 0, which empties the bar.
                int currentProgress = intent.getIntExtra("Progress", 0);
                progressDialog.setProgress(currentProgress);

            } else if ("com.kiipo.AT202Service.ACTION_READFLASHDONE".equals(intent.getAction())) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                // A fresh dialog replaces the transfer dialog so the title and text change;
                // ensureProgressDialog alone would keep the old text.
                showProgressDialog("傳輸完成", "資料解讀中");
                progressDialog.show();
            } else if ("com.kiipo.AT202Service.ACTION_PARSEDATADONE".equals(intent.getAction())) {
                if (progressDialog != null) {
                    // Only updates an existing dialog. Progress 100 fills the bar, and allowing
                    // outside touch lets the user cancel it, which runs the sleep analysis prompt.
                    progressDialog.setContent("解讀完成");
                    progressDialog.setProgress(100);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.show();
                }
            } else if ("com.kiipo.AT202Service.ACTION_NORECORD".equals(intent.getAction())) {
                if (progressDialog != null) {
                    // Same as the parse-done branch but with the bar set back to 0.
                    progressDialog.setContent("無可讀取的資料");
                    progressDialog.setProgress(0);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.show();
                }
            } else if ("com.kiipo.AT202Service.ACTION_READFLASHINTERRUPT".equals(intent.getAction())) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A new dialog is built so the failure title shows, and touching outside can close
                // it.
                showProgressDialog("傳輸失敗", "與設備間的通訊斷線");
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.show();
            }
        }
    }
}
