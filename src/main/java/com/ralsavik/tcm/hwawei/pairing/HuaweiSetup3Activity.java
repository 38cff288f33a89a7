/*
 * Third screen of a pairing flow. A three-second countdown unlocks the next button. With country
 * code CN, next goes straight to the fourth setup screen. Elsewhere it checks the network and runs
 * UploadTokenTask, which obtains a token, uploads it, stores it, may start a sync, and on success
 * opens the fourth screen with SkipWebAuth set. onStart arms CountdownRunnable on the shared
 * handler and onStop removes it, so the countdown restarts each time the screen becomes visible.
 * RESULT_OK or RESULT_CANCELED from the fourth screen is passed on and this screen finishes; back
 * reports 100 instead.
 */
package com.ralsavik.tcm.hwawei.pairing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.hwawei.HuaweiAppLauncher;
import com.ralsavik.tcm.hwawei.HuaweiManager;
import com.ralsavik.tcm.hwawei.models.HuaweiToken;
import com.ralsavik.tcm.util.ConfirmDialog;
import com.ralsavik.tcm.util.DeviceUtils;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;

public class HuaweiSetup3Activity extends BaseActivity {
    private Button nextButton;
    private Handler handler;
    /**
     * Set once in onCreate from the configuration locale's country; true picks the path that skips
     * the token upload.
     */
    private boolean chinaLocale = false;
    /**
     * Seconds left before the next button unlocks; reset to 3 in onStart and decremented by
     * CountdownRunnable.
     */
    private int countdown = 0;
    /**
     * One instance is reused so onStop can remove exactly the callback that was posted.
     */
    private CountdownRunnable countdownRunnable = new CountdownRunnable();
    /**
     * Kept in a field so the listener callbacks can dismiss the dialog they belong to.
     */
    private ConfirmDialog quitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the two-letter country code is compared, so the language part of the locale plays
        // no role.
        String country = getResources().getConfiguration().locale.getCountry();
        if (country.equals("CN")) {
            chinaLocale = true;
        } else {
            chinaLocale = false;
        }
        setContentView(R.layout.activity_huawei_setup_3);
        handler = new Handler();

