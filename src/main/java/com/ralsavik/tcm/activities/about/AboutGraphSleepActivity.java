/*
 * Shows the sleep graph explanation as five tabs in a TabHost, each tab's content being a view
 * already in the layout under ids tab0 to tab4. It extends AppCompatActivity directly, so
 * BaseActivity's transitions and portrait lock do not apply here.
 */
package com.ralsavik.tcm.activities.about;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TabHost;

import com.ralsavik.tcm.R;

public class AboutGraphSleepActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_graph_sleep);

        TabHost tabHost = (TabHost) findViewById(R.id.tab_host);
        // setup must run before addTab because the TabHost is taken from the layout by id rather
        // than from a TabActivity.
        tabHost.setup();

        // Tab tags only name the tabs; each content id must be a view inside the TabHost's content
        // frame.
        TabHost.TabSpec spec0 = tabHost.newTabSpec("Tab Zero");
        spec0.setContent(R.id.tab0);
        spec0.setIndicator(getString(R.string.about_graph_sleep_view_about_tab0_title));
        tabHost.addTab(spec0);

        TabHost.TabSpec spec1 = tabHost.newTabSpec("Tab One");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator(getString(R.string.about_stats_sleep_stage_science_title_tab_1));
        tabHost.addTab(spec1);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("Tab 2");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator(getString(R.string.about_stats_sleep_stage_science_title_tab_2));
        tabHost.addTab(spec2);

        TabHost.TabSpec spec3 = tabHost.newTabSpec("Tab 3");
        spec3.setContent(R.id.tab3);
        spec3.setIndicator(getString(R.string.about_stats_sleep_stage_science_title_tab_3));
        tabHost.addTab(spec3);

        TabHost.TabSpec spec4 = tabHost.newTabSpec("Tab 4");
        spec4.setContent(R.id.tab4);
        spec4.setIndicator(getString(R.string.about_stats_sleep_stage_science_title_tab_4));
        tabHost.addTab(spec4);
    }
}
