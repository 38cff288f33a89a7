/*
 * Lets the user choose one of two avatars, saves the choice to SharePreference, and mirrors it as
 * a name into the avatar JSON kept by AccountHelper. When started from settings (SETTINGSTOAVATAR
 * set to true), the next text is hidden and back just finishes. Otherwise the screen is a step in
 * a sequence: next opens AgreementActivity and back opens ProfileKitActivity with AVATARTOKIT.
 * Taps only change selectedAvatar and the highlight. Saving happens in persistSelection, which
 * next, the back image and the hardware back key each call before leaving.
 */
package com.ralsavik.tcm.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.Avatar;
import com.ralsavik.tcmmodule.models.SharePreference;

public class ProfileAvatarActivity extends BaseActivity  {
    private ImageView jeffCheck, jeffOval, lisaCheck, lisaOval;
    private TextView jeffLabel, lisaLabel;
    /**
     * Set once from the SETTINGSTOAVATAR extra; it decides whether next is shown and where back
     * goes.
     */
    private boolean startToAvatar = false;
    // 0 = Jeff, 1 = Lisa; -1 is stored as Jeff
    private int selectedAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_avatar);

        Intent intent = getIntent();
        startToAvatar = intent.getBooleanExtra("SETTINGSTOAVATAR", false);

        TextView profileTitle = (TextView) findViewById(R.id.profile_base_title);
        profileTitle.setText(getString(R.string.avatar_profile_title));

        TextView nextView = (TextView) findViewById(R.id.profile_base_next);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                persistSelection();
                Intent intent = new Intent(ProfileAvatarActivity.this, AgreementActivity.class);
                startActivity(intent);
            }
        });

        if (startToAvatar) {
            nextView.setVisibility(View.INVISIBLE);
        }

        ImageView backView = (ImageView) findViewById(R.id.profile_base_back);
        backView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bg_back_button_dark));
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                persistSelection();
                if (startToAvatar) {
                    finish();
                } else {
                    Intent intent = new Intent(ProfileAvatarActivity.this, ProfileKitActivity.class);
                    intent.putExtra("AVATARTOKIT", true);
                    startActivity(intent);
                }
            }
        });

        jeffCheck = (ImageView) findViewById(R.id.checkimage_jeff);
        jeffOval = (ImageView) findViewById(R.id.image_oval_jeff);
        jeffLabel = (TextView) findViewById(R.id.textview_jeff);

        lisaCheck = (ImageView) findViewById(R.id.checkimage_lisa);
        lisaOval = (ImageView) findViewById(R.id.image_oval_lisa);
        lisaLabel = (TextView) findViewById(R.id.textview_lisa);

        // A stored value other than 0 or 1 leaves both avatars unhighlighted, but selectedAvatar
        // keeps that value until the user taps or persistSelection runs.
        selectedAvatar = SharePreference.getAvatar(getApplication());
        if (selectedAvatar == 0) {
            selectJeff();
        } else if(selectedAvatar == 1) {
            selectLisa();
        }

        // A tap updates only the field and the highlight; nothing is written until the user leaves
        // through next or back.
        findViewById(R.id.layout_jeff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAvatar = 0;
                selectJeff();
            }
        });
        findViewById(R.id.layout_lisa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAvatar = 1;
                selectLisa();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the back image exactly. Returning true consumes the key, so the default back
        // handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            persistSelection();
            if (startToAvatar) {
                finish();
            } else {
                Intent intent = new Intent(ProfileAvatarActivity.this, ProfileKitActivity.class);
                intent.putExtra("AVATARTOKIT", true);
                startActivity(intent);
            }
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Highlights one avatar and dims the other in the same call, so only one of the two ever looks
     * selected.
     */
    private void selectJeff() {
        jeffCheck.setVisibility(ImageView.VISIBLE);
        jeffOval.setImageResource(R.drawable.ic_oval_with_border);
        jeffLabel.setTextColor(ContextCompat.getColor(this, R.color.light_sea_green));
        lisaCheck.setVisibility(ImageView.INVISIBLE);
        lisaOval.setImageResource(R.drawable.ic_oval_without_border);
        lisaLabel.setTextColor(ContextCompat.getColor(this, R.color.md_grey_800));
    }

    private void selectLisa() {
        lisaCheck.setVisibility(ImageView.VISIBLE);
        lisaOval.setImageResource(R.drawable.ic_oval_with_border);
        lisaLabel.setTextColor(ContextCompat.getColor(this, R.color.light_sea_green));
        jeffCheck.setVisibility(ImageView.INVISIBLE);
        jeffOval.setImageResource(R.drawable.ic_oval_without_border);
        jeffLabel.setTextColor(ContextCompat.getColor(this, R.color.md_grey_800));
    }

    private void persistSelection() {
        // Only -1 is mapped to 0 here; any other value is stored as it is.
        if (selectedAvatar == -1) {
            selectedAvatar = 0;
        }

        SharePreference.setAvatar(getApplicationContext(), selectedAvatar);
        updateAvatarData();
    }

    /**
     * Converts the index into "jeff" or "lisa" (an empty name for any other value), parses the
     * current avatar JSON from AccountHelper, sets the name on it, and writes the serialized
     * result back.
     */
    private void updateAvatarData() {
        String str = "";
        switch (selectedAvatar) {
            case 0:
                str = "jeff";
                break;
            case 1:
                str = "lisa";
                break;
            default:
                break;
        }
        String json = AccountHelper.getAvatarStates(this);
        Avatar avatar = new Avatar(json);
        avatar.setAvatar(str);
        json = avatar.toJsonStr();
        AccountHelper.setAvatarStates(this, json);
    }
}
