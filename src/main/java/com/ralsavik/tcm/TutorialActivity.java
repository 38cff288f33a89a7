/*
 * Swipeable tutorial of three inflated pages, optionally followed by a login page. The "ShowLogin"
 * extra controls the login page, which is shown by default. The adapter serves the prebuilt views,
 * and a radio group marks the selected page. The three page-change callbacks share currentPage,
 * atLastPage and backTriggered. Without the login page, a drag that starts on the last tutorial
 * page and pulls further forward calls onBackPressed once. On the login page, the sign-up and
 * log-in links open their screens with a slide transition.
 */
package com.ralsavik.tcm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.authorization.Login2Activity;
import com.ralsavik.tcm.activities.authorization.TermsAndConditionsActivity;
import com.ralsavik.tcm.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tutorial 教學，第一次進入使用者頁面
 */
public class TutorialActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private RadioGroup radioGroup = null;
    /**
     * Indicator ids indexed by page position; the four entries cover the largest page count, three
     * tutorial pages plus login.
     */
    private int[] radioButtonIds = {R.id.tutorial_radio_button1, R.id.tutorial_radio_button2, R.id.tutorial_radio_button3, R.id.tutorial_radio_button4};
    /**
     * -1 until onPageSelected first reports a page.
     */
    private int currentPage = -1;
    /**
     * Set by onPageScrollStateChanged and cleared by the next onPageScrolled, so it only lasts
     * from a scroll-state change to the following scroll callback.
     */
    private boolean atLastPage = false;
    /**
     * Once true, later drags past the last page no longer call onBackPressed, so back is triggered
     * at most once.
     */
    boolean backTriggered;
    private boolean showLogin;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        setContentView(R.layout.activity_tutorial);

        AnalyticsTracker.trackTcm("VIEW_TUTORIAL");

        Intent intent = getIntent();
        showLogin = intent.getBooleanExtra("ShowLogin", true);

        ViewPager tutorialViewPager = (ViewPager) findViewById(R.id.tutorial_viewpager);
        radioGroup = (RadioGroup) findViewById(R.id.tutorial_radio_buttons);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because the adapter adds each view to the pager container
        // itself.
        View guidePage1 = inflater.inflate(R.layout.tutorial_page1, null);
        View guidePage2 = inflater.inflate(R.layout.tutorial_page2, null);
        View guidePage3 = inflater.inflate(R.layout.tutorial_page3, null);

        List<View> viewList = new ArrayList<>();
        viewList.add(guidePage1);
        viewList.add(guidePage2);
        viewList.add(guidePage3);


        if (showLogin) {
            View loginPage1 = inflater.inflate(R.layout.activity_login1, null);
            ((Button) loginPage1.findViewById(R.id.auth_login1_signup)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TutorialActivity.this, TermsAndConditionsActivity.class);
                    startActivity(intent);
                    UiUtils.slideInTransition(TutorialActivity.this);
                }
            });

            ((TextView) loginPage1.findViewById(R.id.auth_login1_login2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TutorialActivity.this, Login2Activity.class);
                    startActivity(intent);
                    UiUtils.slideInTransition(TutorialActivity.this);
                }
            });


            viewList.add(loginPage1);
        } else {
            // Without the login page only three pages exist, so the fourth indicator is hidden.
            findViewById(R.id.tutorial_radio_button4).setVisibility(View.GONE);
        }


        tutorialViewPager.setAdapter(new TutorialPagerAdapter(viewList));

        tutorialViewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // onPageScrolled reports the leftmost visible page, so on the last page (index 2) a
        // forward drag keeps position equal to currentPage, while a backward drag reports 1. For
        // example, without login, a drag starting on page 2 sets atLastPage through the
        // scroll-state change, and the next forward scroll reports position 2 and runs
        // onBackPressed.
        if (!showLogin && atLastPage && position == currentPage && !backTriggered) {
            onBackPressed();
            atLastPage = false;
            backTriggered = true;
        } else {
            atLastPage = false;
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        radioGroup.check(radioButtonIds[position]);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Index 2 is the last page only when the login page is absent.
        if (!showLogin && currentPage == 2) {
            atLastPage = true;
        }
    }

    /**
     * Serves the prebuilt views as they are: instantiateItem adds the stored view and returns it
     * as the key, so isViewFromObject compares by identity and destroyItem only detaches it.
     */
    private class TutorialPagerAdapter extends PagerAdapter {
        private List<View> pages;

        private TutorialPagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pages.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
