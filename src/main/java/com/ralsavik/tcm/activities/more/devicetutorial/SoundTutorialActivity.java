/*
 * Builds the sound tutorial list from three parallel string arrays, one image-less TutorialItem
 * per index. TutorialAdapter shows the list in SOUND mode.
 */
package com.ralsavik.tcm.activities.more.devicetutorial;

import android.os.Bundle;
import android.widget.ListView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

import java.util.ArrayList;

public class SoundTutorialActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_sound);

        ListView lv = findViewById(R.id.sound_listview);

        // Index i reads all three arrays, so sound_way and sound_hint must be at least as long as
        // sound_name.
        String[] titles = getResources().getStringArray(R.array.sound_name);
        String[] way = getResources().getStringArray(R.array.sound_way);
        String[] hint = getResources().getStringArray(R.array.sound_hint);

        ArrayList<TutorialItem> list = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // No image id is given, so it is stored as -1 and the adapter hides the image on each
            // row.
            TutorialItem item = new TutorialItem(titles[i], way[i], hint[i]);
            list.add(item);
        }

        TutorialAdapter adapter = new TutorialAdapter(SoundTutorialActivity.this, TutorialAdapter.LayoutEnum.SOUND, list);
        lv.setAdapter(adapter);
    }
}
