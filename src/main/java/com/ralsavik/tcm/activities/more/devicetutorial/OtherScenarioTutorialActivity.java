/*
 * Builds the other-scenario tutorial list from three parallel string arrays, one TutorialItem per
 * index with no image. TutorialAdapter shows the list in OTHER_SCENARIO mode.
 */
package com.ralsavik.tcm.activities.more.devicetutorial;

import android.os.Bundle;
import android.widget.ListView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

import java.util.ArrayList;

public class OtherScenarioTutorialActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_other_scenario);

        ListView lv = findViewById(R.id.other_scenario_listview);

        // titles sets the loop count, so way and hint need at least as many entries or the loop
        // throws ArrayIndexOutOfBoundsException.
        String[] titles = getResources().getStringArray(R.array.other_scenario_name);
        String[] way = getResources().getStringArray(R.array.other_scenario_way);
        String[] hint = getResources().getStringArray(R.array.other_scenario_hint);

        ArrayList<TutorialItem> list = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // The three-argument constructor stores -1 as the image id, so the adapter hides the
            // image view on these rows.
            TutorialItem item = new TutorialItem(titles[i], way[i], hint[i]);
            list.add(item);
        }
        TutorialAdapter adapter = new TutorialAdapter(OtherScenarioTutorialActivity.this, TutorialAdapter.LayoutEnum.OTHER_SCENARIO, list);
        lv.setAdapter(adapter);
    }
}
