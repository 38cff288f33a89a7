/*
 * A developer screen that lists stored symptom data sets and opens body selection for the one
 * tapped. onCreate loads the sets before initViews builds one key-value row per set, with the
 * record timestamp as key and the symptom date as value. The rows follow the same order as the
 * sets, so a list position indexes straight back into symptomDataSets.
 */
package com.ralsavik.tcm.develop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.observation.BodySelectActivity;
import com.ralsavik.tcm.activities.profile.adapter.StringPairAdapter;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.models.localstore.SymptomDataSet;
import com.ralsavik.tcmmodule.models.symptom.SymptomRecord;

import java.util.ArrayList;
import java.util.List;

public class SymptomEditActivity extends AppCompatActivity {
    private StringPairAdapter adapter;

    /**
     * Loaded once in onCreate; its order must match symptomItems because clicks are resolved by
     * position.
     */
    List<SymptomDataSet> symptomDataSets;
    private List<KeyValue> symptomItems;

    private ListView listView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        symptomDataSets = ProviderQueries.getSymptomDataSets(getApplication());
        initViews();
    }

    /**
     * Initializes all views in this activity.
     */
    private void initViews() {

        setContentView(R.layout.activity_symptom_edit);

        symptomItems = new ArrayList<>();

        for(SymptomDataSet dataset :symptomDataSets){
            symptomItems.add(new KeyValue(String.valueOf(dataset.getRecordTimeStamp()),dataset.getSymptomDate()));
        }


        listView = (ListView) findViewById(R.id.listview_test);
        adapter = new StringPairAdapter(this, symptomItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                openBodySelect(position);
            }
        });


    }

    /**
     * Starts BodySelectActivity rather than returning a result. The extras carry the chosen set's
     * record timestamp, date, time index and symptom record list under the keys shown, so the
     * receiver must read those exact keys.
     */
    void openBodySelect(int pos){
        SymptomDataSet symptomDataSet = symptomDataSets.get(pos);
        ArrayList<SymptomRecord> SelectedSymptomRecord;
        SelectedSymptomRecord = symptomDataSet.getSymptomRecordList();

        Intent resultData = new Intent();
        resultData.putExtra("TIMESTAMP", symptomDataSet.getRecordTimeStamp());
        resultData.putExtra("DATESTAMP", symptomDataSet.getSymptomDate());
        resultData.putExtra("TIMEINDEX", symptomDataSet.getTimeIndex());
        resultData.putExtra("SELECEDTSYMPTOM", SelectedSymptomRecord);

        resultData.setClass(this, BodySelectActivity.class);
        startActivity(resultData);
    }
}
