/*
 * Builds the more tab of MainActivity: a profile header plus rows that each open a tutorial,
 * settings, support, about or legal screen. onCreateView keeps the hosting MainActivity, and
 * onViewCreated finds the header views and wires each row through bindTutorialClick. MainActivity
 * then drives the tab through the MainTabListener callbacks. onShown inflates the tab's top bar,
 * logs an analytics event, and refreshes the name, photo and both update badges. onUpdateFound
 * refreshes only the firmware badge.
 */
package com.ralsavik.tcm.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.about.AboutContactUsActivity;
import com.ralsavik.tcm.activities.about.AboutTcmActivity;
import com.ralsavik.tcm.activities.about.AboutXresearchActivity;
import com.ralsavik.tcm.activities.more.AboutPrivacyActivity;
import com.ralsavik.tcm.activities.more.AboutTermsActivity;
import com.ralsavik.tcm.activities.more.AppTutorialActivity;
import com.ralsavik.tcm.activities.more.SettingAppActivity;
import com.ralsavik.tcm.activities.more.SettingDeviceActivity;
import com.ralsavik.tcm.activities.more.SupportActivity;
import com.ralsavik.tcm.activities.more.devicetutorial.DeviceTutorialActivity;
import com.ralsavik.tcm.activities.profile.AgreementActivity;
import com.ralsavik.tcm.activities.profile.MoreProfileActivity;
import com.ralsavik.tcm.views.FaceView;
import com.ralsavik.tcmmodule.engineer.activities.RawDebugActivity;
import com.ralsavik.tcmmodule.models.SharePreference;

public class MoreFragment extends Fragment implements MainTabListener {

    /**
     * Set in onCreateView by casting getActivity(), so the host must be a MainActivity. The click
     * handlers and onUpdateFound rely on it and therefore need the view to have been created.
     */
    private MainActivity mainActivity = null;
    private TextView nameText = null;
    private FaceView profileImage = null;
    private View apkUpdateFound = null;
    private View fwUpdateFound = null;

    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This cast throws ClassCastException if the fragment is attached to any other activity.
        mainActivity = (MainActivity)getActivity();
        return inflater.inflate(R.layout.more, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View header = view.findViewById(R.id.more_header);
        // The header's children are looked up inside the header view rather than the whole
        // fragment view.
        profileImage = (FaceView)header.findViewById(R.id.more_profile_image);
        nameText = (TextView)header.findViewById(R.id.more_profile_name);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, MoreProfileActivity.class);
                mainActivity.startActivity(intent);
            }
        });

        // Each call finds a row by its id and chooses the listener by the same id. An id with no
        // matching case gets no listener.
        bindTutorialClick(view, R.id.more_tutorial_app);
        bindTutorialClick(view, R.id.more_tutorial_device);
        bindTutorialClick(view, R.id.more_support);
        bindTutorialClick(view, R.id.more_setting_app);
        bindTutorialClick(view, R.id.more_setting_device);
        bindTutorialClick(view, R.id.more_about_tcm);
        bindTutorialClick(view, R.id.more_about_xresearch);
        bindTutorialClick(view, R.id.more_contact_us);
        bindTutorialClick(view, R.id.more_legal_terms);
        bindTutorialClick(view, R.id.more_legal_privacy);
        bindTutorialClick(view, R.id.more_legal_consent);
        fwUpdateFound = view.findViewById(R.id.fw_update_found);
        // Both badges start hidden. onShown and onUpdateFound are what turn them on.
        fwUpdateFound.setVisibility(View.GONE);

        apkUpdateFound = view.findViewById(R.id.apk_update_found);
        apkUpdateFound.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the photo on every resume, so a change made in the profile screen appears on
        // return.
        profileImage.reloadImage(getActivity());
    }

    /**
     * Must run after onViewCreated, because it uses profileImage, nameText and the badge views
     * found there.
     */
    @Override
    public void onShown(MainActivity mainActivity) {
        mainActivity.inflateTopBar(R.layout.topbar_more);

        AnalyticsTracker.trackTcm("MAIN_MORE");

        profileImage.reloadImage(mainActivity);
        nameText.setText(SharePreference.getUserName(mainActivity));
        // Reads the field set in onCreateView, not the parameter. The firmware badge is shown only
        // while isDeviceUpdateAvailable is true.
        apkUpdateFound.setVisibility(this.mainActivity.hasNewApk() ? View.VISIBLE : View.GONE);
        fwUpdateFound.setVisibility(this.mainActivity.isDeviceUpdateAvailable() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onHidden(MainActivity mainActivity) {

    }

    @Override
    public void onUpdateFound(int func) {
        // The func argument is not read. The badge depends only on the activity's current flag.
        if(mainActivity.isDeviceUpdateAvailable())
            fwUpdateFound.setVisibility(View.VISIBLE);
        else
            fwUpdateFound.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {

    }

    private void bindTutorialClick(View myView, int id) {
        View view = myView.findViewById(id);
        // Rows started through mainActivity.startActivityForResult deliver their result to
        // MainActivity, not to this fragment. The other rows use the fragment's own startActivity.
        switch(id) {
            case R.id.more_tutorial_app:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.startActivityForResult(new Intent(mainActivity, AppTutorialActivity.class), 16181);
                    }
                });
                break;
            case R.id.more_tutorial_device:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mainActivity, DeviceTutorialActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            case R.id.more_support:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(mainActivity, SupportActivity.class));
                    }
                });
                break;
            case R.id.more_setting_app:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The app settings and device settings screens share request code 16169,
                        // so MainActivity cannot tell their results apart by code alone.
                        mainActivity.startActivityForResult(new Intent(mainActivity, SettingAppActivity.class), 16169);
                    }
                });
                break;
            case R.id.more_setting_device:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.startActivityForResult(new Intent(mainActivity, SettingDeviceActivity.class), 16169);
                    }
                });
                break;
            case R.id.more_about_tcm:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(mainActivity, AboutTcmActivity.class));
                    }
                });
                break;
            case R.id.more_about_xresearch:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(mainActivity, AboutXresearchActivity.class));
                    }
                });
                break;
            case R.id.more_contact_us:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(mainActivity, AboutContactUsActivity.class));
                    }
                });
                break;
            case R.id.more_legal_terms:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(mainActivity, AboutTermsActivity.class));
                    }
                });
                break;
            case R.id.more_legal_privacy:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(mainActivity, AboutPrivacyActivity.class));
                    }
                });
                break;
            case R.id.more_legal_consent:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mainActivity, AgreementActivity.class);
                        // A MORE_TO_AGREE extra set to true tells the agreement screen it was
                        // opened from this tab.
                        intent.putExtra("MORE_TO_AGREE", true);
                        startActivity(intent);
                    }
                });
                break;
            case R.id.more_debug:
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mainActivity, RawDebugActivity.class);
                        startActivity(intent);
                    }
                });
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the base class. Results from the rows above reach MainActivity, because
        // they were started from it.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
