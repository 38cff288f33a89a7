/*
 * Shows the static explanation for the sleep history graph, with a toolbar title and a back arrow.
 * The back arrow calls finish, which plays BaseActivity's reverse slide.
 */
package com.ralsavik.tcm.activities.about;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

/**
 * Show info about sleep history graph.
 */
public class AboutHistorySleepActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_history_sleep);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.about_history_graph_title);
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutHistorySleepActivity.this.finish();
            }
        });
    }
}
