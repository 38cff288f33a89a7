/*
 * Gives subclass activities shared window behavior. On creation it sets a slide-in transition and,
 * when the portrait_only resource is true, locks the screen to sensor portrait. Leaving by back or
 * finish plays the opposite slide. It also turns view ids into views and hands them, with tooltip
 * data, to showcaseLayout for a guided tour.
 */
package com.ralsavik.tcm.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.views.ShowcaseLayout;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Never assigned in this class; a subclass must set it before calling showShowcase.
     */
    protected ShowcaseLayout showcaseLayout;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyActivityDefaults();
    }

    /**
     * Mirrors the one-argument onCreate so the defaults apply whichever overload the framework
     * calls.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        applyActivityDefaults();
    }

    private void applyActivityDefaults() {
        // default animation
        overridePendingTransition(R.anim.move_from_right2, R.anim.move_to_left2);
        // portrait-only when configured by resources
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
    }

    /**
     * The arrays act as parallel lists: entry i of toolTipType, titles and texts describes the
     * view whose id is mViewRects[i]. An id with no view in the current layout yields a null entry
     * in the array passed on.
     */
    public void showShowcase(int[] toolTipType, int[] mViewRects, String[] titles, String[] texts, String modeTitle, View... customViews) {
        View[] tmpViewRects =new View[mViewRects.length];
        for(int i = 0; i < mViewRects.length;i++){
            tmpViewRects[i] = findViewById(mViewRects[i]);
        }

        showcaseLayout.startTour(toolTipType,tmpViewRects, titles, texts, modeTitle, customViews);
    }
}
