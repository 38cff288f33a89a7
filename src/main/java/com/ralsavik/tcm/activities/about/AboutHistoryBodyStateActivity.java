/*
 * Shows the explanation for the body state history graph. The toolbar back arrow closes it, and a
 * button opens AboutBodyStateActivity, which explains the body state statistic itself.
 */
package com.ralsavik.tcm.activities.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

/**
 * Show info about body state history graph.
 */
public class AboutHistoryBodyStateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_history_body_state);
        ((TextView) findViewById(R.id.toolbar_title)).setText(getText(R.string.about_history_graph_title));
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutHistoryBodyStateActivity.this.finish();
            }
        });
        findViewById(R.id.about_stats_body_state).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new activity opens on top of this one, so back from AboutBodyStateActivity
                // returns here.
                AboutHistoryBodyStateActivity.this.startActivity(new Intent(AboutHistoryBodyStateActivity.this, AboutBodyStateActivity.class));
            }
        });
    }

}
