/*
 * Shows the device warning screen by inflating its layout; nothing is set up beyond that.
 */
package com.ralsavik.tcm.activities.more.devicetutorial;

import android.os.Bundle;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

public class WarningActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning);
    }
}
