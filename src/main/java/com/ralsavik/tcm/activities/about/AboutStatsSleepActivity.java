/*
 * Shows four sleep explanation pages in a ViewPager, each built once from its own layout, with a
 * radio group that marks the current page. The second page holds a two-section accordion like the
 * resting screen's, and its toggle state is kept in static flags. The third page has four tabs and
 * the fourth has three. The activity handles the back button and the accordion headers in one
 * onClick and follows page changes to keep the radios in step.
 */
package com.ralsavik.tcm.activities.about;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class AboutStatsSleepActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener{

    /**
     * Assigned in onCreate and read in onPageSelected, so it is set before any page change can be
     * reported.
     */
    private RadioGroup tabRadioGroup = null;
    /**
     * Index i is the radio for page i, so the order must match the order of the views list, and
     * the array needs an entry for every page.
     */
    private int[] radioButtonIds = new int[]{R.id.about_sleep_radio_button1, R.id.about_sleep_radio_button2, R.id.about_sleep_radio_button3, R.id.about_sleep_radio_button4};
    /**
     * Being static, these flags are shared by every instance and outlive this activity. A new
     * instance starts with whatever the last one left, while its freshly inflated views start from
     * their layout state.
     */
    private static boolean section1Expanded, section2Expanded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which search it.
        setContentView(R.layout.activity_about_stats_sleep);
        AnalyticsTracker.trackTcm("CONTENT_STATS_SLEEP");

        findViewById(R.id.toolbar_back).setOnClickListener(this);

        // pager pages
        ViewPager viewPager = (ViewPager) findViewById(R.id.about_stats_sleep_pager);
        tabRadioGroup = (RadioGroup) findViewById(R.id.about_sleep_radios);
        LayoutInflater inflater = LayoutInflater.from(this);

        // With a null parent, the root layout params of each page layout are not applied at
        // inflation. The ViewPager sets the layout of the pages when it adds them.
        View v0 = inflater.inflate(R.layout.about_sleep_time, null);
        View v1 = inflater.inflate(R.layout.about_sleep_quality, null);
        View v2 = inflater.inflate(R.layout.about_sleep_stage, null);
        View v3 = inflater.inflate(R.layout.about_sleep_posture, null);


        // List order is page order: time, quality, stage, posture, matching positions 0 to 3 in
        // radioButtonIds.
        List<View> views = new ArrayList<>();
        views.add(v0);
        views.add(v1);
        views.add(v2);
        views.add(v3);

        viewPager.setAdapter(new SleepPagerAdapter(views));
        // Only swipes update the radios. No code here moves the pager when a radio is checked.
        viewPager.addOnPageChangeListener(this);

        /* Sleep Quality Science Stuff */

        TextView scienceSectionTitle = (TextView) v1.findViewById(R.id.science_section_1_title);
        scienceSectionTitle.setText(R.string.about_stats_sleep_quality_science_title1);
        TextView scienceSectionText = (TextView) v1.findViewById(R.id.science_section_1_content_text);
        scienceSectionText.setText(R.string.about_stats_sleep_quality_science_text1);
        // The activity receives these clicks, and its onClick finds the section views again
        // through the whole window.
        v1.findViewById(R.id.science_section_1_layout).setOnClickListener(this);

        scienceSectionTitle = (TextView) v1.findViewById(R.id.science_section_2_title);
        scienceSectionTitle.setText(R.string.about_stats_sleep_quality_science_title2);
        scienceSectionText = (TextView) v1.findViewById(R.id.science_section_2_content_text);
        scienceSectionText.setText(R.string.about_stats_sleep_quality_science_text2);
        v1.findViewById(R.id.science_section_2_layout).setOnClickListener(this);

        // disable section 3&4
        v1.findViewById(R.id.science_section_3_layout).setVisibility(View.GONE);
        v1.findViewById(R.id.science_section_4_layout).setVisibility(View.GONE);

        /* Sleep Stage Science Stuff */
        TabHost tabHost = (TabHost)v2.findViewById(R.id.tab_host);
        tabHost.setup();
        //first Tab
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("Tab One");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator(getString(R.string.about_stats_sleep_stage_science_title_tab_1));
        tabHost.addTab(tabSpec);
        //second Tab
        tabSpec = tabHost.newTabSpec("Tab 2");
        tabSpec.setContent(R.id.tab2);
        tabSpec.setIndicator(getString(R.string.about_stats_sleep_stage_science_title_tab_2));
        tabHost.addTab(tabSpec);
        //third Tab
        tabSpec = tabHost.newTabSpec("Tab 3");
        tabSpec.setContent(R.id.tab3);
        tabSpec.setIndicator(getString(R.string.about_stats_sleep_stage_science_title_tab_3));
        tabHost.addTab(tabSpec);
        //fourth Tab
        tabSpec = tabHost.newTabSpec("Tab 4");
        tabSpec.setContent(R.id.tab4);
        tabSpec.setIndicator(getString(R.string.about_stats_sleep_stage_science_title_tab_4));
        tabHost.addTab(tabSpec);


        /* Sleep Posture Science Stuff */
        TabHost postureTabHost = (TabHost)v3.findViewById(R.id.tab_host);
        postureTabHost.setup();
        //first Tab
        TabHost.TabSpec postureTabSpec = postureTabHost.newTabSpec("Tab One");
        postureTabSpec.setContent(R.id.tab1);
        postureTabSpec.setIndicator(getString(R.string.about_stats_sleep_posture_science_title_tab_1));
        postureTabHost.addTab(postureTabSpec);
        //second Tab
        postureTabSpec = postureTabHost.newTabSpec("Tab 2");
        postureTabSpec.setContent(R.id.tab2);
        postureTabSpec.setIndicator(getString(R.string.about_stats_sleep_posture_science_title_tab_2));
        postureTabHost.addTab(postureTabSpec);
        //third Tab
        postureTabSpec = postureTabHost.newTabSpec("Tab 3");
        postureTabSpec.setContent(R.id.tab3);
        postureTabSpec.setIndicator(getString(R.string.about_stats_sleep_posture_science_title_tab_3));
        postureTabHost.addTab(postureTabSpec);


    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // position runs from 0 to the page count minus one. A fifth page without a fifth radio id
        // would make this index throw ArrayIndexOutOfBoundsException.
        tabRadioGroup.check(radioButtonIds[position]);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Serves the prebuilt views instead of creating new ones. A view the pager drops stays in the
     * list and comes back unchanged, with its open section and selected tab kept.
     */
    private class SleepPagerAdapter extends PagerAdapter{

        private List<View> pages;

        private SleepPagerAdapter(List<View> pages){
            this.pages = pages;
        }

        @Override
        public int getCount() {
            // The page count is fixed by the list passed in, which is four here.
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == o;
        }

        /**
         * Remove a page for the given position.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached from the pager. pages still holds it, so a later
            // instantiateItem can add the same instance again.
            container.removeView((View)object);
        }

        /**
         * Create the page for the given position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view is reused. It must not already have a parent, which holds because
            // destroyItem detached it before it is asked for again.
            View v = pages.get(position);
            container.addView(v);
            return v;
        }
    }

    @Override
    public void onClick(View v) {
        // Section clicks come from views inside v1. The activity's findViewById still finds them
        // because v1 is attached to the window while its header can be tapped.
        switch (v.getId()) {
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.science_section_1_layout:
                // Same accordion as the resting screen. From both flags false, a tap on 1 opens 1
                // and closes 2, giving true and false. A tap on 2 then opens 2 and closes 1,
                // giving false and true.
                if (section1Expanded) {
                    findViewById(R.id.science_section_1_content_layout).setVisibility(View.GONE);
                    findViewById(R.id.science_section_1_layout).setBackgroundColor(getResources().getColor(R.color.colorAccent));
                } else {
                    findViewById(R.id.science_section_1_content_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.science_section_1_layout).setBackgroundColor(getResources().getColor(R.color.dark_green));
                }
                // Section 2 is collapsed in every case, so opening 1 can never leave both open.
                findViewById(R.id.science_section_2_content_layout).setVisibility(View.GONE);
                findViewById(R.id.science_section_2_layout).setBackgroundColor(getResources().getColor(R.color.colorAccent));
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
            // Other clicks, such as those from views with other ids, are ignored.
            default:
        }
    }
}
