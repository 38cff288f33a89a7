/*
 * Splash screen that shows the installed version name and code, then routes the user after a
 * delay. A boolean flag in private preferences separates the first launch from later ones. The
 * first launch cross-fades from the first panel to the second and routes after four seconds. Later
 * launches fade the first panel out after one second and route when that fade ends.
 * launchNextScreen either opens one next activity and finishes, or shows an update dialog whose
 * buttons finish. Pending timers live on one Handler that onStop clears.
 */
package com.ralsavik.tcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.activities.authorization.PasswordActivity;
import com.ralsavik.tcm.activities.more.AppUpdateActivity;
import com.ralsavik.tcm.activities.profile.AgreementActivity;
import com.ralsavik.tcm.activities.profile.BasicProfileActivity;
import com.ralsavik.tcm.util.ConfirmDialog;
import com.ralsavik.tcm.util.RomInfo;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.util.Logger;

public class StartActivity extends AppCompatActivity {
    private View phase1View = null;
    private View phase2View = null;
    /**
     * Built on the first showUpdateDialog call and reused by later calls, so its listener is set
     * only once.
     */
    private ConfirmDialog updateDialog;
    /**
     * Installed build number, compared in launchNextScreen with the newest build number saved in
     * preferences; it stays 0 if the package lookup fails.
     */
    private int versionCode;
    /**
     * Recreated on each onStart; onStop removes every callback still queued on it.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);


        try {
            // Version code and version name of this package
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            versionCode = pInfo.versionCode;
            String versionName = pInfo.versionName;
            TextView versionText = (TextView) findViewById(R.id.start_version);
            // The label joins the version string resource, the version name and the code, for
            // example "<label>: 2.1.0 #57".
            versionText.setText(getString(R.string.setting_device_ver) + ": " + versionName + " #" + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        phase1View = findViewById(R.id.start_phase_1);
        phase2View = findViewById(R.id.start_phase_2);

        Logger.logDebug("ROM's Name:" + RomInfo.getRomName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences prefs = this.getSharedPreferences("com.ralsavik.tcm", MODE_PRIVATE);
        // False on the very first start; the else branch writes true right away, so any later
        // onStart takes the short path even if this one is left before routing.
        final boolean hasRun = prefs.getBoolean("START_STARTUP", false);

        handler = new Handler();

        if (hasRun) {

            // Routing here waits for the fade-out to end, so it runs after one second plus the
            // animation length.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation outAnim = AnimationUtils.loadAnimation(StartActivity.this, R.anim.fade_out);

                    outAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            phase1View.setVisibility(View.INVISIBLE);
                            launchNextScreen();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    phase1View.startAnimation(outAnim);
                }
            }, 1000);
        } else { //The first boot
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("START_STARTUP", true);
            editor.apply();

            // Two independent timers: at one second the first panel fades out while the second
            // fades in, and at four seconds routing starts whether or not any animation has
            // finished.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation outAnim = AnimationUtils.loadAnimation(StartActivity.this, R.anim.fade_out);

                    outAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            phase1View.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    phase1View.startAnimation(outAnim);
                    // The second panel is made visible before its fade-in starts so the animation
                    // can be seen.
                    phase2View.setVisibility(View.VISIBLE);
                    phase2View.startAnimation(AnimationUtils.loadAnimation(StartActivity.this, R.anim.fade_in));
                }
            }, 1000);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchNextScreen();
                }
            }, 4000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A null token drops all queued runnables, so a splash that stops before its timers fire
        // does not open the next screen.
        handler.removeCallbacksAndMessages(null);
    }


    private void launchNextScreen() {

        Intent newIntent = new Intent();

        Context ctx = getApplicationContext();
        // Logged-in users pass through the checks in order and stop at the first that applies:
        // update gap, password, profile, agreement, then the main screen.
        if (AccountHelper.isLoggedIn(ctx)) {

            AnalyticsTracker.identify(SharePreference.getCurrentUser(getApplication()));

            // Gap between the saved newest build and this one. For example, 1200 saved and 1149
            // installed gives 51, which shows the dialog, while 1180 installed gives 20 and
            // continues. A saved value below the installed code gives a negative gap and no
            // dialog.
            final long newerVer = SharePreference.getNewApkVer(ctx) - versionCode;
            if (newerVer >= 50) {
                showUpdateDialog();
                // Returns without starting an activity or finishing; the dialog's buttons finish
                // this screen.
                return;
            } else if (!SharePreference.getPasswordSet(this)) {
                newIntent.setClass(this, PasswordActivity.class);
            } else if (!AccountHelper.hasProfile(ctx)) {
                newIntent.setClass(this, BasicProfileActivity.class);
            } else if (SharePreference.getAgreementStatus(this) == -1) {
                newIntent.setClass(this, AgreementActivity.class);
                newIntent.putExtra("START_TO_AGREE", true);
            } else {
                newIntent.setClass(this, MainActivity.class);
            }
        } else {
            newIntent.setClass(this, TutorialActivity.class);
        }

        startActivity(newIntent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    public void showUpdateDialog() {
        if (null == updateDialog) {
            updateDialog = new ConfirmDialog(this, getString(R.string.dialog_appupdate_title), getString(R.string.dialog_appupdate_note));
            updateDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm() {
                    // Confirm opens the update screen before finishing, while cancel only
                    // dismisses and finishes this screen without starting another.
                    Intent intent = new Intent(StartActivity.this, AppUpdateActivity.class);
                    StartActivity.this.startActivity(intent);
                    updateDialog.dismiss();
                    finish();
                }

                @Override
                public void onCancel() {
                    updateDialog.dismiss();
                    finish();
                }
            });
        }
        updateDialog.show();
    }
}
