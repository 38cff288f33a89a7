/*
 * Shows the agreement text with the user's name in bold, and records acceptance when OK is tapped.
 * On OK it stores agreement status 0, starts MainActivity, and finishes with a crossfade. When
 * started with STARTTOAGREE set to true, the back image is hidden. Otherwise tapping it starts
 * HealthProfileActivity without finishing this screen.
 */
package com.ralsavik.tcm.activities.profile;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcmmodule.models.SharePreference;

public class OriginalAgreementActivity extends BaseActivity {

    /**
     * Read once from the STARTTOAGREE extra; it only controls whether the back image is visible.
     */
    private boolean startToAgree = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_origianl_agreement);

        Intent intent = getIntent();
        startToAgree = intent.getBooleanExtra("STARTTOAGREE", false);

        TextView textView = (TextView) findViewById(R.id.profile_kit_agreement_signed);
        String agreementtext2 = SharePreference.getUserName(this);
        String formatText = getString(R.string.profile_agreement_text_2, agreementtext2);
        SpannableStringBuilder builder = new SpannableStringBuilder(formatText);
        // The bold span starts at the first place the user name appears in the formatted text and
        // covers the name's length. If the same text also appears earlier in the template, that
        // earlier occurrence is the one made bold.
        builder.setSpan(new StyleSpan(Typeface.BOLD), formatText.indexOf(agreementtext2), formatText.indexOf(agreementtext2) + agreementtext2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(builder);

        ImageView back = (ImageView) findViewById(R.id.profile_agreement_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OriginalAgreementActivity.this, HealthProfileActivity.class);
                startActivity(intent);
            }
        });

        // INVISIBLE keeps the back image's layout space, so the header does not shift when it is
        // hidden.
        if (startToAgree) {
            back.setVisibility(View.INVISIBLE);
        }

        Button okButton = (Button) findViewById(R.id.profile_kit_agreement_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The application context is used for both the preference write and the
                // MainActivity start, so neither call depends on this activity staying alive.
                SharePreference.setAgreementStatus(getApplicationContext(), 0);
                MainActivity.start(getApplicationContext());
                finish();
                // Called right after finish so the exit uses crossfade_out and the incoming screen
                // gets no enter animation.
                OriginalAgreementActivity.this.overridePendingTransition(0, R.anim.crossfade_out);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }
}
