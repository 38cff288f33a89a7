/*
 * Shows the user's health and lifestyle profile terms (sport days, sport time, sleep and wake-up
 * times, food and general allergies, chronic illness) as read-only text. Tapping the row or the
 * edit text opens HealthProfileActivity in edit mode. onResume runs loadCachedProfile, then
 * refreshViews (which calls loadProfileSetter), then setupViews, which reads each value from the
 * resulting profileSetter. Because of this order, edits made in the editor are shown again on
 * return.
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
import com.ralsavik.tcmmodule.models.userprofile.ProfileTerm;

public class MoreHealthActivity extends ProfileBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleText(R.string.more_profile_term_health);
    }

    /**
     * Called on every resume after refreshViews, so profileSetter is already loaded when the terms
     * are read below.
     */
    private void setupViews() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.more_layout);
        // Both this row and the header edit text launch HealthProfileActivity with EDITMODE set to
        // true.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreHealthActivity.this,HealthProfileActivity.class);
                intent.putExtra("EDITMODE",true);
                startActivity(intent);
            }
        });

       TextView textView = (TextView)findViewById(R.id.profile_base_next);
        textView.setText(getString(R.string.profile_edit));

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(),HealthProfileActivity.class);
                intent.putExtra("EDITMODE",true);
                startActivity(intent);
            }
        });
        // The back image gets the dark drawable and only finishes this screen.
        ImageView imageView = (ImageView)findViewById(R.id.profile_base_back);
        imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bg_back_button_dark));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Unlike the basic screen, each raw stored value goes straight to bindValueText with no
        // unit or format added here. Any empty-value handling therefore comes only from
        // bindValueText.
        bindValueText(this, (TextView) findViewById(R.id.textview_sportdays),
                profileSetter.getTermByName(ProfileTerm.Title.SportDays).getValue());
        bindValueText(this, (TextView)findViewById(R.id.textview_sporttime),
                profileSetter.getTermByName(ProfileTerm.Title.SportTime).getValue());
        bindValueText(this, (TextView)findViewById(R.id.textview_sleeptime),
                profileSetter.getTermByName(ProfileTerm.Title.SleepTime).getValue());
        bindValueText(this, (TextView)findViewById(R.id.textview_wakeuptime),
                profileSetter.getTermByName(ProfileTerm.Title.WakeupTime).getValue());
        bindValueText(this, (TextView)findViewById(R.id.textview_foodallergy),
                profileSetter.getTermByName(ProfileTerm.Title.Food_Allergy).getValue());
        bindValueText(this, (TextView)findViewById(R.id.textview_generalallergy),
                profileSetter.getTermByName(ProfileTerm.Title.General_Allergy).getValue());
        bindValueText(this, (TextView)findViewById(R.id.textview_chronic),
                profileSetter.getTermByName(ProfileTerm.Title.Chronic_Illness).getValue());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading must come before setupViews, because every bindValueText call below reads from
        // profileSetter.
        loadCachedProfile();
        refreshViews();
        setupViews();
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_more_health);
    }

    @Override
    protected void refreshViews() {
        // Fills the profileSetter that setupViews reads.
        loadProfileSetter();
    }
}
