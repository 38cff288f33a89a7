/*
 * Engineer screen that dumps local storage state into a two-column list. One button lists the raw
 * records returned by ProviderQueries.getNonZeroIds, one lists cached pages, and one asks
 * TcmSyncAdapter to sync now. Each load builds a fresh KeyValue list whose first row is a count,
 * then showItems swaps a new StringPairAdapter into the ListView.
 */
package com.ralsavik.tcmmodule.engineer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.at202.flash.PageBuffer;
import com.ralsavik.tcmmodule.R;
import com.ralsavik.tcmmodule.engineer.views.stringpair.StringPairAdapter;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.TcmSyncAdapter;
import com.ralsavik.tcmmodule.models.localstore.RawData;

import java.util.ArrayList;
import java.util.List;

public class RawDebugActivity extends Activity {

    private Button rawDataButton;
    private Button rrPagesButton;
    private Button syncButton;
    private ListView listView;
    private StringPairAdapter adapter;
    private List<KeyValue> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_db_raw_status);

        // Starts with an empty list so the ListView has an adapter before any button is pressed.
        items = new ArrayList<>();
        listView = (ListView)findViewById(R.id.listview_deviceinfo);
        adapter = new StringPairAdapter(this, items);
        listView.setAdapter(adapter);

        rawDataButton = (Button)findViewById(R.id.btn_1);
        rawDataButton.setText("RawData");
        rawDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRawData();
            }
        });
        rrPagesButton = (Button)findViewById(R.id.btn_2);
        rrPagesButton.setText("RrPages");
        rrPagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRrPages();
            }
        });
        syncButton = (Button)findViewById(R.id.btn_3);
        syncButton.setText("SyncNow");
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sync is requested with the application context, and the list is not refreshed
                // afterwards; press a load button to see the new state.
                TcmSyncAdapter.requestSync(getApplication());
            }
        });
    }

    private void loadRawData() {
        List<Long> allUidWithNoneZeroIsSend = ProviderQueries.getNonZeroIds(RawDebugActivity.this);
        List<KeyValue> infoItems = new ArrayList<>();
        infoItems.add(new KeyValue("Total unSyncRaw Count", ""+allUidWithNoneZeroIsSend.size()));
        // Drains the id list from the front, so rows keep the order the query returned, and each
        // id costs one more getRawData lookup. For ids [5, 9] the rows are the count "2", then
        // "<keyInfo>,5" and "<keyInfo>,9", each with an empty value.
        while (allUidWithNoneZeroIsSend.size() > 0) {
            long sendUid = allUidWithNoneZeroIsSend.remove(0);
            RawData tmpData = ProviderQueries.getRawData(RawDebugActivity.this, sendUid);
            infoItems.add(new KeyValue(tmpData.getKeyInfo() + "," + sendUid, ""));
        }
        showItems(infoItems);
    }

    private void loadRrPages() {
        List<PageBuffer> allCachedPages = ProviderQueries.getAllPages(RawDebugActivity.this, 7);
        List<KeyValue> infoItems = new ArrayList<>();
        infoItems.add(new KeyValue("Total RR Page Count", ""+allCachedPages.size()));
        while (allCachedPages.size() > 0) {
            PageBuffer tmpPage = allCachedPages.remove(0);
            // The page header's start time goes on the first line of the key and the page's
            // toString below it; the value column stays empty.
            infoItems.add(new KeyValue(tmpPage.getHeader().startTime + "\n" + tmpPage.toString(), ""));
        }
        showItems(infoItems);
    }

    private void showItems(List<KeyValue> newItems) {
        // The cleared items field is left empty; the rows on screen live only in the new adapter's
        // list.
        clearItems();
        adapter = new StringPairAdapter(this, newItems);
        listView.setAdapter(adapter);
    }

    private void clearItems() {
        items = new ArrayList<>();
        adapter = new StringPairAdapter(this, items);
        listView.setAdapter(adapter);
    }
}
