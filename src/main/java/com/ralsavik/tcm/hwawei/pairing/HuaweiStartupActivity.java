/*
 * Entry screen of the pairing flow: it slides in, and start opens the first setup screen for
 * result. Close and back both report RESULT_CANCELED and slide out. When the chain returns
 * RESULT_OK or RESULT_CANCELED, that code is passed on to this screen's caller and the screen
 * closes; any other code leaves it showing so setup can be started again.
 */
package com.ralsavik.tcm.hwawei.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.util.UiUtils;

public class HuaweiStartupActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Applied before the layout is set; every exit path below calls slideOutTransition after
		// finish to mirror it.
		UiUtils.slideInTransition(this);

        setContentView(R.layout.activity_huawei_startup);

        findViewById(R.id.huawei_startup_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAndFinish();
            }
        });
        findViewById(R.id.huawei_startup_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSetup();
            }
        });
        findViewById(R.id.huawei_startup_not_received).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNotReceivedClicked();
            }
        });
    }

    private void cancelAndFinish () {
        setResult(RESULT_CANCELED);
        finish();
        UiUtils.slideOutTransition(this);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
        UiUtils.slideOutTransition(this);
    }

    private void startSetup() {
        final Intent intent = new Intent(HuaweiStartupActivity.this, HuaweiSetup1Activity.class);
        // Request code 1 is the only one onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    private void onNotReceivedClicked() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_CANCELED:
                    case RESULT_OK:
                        // Forwarding both codes lets the outcome of the whole chain reach whoever
                        // opened this screen.
                        setResult(resultCode);
                        finish();
                        UiUtils.slideOutTransition(this);
                        break;
                    default:
                        break;
                }
                break;
        }
    }
}
