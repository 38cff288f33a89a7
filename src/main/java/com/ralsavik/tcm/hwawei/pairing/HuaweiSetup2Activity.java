/*
 * Second setup step: waits until the wearable reports as connected through the companion app, then
 * enables Next. A HuaweiWearClient sends device JSON to scanListener. showDevice posts the
 * matching UI change through a main-thread Handler, and only connection status 2 turns the device
 * on. Bluetooth state broadcasts and every onStart query the status again, and onStart also asks
 * for coarse location permission. Next opens step three, and RESULT_OK or RESULT_CANCELED from it
 * is passed back to step one.
 */
package com.ralsavik.tcm.hwawei.pairing;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.wearable.sdk.callback.ScanCallback;
import com.google.gson.Gson;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.util.ConfirmDialog;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcm.hwawei.HuaweiAppLauncher;
import com.ralsavik.tcm.hwawei.HuaweiWearClient;
import com.ralsavik.tcm.hwawei.models.HuaweiDevice;
import com.ralsavik.tcmmodule.util.Logger;

public class HuaweiSetup2Activity extends BaseActivity {

    /**
     * Request code for the location permission, matched in onRequestPermissionsResult.
     */
    private static final int REQ_LOCATION = 1;

    /**
     * Created in onCreate before the receiver is registered, so every broadcast has a handler to
     * post to.
     */
    private Handler handler = null;
    private HuaweiWearClient scanner = null;
    private ConfirmDialog quitDialog;
    private View deviceView = null;
    private View nextButton = null;
    private TextView noteText;

    private ScanCallback scanListener = new ScanCallback.ScanListener() {
        @Override public void onScanResult(int status, String device) {
            // Status 0 carries device JSON, parsed with Gson into HuaweiDevice. Any other status
            // is shown as no device.
            if (status == 0) {
                HuaweiDevice dev = new Gson().fromJson(device, HuaweiDevice.class);
                showDevice(dev);
            } else {
                showDevice(null);
            }
        }
    };

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to STATE_OFF, which still triggers a query.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            handler.post(new Runnable() {
                @Override public void run() {
                    // On, turning off and off all query the device status again; turning on is
                    // ignored, so the query waits for STATE_ON.
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            scanner.queryDeviceStatus();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                        case BluetoothAdapter.STATE_OFF:
                            scanner.queryDeviceStatus();
                            break;
                        default: // do nothing
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_huawei_setup_2);
        handler = new Handler();

        findViewById(R.id.huawei_bone_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                setResult(100);
                finish();
            }
        });
        findViewById(R.id.huawei_bone_quit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showQuitDialog();
            }
        });
        findViewById(R.id.huawei_bone_open).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                HuaweiAppLauncher.openBoneApp(HuaweiSetup2Activity.this);
            }
        });

        deviceView = findViewById(R.id.huawei_bone_device);
        nextButton = findViewById(R.id.huawei_bone_next);
        nextButton.setEnabled(false);

        noteText = (TextView) findViewById(R.id.huawei_bone_note);

        // Shown dimmed at 0.3 until showDevice sees a connected device.
        deviceView.setAlpha(0.3f);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                startActivityForResult(new Intent(HuaweiSetup2Activity.this, HuaweiSetup3Activity.class), 0);
            }
        });

        // Registered here and unregistered in onDestroy, so both calls must stay paired.
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Three-argument constructor with scanListener second; step one uses a different
        // constructor that takes a status listener.
        scanner = new HuaweiWearClient(getApplication(), scanListener, null);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bluetoothReceiver);
        if (scanner != null) {
            scanner.unbindWearService();
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // The permission is requested on every start, and the answer arrives in
        // onRequestPermissionsResult.
        UiUtils.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {REQ_LOCATION});
        // Querying on every start means that coming back from the companion app opened by
        // huawei_bone_open refreshes the device state.
        scanner.queryDeviceStatus();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the Next button. A result of 100 keeps this screen open.
        if (requestCode == 0) {
            if (resultCode == RESULT_CANCELED || resultCode == RESULT_OK) {
                setResult(resultCode);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        setResult(100);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQ_LOCATION) {
            // An empty grantResults array, such as from an interrupted request, is treated like a
            // denial and shows the same dialog.
            if (grantResults.length > 0) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    UiUtils.showLocationPermissionDialog(this, requestCode);
                }
            } else {
                UiUtils.showLocationPermissionDialog(this, requestCode);
            }
        }
    }

    private void showDevice(final HuaweiDevice device) {
        // The Handler was made on the main thread in onCreate, so views are changed there whatever
        // thread the callback came from.
        handler.post(new Runnable() {
            @Override public void run() {
                if (device != null) {
                    Logger.logDebug(device.toString());
                    // Only connection status 2 enables Next; any other value dims the device and
                    // shows the note again.
                    if (device.getConnectionStatus() != 2) {
                        deviceView.setAlpha(0.3f);
                        nextButton.setEnabled(false);
                        noteText.setVisibility(View.VISIBLE);
                        noteText.setText(R.string.huawei_device_note);
                    } else {
                        deviceView.setAlpha(1f);
                        nextButton.setEnabled(true);
                        noteText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    deviceView.setAlpha(0.3f);
                    nextButton.setEnabled(false);
                    noteText.setVisibility(View.VISIBLE);
                    noteText.setText(R.string.huawei_device_note);
                }
            }
        });
    }

    private void showQuitDialog() {
        String title = getString(R.string.setup_quit_warning_title);
        String content = getString(R.string.setup_quit_warning_description);
        quitDialog = new ConfirmDialog(this, title, content);
        quitDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override public void onConfirm() {
                quitDialog.dismiss();
                // A confirmed quit returns RESULT_CANCELED, which step one's onActivityResult
                // passes up before it finishes too.
                setResult(RESULT_CANCELED);
                finish();
            }
            @Override public void onCancel() {
                quitDialog.dismiss();
            }
        });
        quitDialog.setPositiveText(getString(R.string.setup_quit_warning_yes));
        quitDialog.setNegativeText(getString(R.string.setup_quit_warning_no));
        quitDialog.show();
    }
}
