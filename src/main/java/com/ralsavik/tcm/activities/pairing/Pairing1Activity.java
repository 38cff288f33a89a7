/*
 * First screen of the pairing flow. It logs PAIRING_BEGIN and starts DisclaimerActivity for
 * request code 16168 from its start button. Each time it starts, it checks Bluetooth and, from API
 * 23 on, the network location provider. Each time it resumes, it asks for coarse location
 * permission. The back key, the Bluetooth dialog's cancel and a declined Bluetooth enable request
 * all lead to a quit confirmation, and its No answer reruns the checks. A cancel or quit coming
 * back from the disclaimer chain finishes this screen with a slide-out transition.
 */
package com.ralsavik.tcm.activities.pairing;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.util.ConfirmDialog;
import com.ralsavik.tcm.util.UiUtils;

public class Pairing1Activity extends BaseActivity {

    /**
     * Held in fields so the listeners built in showBluetoothDialog and showQuitDialog can dismiss
     * their dialog; every show call replaces the field with a new dialog.
     */
    private ConfirmDialog bluetoothDialog;
    private ConfirmDialog quitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.trackTcm("PAIRING_BEGIN");
        UiUtils.slideInTransition(this);
        setContentView(R.layout.activity_pairing_1);

        // Stays OK unless a cancel comes back from the disclaimer chain; the quit (1) path
        // finishes without changing it, so the caller then sees RESULT_OK.
        setResult(RESULT_OK);

        findViewById(R.id.pairing1_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                UiUtils.slideOutTransition(Pairing1Activity.this);
            }
        });

        Button startBtn = (Button) findViewById(R.id.stats_pairing1_start);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Pairing1Activity.this, DisclaimerActivity.class), 16168);
            }
        });

    }


    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible again, for example when the user
        // comes back from the location settings screen opened below, so the checks repeat.
        checkBluetoothAndLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks on every resume; onRequestPermissionsResult handles request code 1 and shows the
        // location permission dialog when access is refused.
        UiUtils.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] { 1 }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which Android delivers when the request is interrupted,
                // is treated like a denial.
                if(grantResults.length > 0) {
                    if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        UiUtils.showLocationPermissionDialog(this, requestCode);
                    }
                } else {
                    UiUtils.showLocationPermissionDialog(this, requestCode);
                }
                break;
        }
    }

    private void checkBluetoothAndLocation() {
        // The checks run in order and stop at the first problem: a missing adapter closes the
        // screen, a disabled adapter shows the Bluetooth dialog, and location is examined only
        // once Bluetooth is on.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null) {
            Toast.makeText(this, "Device does not support Bluetooth", Toast.LENGTH_SHORT).show();
            finish();
            UiUtils.slideOutTransition(this);
        } else if(!bluetoothAdapter.isEnabled()) {
            showBluetoothDialog();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if(locationManager == null) {
                Toast.makeText(this, "Device does not support LocationManager", Toast.LENGTH_SHORT).show();
                finish();
                UiUtils.slideOutTransition(this);
                return;
            }

            // Starts false, so an exception from isProviderEnabled counts as a disabled provider.
            boolean network_enabled = false;
            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ex) {ex.printStackTrace();}

            if (!network_enabled) {

                AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                dialog.setMessage(getResources().getString(R.string.pairing1_network_not_enabled));

                dialog.setPositiveButton(getResources().getString(R.string.pairing1_network_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Opens the system location settings; this screen stays underneath, and
                        // onStart repeats the check when the user returns.
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                });
                dialog.setNegativeButton(getString(R.string.pairing1_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        finish();
                        UiUtils.slideOutTransition(Pairing1Activity.this);
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key never closes the screen directly; the user must confirm in the quit dialog.
        showQuitDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 16168 answers come from DisclaimerActivity: a cancel is forwarded to this screen's
        // caller, while a quit (1) only finishes.
        if(requestCode == 16168) {
            if(resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
                finish();
                UiUtils.slideOutTransition(this);
            } else if(resultCode == 1) {
                finish();
                UiUtils.slideOutTransition(this);
            }
        } else if(requestCode == 0 && resultCode == RESULT_CANCELED) {
            // Bluetooth enable request was declined
            setResult(RESULT_OK);
            // Request code 0 is the one showBluetoothDialog uses for the system Bluetooth enable
            // prompt.
            showQuitDialog();
        }
    }


    private void showQuitDialog() {
        quitDialog = new ConfirmDialog(this, getString(R.string.setup_quit_warning_title), getString(R.string.setup_quit_warning_description));
        quitDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositive() {
                quitDialog.dismiss();
                finish();
                UiUtils.slideOutTransition(Pairing1Activity.this);
            }

            @Override
            public void onNegative() {
                // Choosing to stay reruns the Bluetooth and location checks, which can open the
                // Bluetooth or location dialog again.
                checkBluetoothAndLocation();
                quitDialog.dismiss();
            }
        });
        quitDialog.setPositiveButtonText(getString(R.string.setup_quit_warning_yes));
        quitDialog.setNegativeButtonText(getString(R.string.setup_quit_warning_no));
        quitDialog.show();
    }

    public void showBluetoothDialog() {
        bluetoothDialog = new ConfirmDialog(this, getString(R.string.pairing1_bluetooth_on_title), getString(R.string.pairing1_bluetooth_on_text));
        bluetoothDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onPositive() {
                // The system enable prompt answers with request code 0; if the user declines it,
                // onActivityResult shows the quit dialog.
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 0);
                bluetoothDialog.dismiss();
            }

            @Override
            public void onNegative() {
                showQuitDialog();
                bluetoothDialog.dismiss();
            }
        });
        bluetoothDialog.setPositiveButtonText(getString(R.string.pairing1_bluetooth_on_next));
        bluetoothDialog.setNegativeButtonText(getString(R.string.pairing1_bluetooth_on_cancel));
        bluetoothDialog.setIconResId(R.drawable.ic_bluetooth);
        bluetoothDialog.show();
    }
}
