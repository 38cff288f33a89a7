/*
 * First authorization screen. The sign-up button opens TermsAndConditionsActivity, and the login
 * text opens Login2Activity with a slide-in transition.
 */
package com.ralsavik.tcm.activities.authorization;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.util.UiUtils;

public class Login1Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login1);

        Button signupButton = (Button) findViewById(R.id.auth_login1_signup);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up goes to the terms screen first and not straight to a form.
                startActivity(new Intent(Login1Activity.this, TermsAndConditionsActivity.class));
            }
        });

        TextView loginTextView = (TextView) findViewById(R.id.auth_login1_login2);
        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Login1Activity.this, Login2Activity.class);
                startActivity(intent);
                // Called right after startActivity so the slide-in transition applies to this
                // launch; sign-up uses the default transition.
                UiUtils.slideInTransition(Login1Activity.this);
            }
        });
    }
}
