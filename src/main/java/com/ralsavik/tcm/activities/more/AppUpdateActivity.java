/*
 * Checks whether the server offers a newer app package and shows one of three states: server
 * error, up to date, or update found with a download button. Each onResume runs CheckUpdateTask,
 * which fetches the package info off the main thread using the current account's cached auth
 * token. onPostExecute compares the server version with the installed versionCode and shows the
 * matching layout. The download button deletes a local file of the wrong size and starts
 * DownloadUpdateActivity when the network is available.
 */
package com.ralsavik.tcm.activities.more;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.DownloadUpdateActivity;
import com.ralsavik.tcm.services.TcmFileProvider;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.models.RespGetTcmApk;
import com.ralsavik.tcmmodule.util.NetworkUtils;

import java.io.File;
import java.io.IOException;

public class AppUpdateActivity extends BaseActivity {

    /**
     * Layouts shown by showUpdateStatus; the layout XML decides their initial visibility.
     */
    private LinearLayout serverExceptionLayout;
    private RelativeLayout upToDateLayout, newUpdateLayout;
    private TextView serverExceptionText, upToDateText, newUpdateText;
    private Button updateButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);

        progressBar = (ProgressBar) findViewById(R.id.app_update_progressbar);

        serverExceptionLayout = (LinearLayout) findViewById(R.id.server_exception_layout);
        serverExceptionText = (TextView) findViewById(R.id.server_exception_text_view);

        upToDateLayout = (RelativeLayout) findViewById(R.id.up_to_date_layout);
        upToDateText = (TextView) findViewById(R.id.up_to_date_text);

        newUpdateLayout = (RelativeLayout) findViewById(R.id.new_update_found_layout);
        newUpdateText = (TextView) findViewById(R.id.new_update_found_text);
        updateButton = (Button) findViewById(R.id.new_update_found_button);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning from the download screen repeats the check.
        progressBar.setVisibility(View.VISIBLE);
        new CheckUpdateTask().execute();
    }

    private class CheckUpdateTask extends AsyncTask<Void, Void, RespGetTcmApk> {

        @Override
        protected RespGetTcmApk doInBackground(Void... voids) {
            // No account and an I/O failure both return null, which showUpdateStatus shows as a
            // server exception.
            Account account = AccountHelper.getCurrentAccount(AppUpdateActivity.this);
            if (account != null) {
                AccountManager accountManager = AccountManager.get(AppUpdateActivity.this);
                // peekAuthToken only returns a cached token and never prompts the user, so the
                // token may be null and is passed to setToken as it is.
                String token = accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken");

                ServerApiSyncData syncData = new ServerApiSyncData();
                syncData.setToken(token);

                try {
                    return syncData.getApkUrl(account.name);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            } else return null;
        }

        @Override
        protected void onPostExecute(RespGetTcmApk tcmApk) {
            showUpdateStatus(tcmApk);
        }

        protected void showUpdateStatus(final RespGetTcmApk tcmApk) {

            try{

                // A null result shows the error layout with its default text, since no exception
                // message is available.
                if (tcmApk == null) {
                    progressBar.setVisibility(View.GONE);
                    serverExceptionLayout.setVisibility(View.VISIBLE);

                    return;
                }

                try {
                    PackageManager packageManager = getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                    // Example: installed versionCode 12 against server version 13 shows the update
                    // layout, while 13 or higher shows up to date.
                    int versionCode = packageInfo.versionCode;

                    // versionCode is int, please make sure to assign to another int to compare
                    if (versionCode < tcmApk.version) {
                        progressBar.setVisibility(View.GONE);
                        serverExceptionLayout.setVisibility(View.GONE);
                        newUpdateLayout.setVisibility(View.VISIBLE);

                        newUpdateText.setText(getString(R.string.setting_app_new_update_found_text));
                        // The listener captures tcmApk, so each tap uses the response from the
                        // check that set this listener.
                        updateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                File file = TcmFileProvider.getTcmFile(AppUpdateActivity.this, "Tcm", ".apk");
                                // A leftover file whose length differs from the expected size is
                                // deleted before downloading; a file of exactly that size is left
                                // in place.
                                if (file.exists() && file.length() != tcmApk.size) {
                                    file.delete();
                                }

                                if(NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                    DownloadUpdateActivity.startDownload(AppUpdateActivity.this, tcmApk.url, 0);
                                } else {
                                    // Without a network only a toast is shown, reusing the server
                                    // exception message.
                                    Toast.makeText(getApplicationContext(), getString(R.string.msg_server_exception), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        progressBar.setVisibility(View.GONE);
                        serverExceptionLayout.setVisibility(View.GONE);
                        upToDateLayout.setVisibility(View.VISIBLE);

                        // Formats the installed versionName and versionCode into the resource
                        // string; versionCode + "" turns the int into text.
                        upToDateText.setText(getString(R.string.setting_app_up_to_date_text,
                                packageInfo.versionName, versionCode + ""));
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    // Failing to read this app's own package info shows the error layout with the
                    // exception message.
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    serverExceptionLayout.setVisibility(View.VISIBLE);
                    serverExceptionText.setText(e.getMessage());
                }

            }catch (Exception e){
                // The outer catch turns any other failure while showing the status into the same
                // error layout with the exception message.
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
                serverExceptionLayout.setVisibility(View.VISIBLE);
                serverExceptionText.setText(e.getMessage());
            }
        }
    }
}
