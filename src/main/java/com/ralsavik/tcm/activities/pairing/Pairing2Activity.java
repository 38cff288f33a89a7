/*
 * Second pairing screen: Back finishes with RESULT_OK, Quit with result 1, and Next starts
 * Pairing3Activity under request code 16168. A light-code link opens a LightCodeDialogFragment,
 * and the pairing2_sub_text phrase is shown in bold inside pairing2_text.
 */
package com.ralsavik.tcm.activities.pairing;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.how.LightCodeDialogFragment;

public class Pairing2Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_2);

        // Default result; DisclaimerActivity keeps its own screen open when it receives OK.
        setResult(RESULT_OK);

        ((ImageButton)findViewById(R.id.pairing2_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.pairing2_quit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(1);
                finish();
            }
        });

        ((Button)findViewById(R.id.stats_pairing2_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(Pairing2Activity.this, Pairing3Activity.class), 16168);
            }
        });
        ((TextView)findViewById(R.id.stats_pairing2_light_code)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new LightCodeDialogFragment()).show(getSupportFragmentManager(), "lightCode");
            }
        });

        TextView pairing_text = (TextView)findViewById(R.id.textview_pairing2);
        String text = getString(R.string.pairing2_text);
        String sub_string = getString(R.string.pairing2_sub_text);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // pairing2_sub_text must occur inside pairing2_text, since indexOf returns -1 otherwise
        // and setSpan rejects a negative start; only the first occurrence is bolded. Example: text
        // "Press and hold the button" with sub-text "hold" gives a span from 10 to 14.
        ssb.setSpan(new StyleSpan(Typeface.BOLD), text.indexOf(sub_string), text.indexOf(sub_string)+sub_string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pairing_text.setText(ssb);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only answers from Pairing3Activity are handled: a cancel is forwarded so
        // DisclaimerActivity and Pairing1Activity close as well, while OK leaves this screen open.
        if(requestCode == 16168) {
            if(resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
                finish();
            } else if(resultCode == 1) {
                // Result 1 (quit) from Pairing3Activity is passed up as well.
                setResult(1);
                finish();
            }
        }
    }
}
