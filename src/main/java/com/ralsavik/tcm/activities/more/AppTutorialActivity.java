/*
 * Lists four tutorial topics and handles taps on them. The intro opens TutorialActivity with
 * ShowLogin set to false and keeps this screen open. The other three set static flags on
 * MainActivity, return a result code and close this screen.
 */
package com.ralsavik.tcm.activities.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.TutorialActivity;
import com.ralsavik.tcm.activities.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class AppTutorialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_tutorial);

        final ListView listView = (ListView) findViewById(R.id.list_view_app_tutorial);

        List<String> items = new ArrayList<>();
        items.add(getString(R.string.app_tutorial_intro));
        items.add(getString(R.string.app_tutorial_lab));
        items.add(getString(R.string.app_tutorial_mission));
        items.add(getString(R.string.app_tutorial_journal));

        // The subclass only recolours each row's text1 to md_grey_800, keeping the default view
        // creation and recycling.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.more_list_item, items){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView)view.findViewById(android.R.id.text1);
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.md_grey_800));

                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ListView listView = (ListView) adapterView;
                // Rows are matched by comparing their text with the same string resources used to
                // build the list, so the match holds in any locale. If two of those strings had
                // identical text, the earlier branch would always win.
                if (listView.getItemAtPosition(i).toString().equals(getString(R.string.app_tutorial_intro))) {
                    Intent intent = new Intent(listView.getContext(), TutorialActivity.class);
                    intent.putExtra("ShowLogin", false);
                    startActivity(intent);
                } else if (listView.getItemAtPosition(i).toString().equals(getString(R.string.app_tutorial_lab))) {
                    // The flags are static fields set before finish, so they are already in place
                    // when the caller receives result 98, 100 or 101.
                    MainActivity.tutorialPending = true;
                    setResult(98);
                    finish();
                } else if (listView.getItemAtPosition(i).toString().equals(getString(R.string.app_tutorial_mission))) {
                    MainActivity.taskTutorialPending = true;
                    setResult(100);
                    finish();
                } else if (listView.getItemAtPosition(i).toString().equals(getString(R.string.app_tutorial_journal))) {
                    // Journal sets both tutorialPending and switchToJournal, whereas lab sets only
                    // tutorialPending, and each returns its own code.
                    MainActivity.tutorialPending = true;
                    MainActivity.switchToJournal = true;
                    setResult(101);
                    finish();
                }
            }
        });
    }

}
