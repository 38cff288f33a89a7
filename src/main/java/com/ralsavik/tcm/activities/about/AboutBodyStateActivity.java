/*
 * Explains the body state statistic in four collapsible sections that act as an accordion, each
 * with a title, text and in some cases an image. Tapping a section header toggles that section and
 * collapses the other three, so at most one section is open. An open header is tinted dark_green
 * and a closed one colorAccent. The open section is tracked in four boolean flags, which onClick
 * reads before updating the views and rewrites afterwards. The toolbar back arrow closes the
 * screen, and each creation logs an analytics event.
 */
package com.ralsavik.tcm.activities.about;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

public class AboutBodyStateActivity  extends BaseActivity implements View.OnClickListener{

    /**
     * Static, so the flags are shared by every instance of this activity in the process rather
     * than kept per screen. After any onClick, at most one of them is true.
     */
    private static boolean section1Expanded;
    private static boolean section2Expanded;
    private static boolean section3Expanded;
    private static boolean section4Expanded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_body_state);

        AnalyticsTracker.trackTcm("CONTENT_STATS_BODY_STATE");

        setupViews();
    }

    /**
     * Fills the four sections from string resources and registers this activity as the click
     * listener for each header and for the toolbar back arrow; onClick tells them apart by view
     * id.
     */
    private void setupViews() {
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.about_stats_button_body_state);

        findViewById(R.id.toolbar_back).setOnClickListener(this);

        ((TextView) findViewById(R.id.science_section_1_title))
                .setText(getText(R.string.about_stats_body_state_science_section_1_title));
        ((TextView) findViewById(R.id.science_section_1_content_text))
                .setText(R.string.about_stats_body_state_science_section_1);
        findViewById(R.id.science_section_1_layout)
                .setOnClickListener(this);

        ((TextView) findViewById(R.id.science_section_2_title))
                .setText(getText(R.string.about_stats_body_state_science_section_2_title));
        ((TextView) findViewById(R.id.science_section_2_content_text))
                .setText(R.string.about_stats_body_state_science_section_2);
        // Only sections 2 and 3 force their content image visible; sections 1 and 4 keep the image
        // visibility their layout gives them.
        findViewById(R.id.science_section_2_layout)
                .setOnClickListener(this);
        // show image
        findViewById(R.id.science_section_2_content_image).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.science_section_3_title))
                .setText(getText(R.string.about_stats_body_state_science_section_3_title));
        ((TextView) findViewById(R.id.science_section_3_content_text))
                .setText(R.string.about_stats_body_state_science_section_3);
        findViewById(R.id.science_section_3_layout)
                .setOnClickListener(this);
        // show image
        findViewById(R.id.science_section_3_content_image).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.science_section_4_title))
                .setText(getText(R.string.about_stats_body_state_science_section_4_title));
        ((TextView) findViewById(R.id.science_section_4_content_text))
                .setText(R.string.about_stats_body_state_science_section_4);
        findViewById(R.id.science_section_4_layout)
                .setOnClickListener(this);
    }


    /**
     * Each section case follows the same steps. It reads the tapped section's flag, collapses or
     * expands that section's content and recolors its header, collapses and recolors the other
     * three, then flips the tapped flag and clears the others.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.science_section_1_layout:
                // Example: with section 2 open, tapping section 1 finds section1Expanded false.
                // Section 1 opens and turns dark_green, section 2 closes, and the flags end with
                // section1 true and the rest false. Tapping section 1 again closes it and leaves
                // all four false.
                if (section1Expanded) {
                    findViewById(R.id.science_section_1_content_layout).setVisibility(View.GONE);
                    findViewById(R.id.science_section_1_layout)
                            .setBackgroundColor(getResources().getColor(R.color.colorAccent));
                } else {
                    findViewById(R.id.science_section_1_content_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.science_section_1_layout)
                            .setBackgroundColor(getResources().getColor(R.color.dark_green));
                }

                // The other sections are collapsed unconditionally, whether or not they were open,
                // which keeps the one-open rule without checking their flags.
                findViewById(R.id.science_section_2_content_layout).setVisibility(View.GONE);
                findViewById(R.id.science_section_2_layout)
                        .setBackgroundColor(getResources().getColor(R.color.colorAccent));

                findViewById(R.id.science_section_3_content_layout).setVisibility(View.GONE);
                findViewById(R.id.science_section_3_layout)
                        .setBackgroundColor(getResources().getColor(R.color.colorAccent));

                findViewById(R.id.science_section_4_content_layout).setVisibility(View.GONE);
                findViewById(R.id.science_section_4_layout)
                        .setBackgroundColor(getResources().getColor(R.color.colorAccent));

                // The flip must come after the branch above, which read the old value to choose
                // between collapsing and expanding.
                section1Expanded = !section1Expanded;
                section2Expanded = false;
                section3Expanded = false;
                section4Expanded = false;
                break;
            // Same steps as section 1, with section 2 as the tapped section.
            case R.id.science_section_2_layout:
                if (section2Expanded) {
                    findViewById(R.id.science_section_2_content_layout).setVisibility(View.GONE);
                    findViewById(R.id.science_section_2_layout)
                            .setBackgroundColor(getResources().getColor(R.color.colorAccent));
                } else {
                    findViewById(R.id.science_section_2_content_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.science_section_2_layout)
                            .setBackgroundColor(getResources().getColor(R.color.dark_green));
                }

                findViewById(R.id.science_section_1_content_layout).setVisibility(View.GONE);
                findViewById(R.id.science_section_1_layout)
                        .setBackgroundColor(getResources().getColor(R.color.colorAccent));

                findViewById(R.id.science_section_3_content_layout).setVisibility(View.GONE);
                findViewById(R.id.science_section_3_layout)
                        .setBackgroundColor(getResources().getColor(R.color.colorAccent));

                findViewById(R.id.science_section_4_content_layout).setVisibility(View.GONE);
                findViewById(R.id.science_section_4_layout)
                        .setBackgroundColor(getResources().getColor(R.color.colorAccent));

                section2Expanded = !section2Expanded;
                section1Expanded = false;
                section3Expanded = false;
                section4Expanded = false;
                break;
            // Same steps, with section 3 as the tapped section.
            case R.id.science_section_3_layout:
                if (section3Expanded) {
                    findViewById(R.id.science_section_3_content_layout).setVisibility(View.GONE);
                    findViewById(R.id.science_section_3_layout)
                            .setBackgroundColor(getResources().getColor(R.color.colorAccent));
                } else {
                    findViewById(R.id.science_section_3_content_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.science_section_3_layout)
                            .setBackgroundColor(getResources().getColor(R.color.dark_green));
                }

                findViewById(R.id.science_section_2_content_layout).setVisibility(View.GONE);
                findViewById(R.id.science_section_2_layout)
                        .setBackgroundColor(getResources().getColor(R.color.colorAccent));

                findViewById(R.id.science_section_1_content_layout).setVisibility(View.GONE);
                findViewById(R.id.science_section_1_layout)
                        .setBackgroundColor(getResources().getColor(R.color.colorAccent));

                findViewById(R.id.science_section_4_content_layout).setVisibility(View.GONE);
                findViewById(R.id.science_section_4_layout)
                        .setBackgroundColor(getResources().getColor(R.color.colorAccent));

                section3Expanded = !section3Expanded;
                section2Expanded = false;
                section1Expanded = false;
                section4Expanded = false;
                break;
            // Same steps, with section 4 as the tapped section.
            case R.id.science_section_4_layout:
                if (section4Expanded) {
                    findViewById(R.id.science_section_4_content_layout).setVisibility(View.GONE);
                    findViewById(R.id.science_section_4_layout)
                            .setBackgroundColor(getResources().getColor(R.color.colorAccent));
                } else {
                    findViewById(R.id.science_section_4_content_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.science_section_4_layout)
                            .setBackgroundColor(getResources().getColor(R.color.dark_green));
                }

                findViewById(R.id.science_section_2_content_layout).setVisibility(View.GONE);
                findViewById(R.id.science_section_2_layout)
                        .setBackgroundColor(getResources().getColor(R.color.colorAccent));

                findViewById(R.id.science_section_3_content_layout).setVisibility(View.GONE);
                findViewById(R.id.science_section_3_layout)
                        .setBackgroundColor(getResources().getColor(R.color.colorAccent));

                findViewById(R.id.science_section_1_content_layout).setVisibility(View.GONE);
                findViewById(R.id.science_section_1_layout)
                        .setBackgroundColor(getResources().getColor(R.color.colorAccent));

                section4Expanded = !section4Expanded;
                section2Expanded = false;
                section3Expanded = false;
                section1Expanded = false;
                break;
            // The toolbar back arrow shares this listener, so it is routed here too.
            case R.id.toolbar_back:
                this.finish();
                break;
            default:
                break;
        }

    }
}
