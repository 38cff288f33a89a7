/*
 * Shows the device setup screen for the stored kit mode, with an ECG section and a huawei section
 * that each switch between a start button and a completed badge. onCreate wires the buttons and
 * caches the views. onStart reads the kit mode from SharePreference, decides which sections are
 * visible, sets huaweiPaired and ecgPaired, and lets updateFinishButton choose between the finish
 * button and the later link. Both start buttons open a pairing activity with the same request
 * code, and onActivityResult closes this screen once the stored kit mode equals the stored
 * completed value. In the combined mode the huawei state comes from a HuaweiWearClient listener,
 * which onPause unbinds.
 */
package com.ralsavik.tcm.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.pairing.Pairing1Activity;
import com.ralsavik.tcm.activities.profile.ProfileKitActivity;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcm.hwawei.HuaweiAppLauncher;
import com.ralsavik.tcm.hwawei.HuaweiWearClient;
import com.ralsavik.tcm.hwawei.pairing.HuaweiStartupActivity;
import com.ralsavik.tcmmodule.models.SharePreference;

public class DeviceSettingActivity extends AppCompatActivity {

    /**
     * Views are found in onCreate. onStart and the show/hide helpers assume these fields are
     * non-null, so they must run after setContentView.
     */
    private Button huaweiStartButton = null;
    private Button ecgStartButton = null;
    private Button finishButton = null;
    private TextView laterView = null;

    private View huaweiSection = null;
    private View ecgSection = null;
    private ImageView ecgIndicator = null;
    private View ecgCheckView = null;
    private LinearLayout ecgCompleted = null;
    private ImageView huaweiIndicator = null;
    private View huaweiCheckView = null;
    private LinearLayout huaweiCompleted = null;

