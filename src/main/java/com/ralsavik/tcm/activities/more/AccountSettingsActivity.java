/*
 * Account settings screen with entries for changing the phone number, changing the password and
 * logging out. In onStart it starts RtMonitorService with the saved device if the service is not
 * already running, then binds to it to get a binder. Logout uses that binder to avoid interrupting
 * a running analysis and to stop the service, and asks for confirmation again if stopping does not
 * succeed. It then broadcasts a stop request, clears account data and signature files, and
 * restarts StartActivity as a fresh task.
 */
package com.ralsavik.tcm.activities.more;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.StartActivity;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.authorization.VerifyPasswordActivity;
import com.ralsavik.tcm.activities.profile.AgreementActivity;
import com.ralsavik.tcm.services.RtMonitorService;
import com.ralsavik.tcm.util.ConfirmDialog;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;

public class AccountSettingsActivity extends BaseActivity {
    private LinearLayout passwordLayout, phoneLayout, logoutLayout;
    private ConfirmDialog logoutDialog;
    private ConfirmDialog warningDialog;
    private boolean serviceBound = false;
    private RtMonitorService.ServiceBinder monitorBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        phoneLayout = (LinearLayout) findViewById(R.id.account_settings_phone);
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountSettingsActivity.this, VerifyPasswordActivity.class);
                // Both entries open VerifyPasswordActivity; this extra marks the phone number
                // change, while the password entry leaves it out.
                intent.putExtra("change_phone_number", true);
                startActivity(intent);
            }
        });

        passwordLayout = (LinearLayout) findViewById(R.id.account_settings_password);
        passwordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountSettingsActivity.this, VerifyPasswordActivity.class);
                startActivity(intent);
            }
        });

        logoutLayout = (LinearLayout) findViewById(R.id.account_settings_logout);
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(this, RtMonitorService.class);
        // The service is started only when no instance is running and a MAC address is saved, so
        // without a saved device it is not launched here.
        if (!isServiceRunning(RtMonitorService.class)) {

            String deviceAddress = SharePreference.getMac(this);
            String deviceName = SharePreference.getDeviceName(getApplication());

            if(deviceAddress != null && deviceAddress.length() > 0) {
                intent.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS", deviceAddress);
                intent.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_NAME", deviceName);
                startService(intent);
            }
        }

        // Flag 0 binds without creating the service, so the bind only connects when the service is
        // already running or was started above. The result decides whether onDestroy unbinds.
        serviceBound = bindService(intent, serviceConnection, 0);
    }

    @Override
    public void onDestroy() {
        // Unbinding only after a successful bindService avoids the IllegalArgumentException thrown
        // for a connection that was never registered.
        if(serviceBound)
        {
            unbindService(serviceConnection);
        }

        super.onDestroy();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Any other binder type leaves monitorBinder null, and logout then proceeds without
            // consulting the service.
            if (service instanceof RtMonitorService.ServiceBinder)
            {
                monitorBinder = (RtMonitorService.ServiceBinder) service;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the fully qualified class name against every running service and returns true
        // on the first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void showLogoutDialog() {
        logoutDialog = new ConfirmDialog(AccountSettingsActivity.this,
                getString(R.string.setting_account_logout), getString(R.string.logout_dialog_content));
        logoutDialog.setConfirmText(getString(R.string.logout_dialog_yes_button));
        logoutDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

            @Override
            public void onConfirm() {

                // A busy analysis blocks logout with a toast and returns early. Otherwise the
                // service is asked to stop, and a false return shows the warning dialog instead of
                // logging out.
                if (monitorBinder != null) {

                    if (monitorBinder.isAnalysisBusy()) {
                        Toast.makeText(AccountSettingsActivity.this, "資料分析中，請等資料分析完成再登出", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    boolean forseToStop = monitorBinder.stopServiceFromClient();
                    if (!forseToStop) {
                        showWarningDialog();
                    } else {
                        logout();
                    }
                }
                else
                {
                    // With no binder there is nothing to check, so logout runs at once.
                    logout();
                }
            }

            @Override
            public void onCancel() {
                logoutDialog.dismiss();
            }
        });
        logoutDialog.show();
    }

    private void showWarningDialog() {
        // Confirming here logs out despite the warning; cancelling only dismisses this dialog.
        warningDialog = new ConfirmDialog(AccountSettingsActivity.this, "注意", "X1設備仍在作業中，登出會造成資料遺失，是否仍要登出?");
        warningDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {

            @Override
            public void onConfirm() {
                logout();
            }

            @Override
            public void onCancel() {
                warningDialog.dismiss();
            }
        });
        warningDialog.show();
    }

    private void logout(){
        if (logoutDialog != null) logoutDialog.dismiss();

        Context context = getApplicationContext();
        Intent stopServiceIntent = new Intent("com.kiipo.RtMonitorService.ACTION_FORCETOSTOPSELF");
        // The stop request goes out as a local broadcast, so only receivers registered with
        // LocalBroadcastManager in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(stopServiceIntent);

        // Account data and signature files are cleared only after the stop request has been sent.
        AccountHelper.logout(context);
        AgreementActivity.clearSignatureFiles(context);

        Intent intent = new Intent(this, StartActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so
        // pressing back from StartActivity cannot return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
