/*
 * Shows a menu of seven device tutorial topics and opens a separate screen for whichever topic is
 * tapped, next to a pair of tabs that switch between a front frame and a back frame. onCreate
 * builds the list from string resources and wraps it in the inner adapter. Clicks are routed by
 * comparing the tapped row's text with those same resources, so row position plays no part. The
 * two tab listeners share the four view fields and change visibility and text colour as mirror
 * images of each other.
 */
package com.ralsavik.tcm.activities.more.devicetutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.how.How1Activity;
import com.ralsavik.tcm.activities.more.SupportActivity;
import com.ralsavik.tcm.activities.pairing.Pairing1Activity;

import java.util.ArrayList;
import java.util.List;

/***********************************************************
 * An activity demonstrates the tutorial of using device
 ***********************************************************/
public class DeviceTutorialActivity extends BaseActivity {
    /**
     * These four views are assigned in onCreate after setContentView and are read later by both
     * tab listeners, so they stay null until onCreate has run.
     */
    TextView frontTab;
    TextView backTab;
    FrameLayout frontFrame;
    FrameLayout backFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_tutorial);

        ListView lv = findViewById(R.id.list_view_device_tutorial);
        // The order of these adds sets the order of the rows on screen; reordering them does not
        // break click routing, which matches on text.
        List<String> texts = new ArrayList<>();
        texts.add(getString(R.string.device_tutorial_setup_x1));
        texts.add(getString(R.string.device_tutorial_wear_x1));
        texts.add(getString(R.string.device_tutorial_light_code));
        texts.add(getString(R.string.device_tutorial_sound));
        texts.add(getString(R.string.device_tutorial_other_scenario));
        texts.add(getString(R.string.device_tutorial_troubleshoot));
        texts.add(getString(R.string.device_tutorial_warning));
        // A custom adapter is used so every row gets the tutorial list item layout with its
        // completion label hidden.
        ArrayAdapter<String> adapter = new DeviceTutorialActivity.TutorialListAdapter(this, texts);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;
                // Each branch calls getString again and compares it with the clicked row's text; a
                // row matching no branch does nothing. For example, tapping the third row, whose
                // text equals device_tutorial_light_code, fails the first two comparisons and
                // opens LightCodeTutorialActivity. If two topic strings were identical, both rows
                // would open the first matching screen.
                if (listView.getItemAtPosition(position).toString().equals(getString(R.string.device_tutorial_setup_x1))){
                    final Intent i = new Intent(DeviceTutorialActivity.this, Pairing1Activity.class);
                    startActivity(i);
                }else if(listView.getItemAtPosition(position).toString().equals(getString(R.string.device_tutorial_wear_x1))) {
                    final Intent i = new Intent(DeviceTutorialActivity.this, How1Activity.class);
                    startActivity(i);
                }else if(listView.getItemAtPosition(position).toString().equals(getString(R.string.device_tutorial_light_code))) {
                    final Intent i = new Intent(DeviceTutorialActivity.this, LightCodeTutorialActivity.class);
                    startActivity(i);
                }else if(listView.getItemAtPosition(position).toString().equals(getString(R.string.device_tutorial_sound))) {
                    final Intent i = new Intent(DeviceTutorialActivity.this, SoundTutorialActivity.class);
                    startActivity(i);
                }else if(listView.getItemAtPosition(position).toString().equals(getString(R.string.device_tutorial_other_scenario))) {
                    final Intent i = new Intent(DeviceTutorialActivity.this, OtherScenarioTutorialActivity.class);
                    startActivity(i);
                }else if(listView.getItemAtPosition(position).toString().equals(getString(R.string.device_tutorial_troubleshoot))) {
                    // The troubleshoot topic opens the support screen from another package instead
                    // of a tutorial screen in this one.
                    final Intent i = new Intent(DeviceTutorialActivity.this, SupportActivity.class);
                    startActivity(i);
                }else if(listView.getItemAtPosition(position).toString().equals(getString(R.string.device_tutorial_warning))) {
                    final Intent i = new Intent(DeviceTutorialActivity.this, WarningActivity.class);
                    startActivity(i);
                }

            }
        });

        frontTab = findViewById(R.id.text_view_front);
        backTab = findViewById(R.id.text_view_back);
        frontFrame = findViewById(R.id.frame_layout_front_x1);
        backFrame = findViewById(R.id.frame_layout_back_x1);
        // GONE hides the back frame and also takes it out of layout, so only the front frame takes
        // up space; the highlight colour marks the selected tab. The starting state comes from the
        // layout and is not set here.
        frontTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                frontFrame.setVisibility(View.VISIBLE);
                backFrame.setVisibility(View.GONE);
                frontTab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.light_sea_green));
                backTab.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.dark_grey_text_color));
            }
        });
        backTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the front tab listener with the two frames and the two colours swapped.
                backFrame.setVisibility(View.VISIBLE);
                frontFrame.setVisibility(View.GONE);
                backTab.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.light_sea_green));
                frontTab.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.dark_grey_text_color));
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    private class TutorialListAdapter extends ArrayAdapter<String> {
        /**
         * A resource id of 0 is passed because getView inflates its own row layout and never uses
         * the ArrayAdapter default.
         */
        private TutorialListAdapter(Context context, List<String> items){
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = getItem(position);
            // A recycled row view is reused as it is, so only new rows are inflated.
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.device_tutorial_list_item,parent,false);
            }

            // No holder is cached, so both children are looked up again on every call; the list
            // item layout must contain both ids.
            TextView t1 = convertView.findViewById(R.id.text1);
            TextView t2 = convertView.findViewById(R.id.setup_completed_text);
            t1.setText(item);
            // The colour and the hidden label are reset on every call, so a recycled row carries
            // over no earlier state.
            t1.setTextColor(ContextCompat.getColor(getContext(),R.color.dark_grey_text_color));
            t2.setVisibility(View.GONE);

            return convertView;
        }
    }
    //----------------------------------------------------------------------------------------------

}
