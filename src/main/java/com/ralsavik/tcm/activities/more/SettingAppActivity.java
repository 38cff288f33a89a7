/*
 * Settings menu that opens the data usage, account and update screens, and on every start asks the
 * server whether a newer app build exists. The check runs in an AsyncTask. The background step
 * fetches the latest build info for the current account. The UI step compares that version with
 * the installed versionCode and reveals the update notification view when the server's version is
 * higher.
 */
package com.ralsavik.tcm.activities.more;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.models.RespGetTcmApk;

import java.io.IOException;

public class SettingAppActivity extends BaseActivity {

    private View accountButton;
    private View dataUsageButton;
    private View updateButton;
    private View updateNotificationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_app);

        dataUsageButton = findViewById(R.id.setting_app_data_usage);
        dataUsageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingAppActivity.this, DataUsageActivity.class);
                startActivity(intent);
            }
        });

        accountButton = findViewById(R.id.setting_app_account);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingAppActivity.this,AccountSettingsActivity.class);
                startActivity(intent);
            }
        });

        updateButton = findViewById(R.id.setting_app_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingAppActivity.this, AppUpdateActivity.class);
                startActivity(intent);

            }
        });

        updateNotificationView = findViewById(R.id.setting_app_update_notification);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // A new task runs on each onStart, so returning to this screen checks again.
        ApkVersionCheckTask task = new ApkVersionCheckTask();
        task.execute();
    }

    private class ApkVersionCheckTask extends AsyncTask<Void, Void, RespGetTcmApk> {

        protected RespGetTcmApk doInBackground(Void... params) {
            // With no current account, no request is made and null is returned, which
            // onPostExecute ignores.
            Account account = AccountHelper.getCurrentAccount(SettingAppActivity.this);
            RespGetTcmApk apk = null;
            if (account != null) {

                // peekAuthToken returns only a cached token and can give null. The token is passed
                // on to the request as it is.
                String token = AccountManager.get(SettingAppActivity.this).peekAuthToken(account, "com.ralsavik.tcm.authtoken");

                ServerApiSyncData serverApiSyncData = new ServerApiSyncData();
                serverApiSyncData.setToken(token);
                try {
                    apk = serverApiSyncData.getApkUrl(account.name);
                } catch (IOException e) {
                    e.printStackTrace();
                    apk = null;
                }
            }
            return apk;
        }

        protected void onPostExecute(RespGetTcmApk apkInfo) {
            if (apkInfo == null) return;

            PackageInfo packageInfo;
            try {
                try {
                    packageInfo = getPackageManager().getPackageInfo(SettingAppActivity.this.getPackageName(), 0);
                    int versionCode = packageInfo.versionCode;
                    // For example, installed versionCode 12 against server version 13 shows the
                    // notification, while a server version of 12 or lower leaves the view
                    // unchanged.
                    if(versionCode < apkInfo.version) {
                        updateNotificationView.setVisibility(View.VISIBLE);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
