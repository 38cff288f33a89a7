/*
 * Fourth pairing screen, which ends the flow once authorization is known. Started with
 * SkipWebAuth, it shows the success view straight away. Otherwise a three-second CountdownRunnable
 * on the handler unlocks next, which fades the content out and starts the auth activity. That
 * activity's RESULT_OK shows the success view, and its RESULT_CANCELED ends this screen canceled.
 * The authorized flag, also refreshed in onStart from whether a stored token is non-empty, decides
 * what done and back report: RESULT_OK when set, otherwise done hides the success view and back
 * reports 100.
 */
package com.ralsavik.tcm.hwawei.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.hwawei.HuaweiAppLauncher;
import com.ralsavik.tcm.util.ConfirmDialog;
import com.ralsavik.tcmmodule.managers.AccountHelper;

public class HuaweiSetup4Activity extends BaseActivity {
    private Button nextButton = null;
    private View successView;
    private View contentLayout;
    /**
     * True once a token is known: set by SkipWebAuth, by RESULT_OK from the auth activity, or in
     * onStart when the stored token is non-empty.
     */
    private boolean authorized = false;
    /**
     * Stays null on the SkipWebAuth path, which is how onStart and onStop know there is no
     * countdown to run.
     */
    private Handler handler = null;
    private int countdown = 0;
    private CountdownRunnable countdownRunnable = new CountdownRunnable();
    private ConfirmDialog quitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huawei_setup_4);

        findViewById(R.id.huawei_health_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(100);
                finish();
            }
        });
        findViewById(R.id.huawei_health_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuitDialog();
            }
        });
        findViewById(R.id.huawei_health_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HuaweiAppLauncher.openHealthApp(HuaweiSetup4Activity.this);
            }
        });

        findViewById(R.id.huawei_final_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done only leaves the flow when authorized; otherwise it just hides the success
                // view and the screen stays.
                if (authorized) {
                    setResult(RESULT_OK);
                    finish();
                }
                else {
                    successView.setVisibility(View.GONE);
                }
            }
        });
        successView = findViewById(R.id.huawei_health_success);

        // The third screen sets this extra after its upload succeeded, so there is nothing to
        // authorize here; nextButton, contentLayout and handler stay unassigned on this path.
        if (getIntent().getBooleanExtra("SkipWebAuth", false)) {
            authorized = true;
            successView.setVisibility(View.VISIBLE);
        } else {
            handler = new Handler();

            nextButton = (Button) findViewById(R.id.huawei_health_next);
            nextButton.setEnabled(false);
            contentLayout = findViewById(R.id.huawei_setup_four_layout);

            nextButton.setEnabled(false);
            nextButton.setText(getString(R.string.huawei_health_next, 3));
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fade runs on contentLayout while the auth activity opens over it.
                    Animation fadeAnimation = AnimationUtils.loadAnimation(HuaweiSetup4Activity.this, R.anim.crossfade_out);
                    contentLayout.startAnimation(fadeAnimation);

                    final Intent intent = new Intent(HuaweiSetup4Activity.this, HuaweiAuthActivity.class);
                    startActivityForResult(intent, 1);
                }
            });

            // On this path the success view appears only after the auth activity returns
            // RESULT_OK.
            successView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including on return from the auth activity, so a token stored there
        // also sets authorized, while an empty stored token clears it.
        if (AccountHelper.getHuaweiToken(this).isEmpty()) {
            authorized = false;
        } else {
            authorized = true;
        }

        // Only the countdown path creates a handler, so the SkipWebAuth path never touches the
        // unassigned nextButton.
        if (handler != null) {
            countdown = 3;
            handler.postDelayed(countdownRunnable, 1000); // wait for about 1 second
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacks(countdownRunnable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    // The screen stays after success until done or back is pressed, both of which
                    // then report RESULT_OK.
                    case RESULT_OK:
                        authorized = true;
                        successView.setVisibility(View.VISIBLE);
                        break;
                    case RESULT_CANCELED:
                        // Canceled authorization is forwarded, and the third screen finishes
                        // canceled on it too.
                        setResult(RESULT_CANCELED);
                        finish();
                        // Called right after finish so the closing uses the fade animations.
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        break;
                    default:
                        // ignore result
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back after authorization counts as completing the flow; before it, 100 steps back, and
        // the third screen stays showing on that code.
        if (authorized) {
            setResult(RESULT_OK);
        }
        else {
            setResult(100);
        }
        finish();
    }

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
                // Same countdown as the third screen: labels 2, 1, 0, then the button is enabled
                // on the fourth tick.
                handler.postDelayed(countdownRunnable, 1000); // wait for about 1 second
            }
        }
    }

    private void showQuitDialog () {

        String title = getString(R.string.setup_quit_warning_title);
        String msg = getString(R.string.setup_quit_warning_description);
        quitDialog = new ConfirmDialog(this, title, msg);
        quitDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                quitDialog.dismiss();
                // Quitting reports RESULT_CANCELED, which the third screen forwards before
                // finishing.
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

}
