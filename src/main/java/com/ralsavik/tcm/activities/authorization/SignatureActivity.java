/*
 * Shows a signature pad and saves what the user draws as SVG. The pad's listener enables the save
 * and clear buttons once something is signed and disables both when the pad is cleared. Clear
 * empties the pad, and save writes the SVG and closes the screen.
 */
package com.ralsavik.tcm.activities.authorization;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.views.MySignaturePad;
import com.ralsavik.tcmmodule.util.FileUtils;

public class SignatureActivity extends Activity {
    private Button saveButton;
    private Button clearButton;
    private MySignaturePad signaturePad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        signaturePad = (MySignaturePad) findViewById(R.id.signature_pad);
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                saveButton.setEnabled(true);
                clearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                saveButton.setEnabled(false);
                clearButton.setEnabled(false);
            }
        });

        clearButton = (Button) findViewById(R.id.clear_button);
        saveButton = (Button) findViewById(R.id.save_button);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signaturePad.clear();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The SVG text is written and the activity finished right away; no result is set
                // for the caller.
                saveSignature(signaturePad.getSignatureSvg());
                finish();
            }
        });
    }

    /**
     * The argument is the SVG markup itself, stored through FileUtils.writeTextFile as the content
     * of signature.svg. Every save uses that same file name.
     */
    public void saveSignature(String path) {
        FileUtils.writeTextFile(getApplicationContext(), "signature.svg", path);
    }
}
