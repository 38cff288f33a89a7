/*
 * Shows the activity_about_journal layout with its toolbar title and closes when the toolbar back
 * button is tapped.
 */
package com.ralsavik.tcm.activities.about;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

public class AboutJournalActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_journal);

        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.about_journal_title);
        // finish returns to the screen below in the back stack, and no transition is overridden
        // here.
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
