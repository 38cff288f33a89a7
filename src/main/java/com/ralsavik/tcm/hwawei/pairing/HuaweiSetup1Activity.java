/*
 * First setup step: checks that the bone and health companion packages are installed, offers store
 * links to install or update them, and enables Next only when both are ready. onResume checks
 * again each time the screen returns, such as after a store visit. The health package counts as
 * installed as soon as it has a launch intent. For the bone package, the status listener of a
 * HuaweiWearClient decides between "current" and "needs update". updateNextButton combines the two
 * flags. Next opens step two for a result; RESULT_OK or RESULT_CANCELED from there is passed up
 * and closes this screen, while 100 returns here.
 */
package com.ralsavik.tcm.hwawei.pairing;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.util.ConfirmDialog;
import com.ralsavik.tcm.hwawei.HuaweiAppLauncher;
import com.ralsavik.tcm.hwawei.HuaweiWearClient;
import com.ralsavik.tcm.services.TcmFileProvider;

import java.io.File;

public class HuaweiSetup1Activity extends BaseActivity {

    private TextView continueText;
    private ConfirmDialog quitDialog;
    private View boneRow = null;
    private Button boneInstallButton = null;
    private View boneInstalledView = null;
    private View wearLottie = null;
    private View wearIcon = null;
    private View toastLayout = null;
    private View healthRow = null;
    private View healthInstallButton = null;
    private View healthInstalledView = null;
    private View healthIcon = null;
    private View healthLottie = null;
    private View nextButton = null;
    /**
     * Becomes true only through updateWearUi(true, true), that is, after the listener reports a
     * status of true.
     */
    boolean wearInstalled = false;
    boolean healthInstalled = false;
    /**
     * Created in onResume only when the bone package is found, and unbound in onPause.
     */
    private HuaweiWearClient deviceScanner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_huawei_setup_1);
        findViewById(R.id.huawei_apps_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // 100 means "step back", distinct from quit (RESULT_CANCELED) and success
                // (RESULT_OK).
                setResult(100);
                finish();
            }
        });
        findViewById(R.id.huawei_apps_quit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showQuitDialog();
            }
        });

        boneRow = findViewById(R.id.huawei_apps_bone);
        boneInstallButton = (Button) findViewById(R.id.huawei_apps_bone_install);
        boneInstallButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                installBone();
            }
        });
        boneInstalledView = findViewById(R.id.huawei_apps_bone_installed);
        wearIcon = findViewById(R.id.ic_green_oval_huawei_wear);
        wearLottie = findViewById(R.id.lottie_huawei_wear_installed);
        toastLayout = findViewById(R.id.large_actionable_toast_layout);

        TextView textView = (TextView) findViewById(R.id.large_actionable_toast_text);
        textView.setText(R.string.huawei_install_update_notice);
        Button actionButton = (Button) findViewById(R.id.large_actionable_toast_button);
        // Dismisses the update notice that updateWearUi slides in for an outdated bone app.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(toastLayout.getVisibility()==View.VISIBLE) {
                    toastLayout.setVisibility(View.GONE);
                }
            }
        });


        healthRow = findViewById(R.id.huawei_apps_health);
        healthInstallButton = findViewById(R.id.huawei_apps_health_install);
        healthInstallButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                installHealth();
            }
        });
        healthInstalledView = findViewById(R.id.huawei_apps_health_installed);
        healthIcon = findViewById(R.id.ic_green_oval_huawei_health);
        healthLottie = findViewById(R.id.lottie_huawei_health_installed);

        nextButton = findViewById(R.id.huawei_apps_next);
        // Disabled until updateNextButton sees both packages ready.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                startActivityForResult(new Intent(HuaweiSetup1Activity.this, HuaweiSetup2Activity.class), 1);
            }
        });

        continueText = (TextView) findViewById(R.id.huawei_apps_continue);
        // Leftover downloaded APK files are removed when the screen opens, and again once both
        // apps are ready.
        deleteTempApks();
    }

    @Override protected void onResume() {
        super.onResume();
        PackageManager packageManager = getPackageManager();
        // A null launch intent means the package is missing or has no launcher activity; both
        // cases count as not installed.
        Intent launchIntent = packageManager.getLaunchIntentForPackage("com.huawei.bone");
        if (launchIntent == null) {
            updateWearUi(false, false);
        } else {
            // The wear UI is not updated here; it waits for the scanListener callback. A new
            // client is made on each resume, after the previous one was unbound in onPause.
            startScanner();
        }
        launchIntent = packageManager.getLaunchIntentForPackage("com.huawei.health");
        if (launchIntent == null) {
            // The Next button is refreshed only from scanListener, so a change in the health state
            // shows on Next at the listener's next callback.
            updateHealthUi(false);
        } else {
            try {
                packageManager.getPackageInfo("com.huawei.health", 0);
            } catch(Exception e) {

            }
            // The health package counts as installed whenever it has a launch intent.
            updateHealthUi(true);
        }
    }

    private void updateHealthUi(boolean installed) {
        healthRow.setActivated(!installed);
        if (installed) {
            healthInstallButton.setVisibility(View.GONE);
            healthInstalledView.setVisibility(View.VISIBLE);
            healthLottie.setVisibility(View.VISIBLE);
            healthIcon.setVisibility(View.VISIBLE);
            healthInstalled = true;
        } else {
            healthInstallButton.setVisibility(View.VISIBLE);
            healthInstalledView.setVisibility(View.GONE);
            healthLottie.setVisibility(View.GONE);
            healthIcon.setVisibility(View.GONE);
            healthInstalled = false;
        }
    }

    private void updateWearUi(boolean installed, boolean upToDate) {
        // There are three states. Installed and current shows the installed badge and icons and
        // hides the notice. Installed but outdated relabels the button as update and slides the
        // notice in over 1000 ms. Missing relabels the button as install.
        if (installed && upToDate) {
            boneInstallButton.setVisibility(View.GONE);
            boneInstalledView.setVisibility(View.VISIBLE);
            wearLottie.setVisibility(View.VISIBLE);
            wearIcon.setVisibility(View.VISIBLE);
            toastLayout.setVisibility(View.GONE);
            wearInstalled = true;
        } else if (installed) {
            boneInstallButton.setText(R.string.huawei_wear_update);
            boneInstallButton.setVisibility(View.VISIBLE);
            boneInstalledView.setVisibility(View.GONE);
            toastLayout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_from_bottom);
            animation.setDuration(1000);
            toastLayout.startAnimation(animation);
            // An outdated bone app counts as not installed, so Next stays disabled until it is
            // updated.
            wearInstalled = false;

        } else {
            boneInstallButton.setText(R.string.huawei_install_install);
            boneInstallButton.setVisibility(View.VISIBLE);
            boneInstalledView.setVisibility(View.GONE);
            wearInstalled = false;
        }
        // The row is activated whenever the wear app is not ready, matching how the health row is
        // handled.
        boneRow.setActivated(!wearInstalled);
    }

    @Override protected void onPause() {
        // The scanner is still null if the bone package was never found on any resume.
        if (deviceScanner != null) {
            deviceScanner.unbindWearService();
        }
        super.onPause();
    }

    private void updateNextButton() {
        // Both flags must be true; otherwise Next stays disabled and the note explains why.
        if (!wearInstalled || !healthInstalled) {
            nextButton.setEnabled(false);
            continueText.setText(R.string.huawei_install_note2);
        } else {
            nextButton.setEnabled(true);
            // INVISIBLE rather than GONE keeps the note's layout space, so the rest of the screen
            // does not shift.
            continueText.setVisibility(View.INVISIBLE);
            deleteTempApks();
        }
    }

    private void deleteTempApks() {
        // Files are resolved by name and extension through TcmFileProvider; the result of delete
        // is ignored.
        File wearApk = TcmFileProvider.getTcmFile(this, "Wear", ".apk");
        if (wearApk.exists()) {
            wearApk.delete();
        }
        File healthApk = TcmFileProvider.getTcmFile(this, "Health", ".apk");
        if (healthApk.exists()) {
            healthApk.delete();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the Next button. Results of 100 or any other code keep this
        // screen open.
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED || resultCode == RESULT_OK) {
                setResult(resultCode);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // System back gives the same result as the on-screen back button.
        setResult(100);
        finish();
    }

    private void installBone() {
        // With no network, a Wi-Fi settings dialog opens instead of the store link.
        if (NetworkDialogs.isNetworkAvailable(getApplication())) {
            HuaweiAppLauncher.openBoneStoreLink(this, 0);
        } else {
            NetworkDialogs.showWifiSettingsDialog(this, "");
        }
    }

    private void installHealth() {
        if (NetworkDialogs.isNetworkAvailable(getApplication())) {
            HuaweiAppLauncher.openHealthStoreLink(this, 0);
        } else {
            NetworkDialogs.showWifiSettingsDialog(this, "");
        }
    }

    /**
     * Set up when the activity is constructed, so it exists before startScanner uses it. The
     * client is created only when the bone package is found, so both branches treat the app as
     * installed: true means current and false means it needs an update.
     */
    HuaweiWearClient.StatusListener scanListener = new HuaweiWearClient.StatusListener() {
        @Override public void onStatusChanged(boolean status) {
            if (status) {
                try {
                    getPackageManager().getPackageInfo("com.huawei.bone", 0);
                } catch (Exception ex) {

                }
                updateWearUi(true, true);
            } else {
                updateWearUi(true, false);
            }
            updateNextButton();
        }
    };

    private void startScanner() {
        // The listener is the fourth constructor argument; the other two are left null.
        deviceScanner = new HuaweiWearClient(getApplicationContext(), null, null, scanListener);
    }

    private void showQuitDialog() {
        String title = getString(R.string.setup_quit_warning_title);
        String content = getString(R.string.setup_quit_warning_description);
        // A new dialog is built on every tap, and the field keeps the latest one so its listener
        // can dismiss it.
        quitDialog = new ConfirmDialog(this, title, content);
        quitDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override public void onConfirm() {
                quitDialog.dismiss();
                // A confirmed quit returns RESULT_CANCELED, unlike the 100 that back returns.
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