    /**
     * Created only in kit mode 3 when the huawei kit is already ready, and null otherwise, which
     * is why onPause checks it before unbinding.
     */
    private HuaweiWearClient huaweiManager = null;
    /**
     * Flags read by updateFinishButton. onStart sets the flag of a hidden section to true, so only
     * the visible sections decide whether Finish appears.
     */
    boolean huaweiPaired = false;
    boolean ecgPaired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slide-in transition is applied before the layout is set. Each path that calls
        // finish() pairs it with the matching slide-out.
        UiUtils.slideInTransition(this);
        setContentView(R.layout.activity_device_setting);
        huaweiStartButton =(Button)findViewById(R.id.device_start_huawei);
        huaweiStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 11681: request code for device pairing
                startActivityForResult(new Intent(DeviceSettingActivity.this, HuaweiStartupActivity.class), 11681);
            }
        });
        ecgStartButton = (Button)findViewById(R.id.device_start_ecg);
        ecgStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ECG pairing reuses the request code of the huawei button, so onActivityResult
                // treats both results the same way.
                startActivityForResult(new Intent(DeviceSettingActivity.this, Pairing1Activity.class), 11681);
            }
        });
        laterView = (TextView)findViewById(R.id.device_later);
        laterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the later link and the finish button return RESULT_OK, so the caller cannot
                // tell skipping from completing by the result code.
                setResult(Activity.RESULT_OK);
                finish();
                UiUtils.slideOutTransition(DeviceSettingActivity.this);
            }
        });
        finishButton = (Button)findViewById(R.id.device_finish_button);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
                UiUtils.slideOutTransition(DeviceSettingActivity.this);
            }
        });
        ecgSection = findViewById(R.id.device_ecg);
        huaweiSection = findViewById(R.id.device_huawei);
        huaweiIndicator = (ImageView)findViewById(R.id.ic_green_oval_huawei);
        huaweiCheckView = findViewById(R.id.ic_check_huawei);
        huaweiCompleted = (LinearLayout)findViewById(R.id.setup_completed_huawei);
        ecgIndicator = (ImageView)findViewById(R.id.ic_green_oval_ecg);
        ecgCheckView = findViewById(R.id.lottie_check_ecg);
        ecgCompleted = (LinearLayout)findViewById(R.id.setup_completed_ecg);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including the return from a pairing activity, so the sections are
        // refreshed after each pairing attempt.
        switch (SharePreference.getKitMode(this)) {
            // No kit has been chosen yet. Both sections are hidden and the kit profile screen
            // opens on top without this one finishing, so onStart runs again when the user comes
            // back.
            case -1:
                ecgSection.setVisibility(View.GONE);
                huaweiSection.setVisibility(View.GONE);
                startActivity(new Intent(this, ProfileKitActivity.class));
                return;

            case 2: // Huawei only
                huaweiPaired = isHuaweiConnected();
                // Set to true because the ECG section is hidden. With ecgPaired true, Finish shows
                // exactly when huaweiPaired is true.
                ecgPaired = true;
                ecgSection.setVisibility(View.GONE);
                huaweiSection.setVisibility(View.VISIBLE);
                if (huaweiPaired) showHuaweiCompleted();
                else hideHuaweiCompleted();
                updateFinishButton();
                break;
            case 1: // ECG only
                // ECG counts as paired as soon as any non-empty MAC string is stored.
                ecgPaired = hasMac();
                huaweiPaired = true;
                ecgSection.setVisibility(View.VISIBLE);
                huaweiSection.setVisibility(View.GONE);
                if (ecgPaired) showEcgCompleted();
                else hideEcgCompleted();
                updateFinishButton();
                break;
            case 3: // ECG and Huawei
                huaweiPaired = isHuaweiConnected();
                ecgPaired =hasMac();
                ecgSection.setVisibility(View.VISIBLE);
                huaweiSection.setVisibility(View.VISIBLE);
                if (ecgPaired) showEcgCompleted();
                else hideEcgCompleted();
                // When the huawei kit is ready, neither the huawei badge nor the finish button is
                // set here. Both wait for huaweiListener's first status callback, and until then
                // they keep whatever state the layout or an earlier onStart left.
                if (huaweiPaired)  createHuaweiManager();
                else {
                    hideHuaweiCompleted();
                    updateFinishButton();
                }
                break;
            // Any other kit mode value closes the screen without showing a section.
            default:
                ecgSection.setVisibility(View.GONE);
                huaweiSection.setVisibility(View.GONE);
                finish();
                UiUtils.slideOutTransition(this);
                break;
        }
    }

    @Override
    protected void onPause() {
        // The client is unbound but the reference is kept. A later onStart in mode 3 replaces it
        // with a new client.
        if (huaweiManager != null) huaweiManager.unbindWearService();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the pairing request code is checked. resultCode and data are ignored, so a
        // cancelled pairing also runs the check.
        if (requestCode == 11681) {
            // Closes the screen only when the stored kit mode equals the stored completion value.
            // Otherwise the screen stays open and onStart refreshes both sections.
            if (SharePreference.getKitMode(this) == SharePreference.getKitComplete(this)) {
                finish();
                UiUtils.slideOutTransition(this);
            }
        }
    }

    private boolean hasMac() {
        // True when the stored MAC string has at least one character.
        return !SharePreference.getMac(this).isEmpty();
    }

    /**
     * Swaps the ECG start button for the completed badge. INVISIBLE rather than GONE keeps the
     * button's layout space, so the row does not reflow.
     */
    private void showEcgCompleted() {
        ecgIndicator.setVisibility(View.VISIBLE);
        ecgCheckView.setVisibility(View.VISIBLE);
        ecgStartButton.setVisibility(View.INVISIBLE);
        ecgCompleted.setVisibility(View.VISIBLE);
    }

    private void hideEcgCompleted() {
        ecgIndicator.setVisibility(View.INVISIBLE);
        ecgCheckView.setVisibility(View.GONE);
        ecgStartButton.setVisibility(View.VISIBLE);
        ecgCompleted.setVisibility(View.INVISIBLE);

    }

    /**
     * Finish needs both flags to be true. For example, in mode 3 with a MAC stored but the huawei
     * kit not ready, ecgPaired is true and huaweiPaired is false, so the later link shows.
     */
    private void updateFinishButton() {
        if (ecgPaired && huaweiPaired) showFinishButton();
        else showLaterButton();

    }

    /**
     * Returns the readiness reported by HuaweiAppLauncher. Nothing is bound to the wear service
     * here.
     */
    private boolean isHuaweiConnected() {
        if (HuaweiAppLauncher.isHuaweiKitReady(this)) return true;
        return false;
    }

    private void createHuaweiManager() {
        // Built with the application context. Status changes arrive through huaweiListener.
        huaweiManager =
                new HuaweiWearClient(getApplicationContext(), null, null, huaweiListener);
    }

    /**
     * Toggles the huawei badge from the reported connection state, then recomputes the finish
     * button from the pairing flags as they currently stand.
     */
    HuaweiWearClient.StatusListener huaweiListener = new HuaweiWearClient.StatusListener() {
        @Override
        public void onStatusChanged(boolean connected) {
            if (connected) showHuaweiCompleted();
            else hideHuaweiCompleted();
            updateFinishButton();
        }
    };

    private void showHuaweiCompleted() {
        huaweiIndicator.setVisibility(View.VISIBLE);
        huaweiCheckView.setVisibility(View.VISIBLE);
        huaweiStartButton.setVisibility(View.INVISIBLE);
        huaweiCompleted.setVisibility(View.VISIBLE);
    }

    private void hideHuaweiCompleted() {
        huaweiIndicator.setVisibility(View.INVISIBLE);
        huaweiCheckView.setVisibility(View.GONE);
        huaweiStartButton.setVisibility(View.VISIBLE);
        huaweiCompleted.setVisibility(View.INVISIBLE);
    }

    /**
     * Exactly one of the finish button and the later link is visible after either helper runs.
     */
    private void showLaterButton() {
        finishButton.setVisibility(View.GONE);
        laterView.setVisibility(View.VISIBLE);
    }

    private void showFinishButton() {
        finishButton.setVisibility(View.VISIBLE);
        laterView.setVisibility(View.GONE);
    }
}
