/*
 * Shows the account's stored phone number and offers two routes: send a verification code, which
 * opens VerifyActivity in change-password mode with that number, or report having no access to the
 * phone, which opens the contact page.
 */
package com.ralsavik.tcm.activities.authorization;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.about.AboutContactUsActivity;
import com.ralsavik.tcmmodule.managers.AccountHelper;

public class VerifyPhoneActivity extends BaseActivity implements View.OnClickListener {

    private TextView phoneNumberView;
    private Button sendCodeButton;

    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_phone);

        phoneNumber = AccountHelper.getPhoneNo(getApplicationContext());

        phoneNumberView = (TextView) findViewById(R.id.verify_phone_number);
        // The regex strips leading zeros but keeps one if the number is all zeros: "00886912"
        // becomes "+886912", while "000" becomes "+0".
        phoneNumberView.setText("+" + phoneNumber.replaceFirst("^0+(?!$)", ""));

        findViewById(R.id.verify_phone_no_access).setOnClickListener(this);
        sendCodeButton = (Button) findViewById(R.id.verify_phone_send_code);
        sendCodeButton.setOnClickListener(this);

    }

    /**
     * Passes the stored number unchanged, leading zeros included, as PhoneNo, together with
     * change_password set to true.
     */
    private void openVerifyActivity(String phoneNo){

        Intent intent = new Intent();
        intent.setClass(this, VerifyActivity.class);
        intent.putExtra("change_password", true);
        intent.putExtra("PhoneNo", phoneNo);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener, so they are told apart by view id.
        switch (view.getId()){
            case R.id.verify_phone_send_code:
                openVerifyActivity(phoneNumber);
                break;
            case R.id.verify_phone_no_access:
                startActivity(new Intent(this, AboutContactUsActivity.class));
                break;
            default:break;
        }

    }
}
