/*
 * Shows the signed-in user's basic profile (name, gender, birthday, height, weight, residence) as
 * read-only text, and opens BasicProfileActivity in edit mode when the user wants to change it.
 * Each onResume runs loadCachedProfile, then refreshViews, then setupViews. refreshViews points
 * the shared profileSetter singleton at the basic category and fills it from the ProfileList
 * singleton. setupViews then reads every displayed value from that profileSetter, so it must run
 * after refreshViews. setContentLayout supplies the layout, and onCreate sets the title.
 */
package com.ralsavik.tcm.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.userprofile.ProfileList;
import com.ralsavik.tcmmodule.models.userprofile.ProfileSetter;
import com.ralsavik.tcmmodule.models.userprofile.ProfileTerm;
import com.ralsavik.tcmmodule.util.Logger;

public class MoreBasicActivity extends ProfileBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleText(R.string.more_profile_term_basic);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_more_basic);
    }

    /**
     * Rebuilds all listeners and texts from scratch on every resume, so values edited in
     * BasicProfileActivity appear when the user returns. It reads profileSetter and so relies on
     * refreshViews having filled it first.
     */
    private void setupViews() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.more_layout);
        // Tapping the whole row and tapping the header's edit text lead to the same place:
        // BasicProfileActivity with EDITMODE set to true.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreBasicActivity.this,BasicProfileActivity.class);
                intent.putExtra("EDITMODE",true);
                startActivity(intent);
            }
        });

        TextView textView = (TextView)findViewById(R.id.profile_base_next);
        textView.setText(getString(R.string.profile_edit));

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(),BasicProfileActivity.class);
                intent.putExtra("EDITMODE",true);
                startActivity(intent);
            }
        });
        ImageView imageView= (ImageView)findViewById(R.id.profile_base_back);
        // The back image uses the dark drawable on this screen and only closes this activity, with
        // no saving step.
        imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bg_back_button_dark));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The name comes from SharePreference rather than from profileSetter.
        TextView name = (TextView)findViewById(R.id.textview_name);
        name.setText(SharePreference.getUserName(this));

        TextView sex = (TextView)findViewById(R.id.textview_gender);
        String sexget = profileSetter.getTermByName(ProfileTerm.Title.Sex).getValue();
        // Only the exact value "F" shows the female text; any other value, including an empty one,
        // shows the male text.
        if (sexget.equals("F")) {
            sex.setText(getString(R.string.profile_text_female));
        }
        else {
            sex.setText(getString(R.string.profile_text_male));
        }

        TextView birth = (TextView)findViewById(R.id.textview_birthday);
        String dateToField = profileSetter.getTermByName(ProfileTerm.Title.DoB).getValue();
        // Only the separators are changed for display, so "YYYY-MM-DD" is shown as "YYYY/MM/DD";
        // the order of the fields is left as stored.
        birth.setText(dateToField.replace("-","/"));

        TextView height = (TextView)findViewById(R.id.textview_height);
        String heightget = profileSetter.getTermByName(ProfileTerm.Title.Height).getValue();
        // An empty height shows the no-info placeholder in grey. A value such as "170" is shown as
        // "170cm" in sea green.
        if (heightget.equals("")) {
            height.setText(R.string.profile_no_info);
            height.setTextColor(ContextCompat.getColor(this, R.color.light_grey_text_color));
        } else {
            height.setText(heightget + "cm");
            height.setTextColor(ContextCompat.getColor(this, R.color.light_sea_green));
        }


        TextView weight = (TextView)findViewById(R.id.textview_weight);
        String weightget = profileSetter.getTermByName(ProfileTerm.Title.Weight).getValue();
        // Uses the same rule as height, with a "kg" suffix: "" shows the grey placeholder, and
        // "65" shows "65kg".
        if (weightget.equals("")) {
            weight.setText(R.string.profile_no_info);
            weight.setTextColor(ContextCompat.getColor(this, R.color.light_grey_text_color));
        } else {
            weight.setText(weightget + "kg");
            weight.setTextColor(ContextCompat.getColor(this, R.color.light_sea_green));
        }

        TextView city = (TextView)findViewById(R.id.textview_city);
        String cityget = profileSetter.getTermByName(ProfileTerm.Title.Residence).getValue();
        // The stored residence value is passed through localizeResidence before bindValueText, so
        // the text shown may differ from the raw stored value.
        bindValueText(this, city,
                localizeResidence(this, cityget));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The order matters: refreshViews must fill profileSetter before setupViews reads from it.
        loadCachedProfile();
        refreshViews();
        setupViews();
    }

    @Override
    protected void refreshViews() {
        // Re-fetches the singleton and sets the basic category as the necessary list before
        // loading, so getTermByName later resolves against basic terms. The result code of
        // loadFromProfileList is only logged and does not change what is shown.
        profileSetter = ProfileSetter.getInstance();
        profileSetter.setNecessaryList(getString(R.string.profile_category_basic));

        int ret = profileSetter.loadFromProfileList(ProfileList.getInstance());
        Logger.logDebug("loadFromProfileList:"+ret);
    }

}
