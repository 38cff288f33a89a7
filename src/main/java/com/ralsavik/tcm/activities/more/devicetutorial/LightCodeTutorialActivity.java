/*
 * Builds the light-code tutorial list from four parallel resource arrays. Each index becomes one
 * TutorialItem with an image, and TutorialAdapter shows the list in LIGHT_CODE mode.
 */
package com.ralsavik.tcm.activities.more.devicetutorial;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.widget.ListView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

import java.util.ArrayList;

public class LightCodeTutorialActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_light_code);

        ListView lv = findViewById(R.id.light_code_listview);

        // The loop runs over the length of titles, so the way and hint arrays need at least as
        // many entries, or indexing throws ArrayIndexOutOfBoundsException.
        String[] titles = getResources().getStringArray(R.array.light_codes_color);
        TypedArray images = getResources().obtainTypedArray(R.array.light_codes_image_id);
        String[] way = getResources().getStringArray(R.array.light_codes_way);
        String[] hint = getResources().getStringArray(R.array.light_codes_hint);

        ArrayList<TutorialItem> list = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // -1 is returned when the entry is not a resource reference, and the adapter hides the
            // image view for that row.
            TutorialItem item = new TutorialItem(titles[i], images.getResourceId(i, -1), way[i], hint[i]);
            list.add(item);
        }
        // The ids are already copied into the items as ints, so the list still holds them after
        // the TypedArray is released.
        images.recycle();
        TutorialAdapter adapter = new TutorialAdapter(LightCodeTutorialActivity.this, TutorialAdapter.LayoutEnum.LIGHT_CODE, list);
        lv.setAdapter(adapter);
    }
}
