/*
 * Lets the user pick a kit mode (x1 = 1, wear = 2, both = 3) with a radio group and stores it
 * through SharePreference. onResume reads the stored mode into savedKitMode and passes it to
 * selectKit, which checks and colours the matching radio. Later radio changes also go through
 * selectKit, which updates selectedKitMode, the next button and the title. saveKitMode writes the
 * choice back and flags the change through AccountHelper. When no mode is stored yet, or the
 * screen was opened with the AVATARTOKIT or HEALTHTOKIT extra, next leads on to the avatar screen
 * and back leads to HealthProfileActivity; otherwise both simply close the screen.
 */
package com.ralsavik.tcm.activities.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;

public class ProfileKitActivity extends BaseActivity {
    private RadioButton x1KitRadio, wearKitRadio, bothKitRadio;
    private TextView nextButton = null;
    private ImageView backButton = null;
    /**
     * savedKitMode is re-read from SharePreference on every resume. selectedKitMode follows the
     * radio group and is written back only by saveKitMode.
     */
    private int savedKitMode = -1, selectedKitMode = -1;
    private TextView titleView;
    /**
     * Set from the intent extras in onCreate; either one makes every navigation check behave as in
     * first setup, even when a mode is already stored.
     */
    private boolean fromAvatarKit = false, fromHealthKit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_kit);

        fromAvatarKit = getIntent().getBooleanExtra("AVATARTOKIT", false);
        fromHealthKit = getIntent().getBooleanExtra("HEALTHTOKIT", false);
        titleView = (TextView) findViewById(R.id.profile_base_title);
        titleView.setText(getString(R.string.profile_kit_choose_title));

        nextButton = (TextView) findViewById(R.id.profile_base_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving does not change savedKitMode, so the check below still sees the value
                // read on resume, and a first-time save still counts as first setup.
                saveKitMode();
                if (savedKitMode == -1 || fromAvatarKit || fromHealthKit) {
                    // If user changed Avatar in profile or Health Kit for first profile setup, should enter Avatar setup
                    if (SharePreference.getAvatar(ProfileKitActivity.this) < 0 || fromHealthKit || fromAvatarKit) {
                        // The avatar screen also opens when no avatar is stored yet (getAvatar
                        // below 0); in every case of this branch this screen finishes afterwards.
                        Intent startAvatarIntent = new Intent(ProfileKitActivity.this, ProfileAvatarActivity.class);
                        startActivity(startAvatarIntent);
                    }
                    finish();
                } else {
                    finish();
                }
            }
        });

        backButton = (ImageView) findViewById(R.id.profile_base_back);
        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bg_back_button_dark));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In first setup the back arrow saves and then opens HealthProfileActivity with
                // KITTOHEALTH, leaving this screen in place underneath.
                saveKitMode();
                if (savedKitMode == -1 || fromAvatarKit || fromHealthKit) {
                    Intent intent = new Intent(ProfileKitActivity.this, HealthProfileActivity.class);
                    intent.putExtra("KITTOHEALTH", true);
                    startActivity(intent);
                } else {
                    finish();
                }
            }
        });

        bothKitRadio = (RadioButton) findViewById(R.id.profile_kit_both);
        x1KitRadio = (RadioButton) findViewById(R.id.profile_kit_x1);
        wearKitRadio = (RadioButton) findViewById(R.id.profile_kit_wear);

        applyRadioTint(bothKitRadio);
        applyRadioTint(x1KitRadio);
        applyRadioTint(wearKitRadio);

        RadioGroup typeGroup = (RadioGroup) findViewById(R.id.rgroup_kit);

        // Maps the radio ids to kit modes: both gives 3, x1 gives 1 and wear gives 2; any other id
        // gives -1, which disables next.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.profile_kit_both) {
                    selectKit(3);
                } else if (checkedId == R.id.profile_kit_x1) {
                    selectKit(1);
                } else if (checkedId == R.id.profile_kit_wear) {
                    selectKit(2);
                } else {
                    selectKit(-1);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again on every resume, so both the radios and the navigation branches follow the
        // value currently stored.
        savedKitMode = SharePreference.getKitMode(this);

        selectKit(savedKitMode);
        // With no stored mode, selectKit checks nothing, so any radio still checked is cleared
        // here to match the empty stored value.
        if (savedKitMode == -1) {
            bothKitRadio.setChecked(false);
            x1KitRadio.setChecked(false);
            wearKitRadio.setChecked(false);
        }
    }

    /**
     * Shows the chosen label in sea green and the other two in grey; the order of the two
     * unchecked arguments makes no difference.
     */
    private void setKitTextColors(RadioButton checkedButton, RadioButton unCheckFirst, RadioButton unCheckSecond) {
        checkedButton.setTextColor(ContextCompat.getColor(this, R.color.light_sea_green));
        unCheckFirst.setTextColor(ContextCompat.getColor(this, R.color.md_grey_800));
        unCheckSecond.setTextColor(ContextCompat.getColor(this, R.color.md_grey_800));
    }

    /**
     * Handles only 1, 2 and 3; for -1 or any other value no radio is checked or recoloured.
     */
    private void updateRadioSelection(int kitMode) {
        if (3 == kitMode) {
            bothKitRadio.setChecked(true);
            setKitTextColors(bothKitRadio, x1KitRadio, wearKitRadio);
        } else if (1 == kitMode) {
            x1KitRadio.setChecked(true);
            setKitTextColors(x1KitRadio, bothKitRadio, wearKitRadio);
        } else if (2 == kitMode) {
            wearKitRadio.setChecked(true);
            setKitTextColors(wearKitRadio, x1KitRadio, bothKitRadio);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key in both branches, so the default handling never runs. In first
        // setup it opens HealthProfileActivity without saving or finishing; otherwise it saves the
        // choice and finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (savedKitMode == -1 || fromAvatarKit || fromHealthKit) {
                Intent intent = new Intent(ProfileKitActivity.this, HealthProfileActivity.class);
                intent.putExtra("KITTOHEALTH", true);
                startActivity(intent);
            } else {
                saveKitMode();
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a two-state tint, grey when unchecked and sea green when checked; the negated
     * attribute matches the unchecked state.
     */
    private void applyRadioTint(RadioButton radioButton) {
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_checked} // checked
                },
                new int[]{
                        ContextCompat.getColor(this, R.color.md_grey_800),
                        ContextCompat.getColor(this, R.color.light_sea_green)
                }
        );
        CompoundButtonCompat.setButtonTintList(radioButton, colorStateList);
    }

    /**
     * A negative mode greys out and disables next. When editing a stored choice (no extras set),
     * the title switches to the edit text and next is enabled but made invisible, so the user
     * leaves through back, which saves. In first setup next stays visible.
     */
    private void selectKit(int kitMode) {
        selectedKitMode = kitMode;

        if (kitMode < 0) {
            nextButton.setTextColor(ContextCompat.getColor(this, R.color.light_grey_text_color));
            nextButton.setEnabled(false);
        } else {
            if (savedKitMode != -1 && !fromAvatarKit && !fromHealthKit) {
                titleView.setText(R.string.profile_kit_edit_title);
                nextButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                nextButton.setEnabled(true);
                nextButton.setVisibility(View.INVISIBLE);
            } else { // first setup, do not hide next button
                nextButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                nextButton.setEnabled(true);
            }
        }

        updateRadioSelection(kitMode);
    }

    private void saveKitMode() {
        // Writes only when the selection differs from the value read on resume; for example,
        // stored 1 and selected 3 writes 3 and sets the changed flag. RESULT_OK is set either way.
        if (savedKitMode != selectedKitMode) {
            SharePreference.setKitMode(this, selectedKitMode);
            AccountHelper.setKitModeChanged(this, true);
        }
        setResult(Activity.RESULT_OK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1234 passes RESULT_OK on and closes this screen; any other code is ignored.
        switch (requestCode) {
            case 1234: {
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }
        }
    }
}
