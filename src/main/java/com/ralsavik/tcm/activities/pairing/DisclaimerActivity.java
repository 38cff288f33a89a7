/*
 * Disclaimer step of the pairing flow, started for a result by Pairing1Activity. Its Back button
 * finishes with RESULT_OK, Quit finishes with result 1, and Next starts Pairing2Activity under
 * request code 16168. The answer from that screen decides whether this one closes too.
 */
package com.ralsavik.tcm.activities.pairing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

public class DisclaimerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);

        // Default result, so Back and the system back key report OK, and Pairing1Activity then
        // keeps its own screen open.
        setResult(RESULT_OK);

        findViewById(R.id.disclaimer_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DisclaimerActivity.this.finish();
            }
        });

        findViewById(R.id.disclaimer_quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result 1 means quit; Pairing1Activity finishes itself when it receives it.
                DisclaimerActivity.this.setResult(1);
                finish();
            }
        });

        findViewById(R.id.disclaimer_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(DisclaimerActivity.this, Pairing2Activity.class), 16168);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel or a quit (1) from the next screen is passed up so the whole chain closes; any
        // other result keeps this screen open.
        if(requestCode == 16168) {
            if(resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
                finish();
            } else if(resultCode == 1) {
                setResult(1);
                finish();
            }
        }
    }
}
