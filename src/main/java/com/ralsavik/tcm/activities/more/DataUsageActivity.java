/*
 * Shows two radio buttons that store whether cellular data may be used. The saved flag picks which
 * button starts checked. Each change in the group recolours both labels and writes the new flag
 * back, so the screen and the preference stay matched.
 */
package com.ralsavik.tcm.activities.more;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcmmodule.models.SharePreference;

/**
 * Allow user to choose the data usage on cellular and wifi network
 */
public class DataUsageActivity extends BaseActivity {

    private RadioButton wifiOnlyButton;
    private RadioButton mobileDataButton;
    private RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_usage);

        wifiOnlyButton = (RadioButton) findViewById(R.id.wifi_only_radio_button);
        mobileDataButton = (RadioButton) findViewById(R.id.mobile_data_radio_button);

        applyTintColor(wifiOnlyButton);
        applyTintColor(mobileDataButton);

        // A false flag, which is the value saved when Wi-Fi only is picked, checks the Wi-Fi
        // button. True checks the mobile data button.
        if(!SharePreference.getCellularUsage(DataUsageActivity.this)) {

            wifiOnlyButton.setChecked(true);
            highlightSelected(wifiOnlyButton, mobileDataButton);

        } else {

            mobileDataButton.setChecked(true);
            highlightSelected(mobileDataButton, wifiOnlyButton);
        }

        radioGroup = (RadioGroup)findViewById(R.id.radio_group_data_usage);
        // Only the two known button ids are handled. Any other checkedId, such as -1 when the
        // group is cleared, changes neither the colours nor the preference.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.wifi_only_radio_button) {
                    wifiOnlyButton.setChecked(true);
                    highlightSelected(wifiOnlyButton, mobileDataButton);

                    SharePreference.setCellularUsage(DataUsageActivity.this, false);

                } else if (checkedId == R.id.mobile_data_radio_button) {
                    mobileDataButton.setChecked(true);
                    highlightSelected(mobileDataButton, wifiOnlyButton);

                    SharePreference.setCellularUsage(DataUsageActivity.this, true);
                }
        }});

    }

    private void applyTintColor(RadioButton radioButton) {
        // ColorStateList uses the first entry whose states match, so the unchecked spec comes
        // first: an unchecked button gets grey and a checked one sea green.
        int[][] states = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}};
        int[] colors = {ContextCompat.getColor(this, R.color.md_grey_800),
                ContextCompat.getColor(this, R.color.light_sea_green)};
        ColorStateList colorStateList = new ColorStateList(states, colors);

        CompoundButtonCompat.setButtonTintList(radioButton, colorStateList);
    }

    /**
     * Text colour is set apart from the button tint, so both buttons are passed each time to keep
     * exactly one label green.
     */
    private void highlightSelected(RadioButton checked, RadioButton unchecked){
        checked.setTextColor(ContextCompat.getColor(this, R.color.light_sea_green));
        unchecked.setTextColor(ContextCompat.getColor(this, R.color.md_grey_800));
    }

}
