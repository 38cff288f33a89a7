/*
 * Shows the static explanation for the resting heart rate history graph, titled in the toolbar and
 * closed by its back arrow. It extends AppCompatActivity directly, so BaseActivity's slide
 * transitions and portrait lock are not applied.
 */
package com.ralsavik.tcm.activities.about;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ralsavik.tcm.R;

/**
 * Show info about resting heart rate history graph.
 */
public class AboutHistoryRHRActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_history_rhr);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.about_history_graph_title);
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutHistoryRHRActivity.this.finish();
            }
        });
    }

}