        findViewById(R.id.huawei_hr_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 100 is distinct from RESULT_OK and RESULT_CANCELED, so the caller can tell a
                // step back from finishing or quitting.
                setResult(100);
                finish();
            }
        });

        findViewById(R.id.huawei_hr_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuitDialog();
            }
        });
        findViewById(R.id.huawei_hr_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HuaweiAppLauncher.openBoneApp(HuaweiSetup3Activity.this);
            }
        });

        nextButton = (Button) findViewById(R.id.huawei_hr_next);
        // Stays disabled until CountdownRunnable reaches zero; the initial label shows 3 to match
        // the value onStart sets.
        nextButton.setEnabled(false);
        nextButton.setText(getString(R.string.huawei_health_next, 3));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!chinaLocale) {
                    // Outside CN the upload needs the network; with none available, a dialog
                    // offering Wi-Fi settings is shown and nothing else happens, so the user must
                    // press next again.
                    if (!NetworkDialogs.isNetworkAvailable(HuaweiSetup3Activity.this)) {
                        NetworkDialogs.showWifiSettingsDialog(HuaweiSetup3Activity.this, "需要網路連線以進行設定程序");
                    } else {
                        uploadToken();
                    }
                } else {
                    // With country code CN no token is uploaded, and SkipWebAuth is not set, so
                    // the fourth screen runs its own authorization step.
                    final Intent intent = new Intent(HuaweiSetup3Activity.this, HuaweiSetup4Activity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarting at 3 on every start means that coming back from another screen relocks the
        // button for a new countdown.
        countdown = 3;
        handler.postDelayed(countdownRunnable, 1000); // wait for about 1 second
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the pending callback stops the countdown from touching the button while the
        // screen is hidden; onStart posts a fresh one.
        handler.removeCallbacks(countdownRunnable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, used for the fourth screen, is handled.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_CANCELED:
                    case RESULT_OK:
                        // OK or canceled from the fourth screen is forwarded unchanged so the
                        // chain unwinds; 100 from its back button hits default and leaves this
                        // screen showing.
                        setResult(resultCode);
                        finish();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        setResult(100);
        finish();
    }

    /**
     * Trace with countdown 3: after 1 s the label shows 2, then 1, then 0, and on the fourth tick
     * the button enables with the install label, about four seconds after onStart.
     */
    private class CountdownRunnable implements Runnable {
        @Override
        public void run() {
            if (countdown == 0) {
                nextButton.setEnabled(true);
                nextButton.setText(R.string.huawei_install_next);
            } else {
                --countdown;
                nextButton.setEnabled(false);
                nextButton.setText(getString(R.string.huawei_health_next, countdown));
                // Reposts itself until countdown is zero; the zero tick does not repost, which
                // ends the chain.
                handler.postDelayed(countdownRunnable, 1000); // wait for about 1 second
            }
        }
    }

    private void uploadToken () {
        // Runs the upload on a worker thread; the result comes back on the main thread through
        // onPostExecute.
        new UploadTokenTask().execute();
    }

    /**
     * A null token stores nothing. A sync starts only on a supported device that has a current
     * account with an auth token already cached for "com.ralsavik.tcm.authtoken". Otherwise the token
     * is only stored.
     */
    private void saveTokenAndSync (HuaweiToken token) {
        if (token != null) {
            AccountHelper.setHuaweiTokens(this, token.access_token, token.refresh_token);
            Application application = getApplication();
            if (DeviceUtils.isSupported(application)) {
                AccountManager am = AccountManager.get(application);
                // update data
                Account account =AccountHelper.getCurrentAccount(application);
                // peekAuthToken only reads the cached token and never prompts, so this check can
                // run from the background task.
                if (account != null && am.peekAuthToken(account, "com.ralsavik.tcm.authtoken") != null) {
                    DataSyncTask dataSyncTask = new DataSyncTask(application, account);
                    dataSyncTask.sync((short) 4096);
                }
            }
        }
    }

    private void showQuitDialog () {
        String title = getString(R.string.setup_quit_warning_title);
        String msg = getString(R.string.setup_quit_warning_description);
        // A new dialog is built on each call and replaces the field.
        quitDialog = new ConfirmDialog(this, title, msg);
        quitDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                quitDialog.dismiss();
                // Confirming reports RESULT_CANCELED, which a caller that forwards it, as this
                // screen's own onActivityResult does, turns into leaving the flow.
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onCancel() {
                quitDialog.dismiss();
            }
        });
        String yesLabel = getString(R.string.setup_quit_warning_yes);
        String noLabel = getString(R.string.setup_quit_warning_no);

        quitDialog.setPositiveText(yesLabel);
        quitDialog.setNegativeText(noLabel);
        quitDialog.show();
    }

    public class UploadTokenTask extends AsyncTask <Void, Void, Boolean> {
        protected Boolean doInBackground(Void... v) {
            // Runs on a worker thread, so obtaining, uploading and storing the token, and the sync
            // that saveTokenAndSync may start, all happen off the main thread.
            HuaweiToken token = HuaweiToken.getSimToken();
            boolean success = HuaweiManager.uploadHwToken(getApplication(), token);
            // The token is stored only after the upload succeeds; a failed upload leaves the
            // stored tokens unchanged.
            if (success) {
                saveTokenAndSync(token);
            }
            return success;
        }
        protected void onPostExecute(Boolean success) {
            // Back on the main thread, where starting an activity or showing a toast is allowed.
            onUploadResult(success);
        }
        protected void onUploadResult (boolean success) {
            if (success) {
                final Intent intent = new Intent(HuaweiSetup3Activity.this, HuaweiSetup4Activity.class);
                // SkipWebAuth makes the fourth screen show its success view at once instead of
                // running its own authorization.
                intent.putExtra("SkipWebAuth", true);
                startActivityForResult(intent, 1);
            } else {
                Toast.makeText(HuaweiSetup3Activity.this, "Something wrong, Please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
