/*
 * Shows resting heart rate text and two expandable sections that act as an accordion, where
 * opening one collapses the other. Two flags hold which section is open, and onClick reads and
 * updates them on every tap of a section header. The shared science layout has four section slots,
 * and the two unused slots are hidden.
 */
package com.ralsavik.tcm.activities.about;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

public class AboutInsightRestingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * True while that section's content is shown. Each click branch sets the other flag to false,
     * so at most one is true. Both start false, so the first tap on either header opens it.
     */
    private boolean section1Expanded, section2Expanded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_insight_resting);

        TextView titleTextView = ((TextView) findViewById(R.id.toolbar_title));
        titleTextView.setText(R.string.about_insight_resting_title);
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish, so that the closing screen uses these enter and exit
                // animations instead of the default transition.
                overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
            }
        });

        TextView topRHRAthletes = (TextView) findViewById(R.id.tv_about_insight_rhr_athletes);
        topRHRAthletes.setText(R.string.about_insight_rhr_athlete);
        TextView avgRHRPeople = (TextView) findViewById(R.id.tv_about_insight_rhr_average_ppl);
        avgRHRPeople.setText(R.string.about_insight_rhr_avg_ppl);
        // section 1
        TextView scienceSectionTitle = (TextView) findViewById(R.id.science_section_1_title);
        scienceSectionTitle.setText(getText(R.string.about_insight_rhr_science_1_title));
        TextView scienceSectionText = (TextView) findViewById(R.id.science_section_1_content_text);
        scienceSectionText.setText(R.string.about_insight_rhr_science_1_text);
        // The listener sits on the whole header layout, not on the title, so a tap anywhere on the
        // header toggles the section.
        findViewById(R.id.science_section_1_layout).setOnClickListener(this);

        // section 2
        scienceSectionTitle = (TextView) findViewById(R.id.science_section_2_title);
        scienceSectionTitle.setText(getText(R.string.about_insight_rhr_science_2_title));
        scienceSectionText = (TextView) findViewById(R.id.science_section_2_content_text);
        scienceSectionText.setText(R.string.about_insight_rhr_science_2_text);
        findViewById(R.id.science_section_2_layout).setOnClickListener(this);

        // disable section 3&4
        findViewById(R.id.science_section_3_layout).setVisibility(View.GONE);
        findViewById(R.id.science_section_4_layout).setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.science_section_1_layout:
                // Trace from the start, with both flags false. Tap 1 shows section 1 in dark_green
                // and leaves flags true and false. Tap 2 then shows section 2 and hides section 1,
                // giving flags false and true. Tap 2 again hides section 2, and both flags end
                // false.
                if (section1Expanded) {
                    findViewById(R.id.science_section_1_content_layout).setVisibility(View.GONE);
                    findViewById(R.id.science_section_1_layout).setBackgroundColor(getResources().getColor(R.color.colorAccent));
                } else {
                    findViewById(R.id.science_section_1_content_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.science_section_1_layout).setBackgroundColor(getResources().getColor(R.color.dark_green));
                }
                // Section 2 is collapsed whatever its prior state, which keeps at most one section
                // open.
                findViewById(R.id.science_section_2_content_layout).setVisibility(View.GONE);
                findViewById(R.id.science_section_2_layout).setBackgroundColor(getResources().getColor(R.color.colorAccent));
                // The flags are updated after the views, and the other one is forced false to
                // match the collapse above.
                section1Expanded = !section1Expanded;
                section2Expanded = false;
                break;
            case R.id.science_section_2_layout:
                if (section2Expanded) {
                    findViewById(R.id.science_section_2_content_layout).setVisibility(View.GONE);
                    findViewById(R.id.science_section_2_layout).setBackgroundColor(getResources().getColor(R.color.colorAccent));
                } else {
                    findViewById(R.id.science_section_2_content_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.science_section_2_layout).setBackgroundColor(getResources().getColor(R.color.dark_green));
                }
                findViewById(R.id.science_section_1_content_layout).setVisibility(View.GONE);
                findViewById(R.id.science_section_1_layout).setBackgroundColor(getResources().getColor(R.color.colorAccent));
                section2Expanded = !section2Expanded;
                section1Expanded = false;
                break;
        }
    }

}
