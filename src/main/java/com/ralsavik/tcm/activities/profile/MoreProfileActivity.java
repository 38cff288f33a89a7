/*
 * Profile hub screen: a header with the user's name and a formatted phone number, plus a four-item
 * list that navigates to the basic, health, shipping and account settings screens. Everything is
 * rebuilt in setupViews on each onResume, which is why refreshViews is empty. The on-screen back
 * image and the system back key both go through handleBack. handleBack asks for a profile sync
 * when AccountHelper reports a changed profile photo, and otherwise just finishes.
 * formatPhoneNumber turns the stored phone number into a "+code rest" display string.
 */
package com.ralsavik.tcm.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.more.AccountSettingsActivity;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;

import java.util.ArrayList;
import java.util.List;

public class MoreProfileActivity extends ProfileBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleText(R.string.more_profile_category_profile);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_more_profile);
    }

    /**
     * Creates a new adapter on every resume, so the list labels follow the current string
     * resources.
     */
    private void setupViews() {
        ListView listView = (ListView) findViewById(R.id.listview_profile_navigator);//準備ListView
        // The order items are added here is the display order. Clicks are dispatched by label
        // text, not by position, so reordering items does not require changing the click handler.
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.more_profile_term_basic));
        list.add(getString(R.string.more_profile_term_health));
        list.add(getString(R.string.more_profile_term_shipping));
        list.add(getString(R.string.setting_app_account_settings));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.more_list_item, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listview = (ListView) parent;
                // Compares the tapped item's text with the same string resources used to build the
                // list; the first matching branch wins. Only the basic and health screens receive
                // EDITMODE. Shipping and account settings are started without extras.
                if (listview.getItemAtPosition(position).toString().equals(getString(R.string.more_profile_term_basic))) {
                    Intent intent = new Intent(listview.getContext(),MoreBasicActivity.class);
                    intent.putExtra("EDITMODE",true);
                    startActivity(intent);
                } else if (listview.getItemAtPosition(position).toString().equals(getString(R.string.more_profile_term_health))) {
                    Intent intent = new Intent(listview.getContext(), MoreHealthActivity.class);
                    intent.putExtra("EDITMODE", true);
                    startActivity(intent);
                } else if (listview.getItemAtPosition(position).toString().equals(getString(R.string.more_profile_term_shipping))) {
                    Intent intent = new Intent(listview.getContext(),MoreShippingActivity.class);
                    startActivity(intent);
                } else if (listview.getItemAtPosition(position).toString().equals(getString(R.string.setting_app_account_settings))) {
                    Intent intent = new Intent(MoreProfileActivity.this, AccountSettingsActivity.class);
                    startActivity(intent);
                }


            }
        });

        TextView name = (TextView)findViewById(R.id.more_profile_name);
        name.setText(SharePreference.getUserName(this));

        TextView phone = (TextView)findViewById(R.id.more_profile_phone_number);
        String phone_no = AccountHelper.getPhoneNo(this);
        // Shown as "+<code> <rest>"; see formatPhoneNumber.
        phone.setText(formatPhoneNumber(phone_no));

        TextView textView = (TextView)findViewById(R.id.profile_base_next);
        // INVISIBLE rather than GONE hides the header's next text while keeping its space in the
        // layout.
        textView.setVisibility(View.INVISIBLE);

        ImageView imageView= (ImageView)findViewById(R.id.profile_base_back);
        // Routed through handleBack so that the on-screen back and the system back key behave the
        // same way.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadCachedProfile();
        refreshViews();
        setupViews();
    }

    /**
     * Nothing to reload here; setupViews rebuilds the views on every resume.
     */
    @Override
    protected void refreshViews() {

    }

    @Override
    protected void handleBack() {
        // If the photo changed, the method calls syncProfileIfLoggedIn and does not call finish
        // itself. Otherwise the screen closes immediately.
        if (AccountHelper.isProfilePhotoChanged(getApplicationContext())) {
            syncProfileIfLoggedIn();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    // Formats the stored number as "+<country code> <rest>", dropping leading zeros of the code
    private String formatPhoneNumber(String source) {
        // Numbers of four characters or fewer are returned unchanged. For longer numbers, the
        // first four characters are treated as the country-code block.
        if (source.length() > 4) {
            String code = source.substring(0, 4);
            // Strips every leading zero from the code block: "0044123456" gives code "44" and the
            // result "+44 123456". A block of all zeros leaves an empty code, so "00001234"
            // becomes "+ 1234".
            while (code.startsWith("0")) {
                code = code.substring(1);
            }
            return "+" + code + " " + source.substring(4);
        } else {
            return source;
        }
    }
}
