/*
 * Relays a launch to DfuActivity: as the root of its task it opens EngineerMainActivity in a new
 * task with DfuActivity on top, passing this intent's extras, and it always finishes itself
 * immediately.
 */
package com.ralsavik.tcmmodule.engineer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralsavik.tcm.activities.dfu.DfuActivity;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            final Intent parentIntent = new Intent(this, EngineerMainActivity.class);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final Intent startIntent = new Intent(this, DfuActivity.class);
            startIntent.putExtras(getIntent().getExtras());
            startActivities(new Intent[] { parentIntent, startIntent });
        }
        finish();
    }
}
