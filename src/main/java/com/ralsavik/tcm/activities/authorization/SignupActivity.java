/*
 * Starts sign-up by taking a phone number and country code, checking whether the number is
 * registered and, for a new number, requesting a verification code. The button or keyboard runs
 * onSignUpClicked, which waits 200 ms, checks connectivity and calls attemptPhoneCheck. That
 * method validates the input, builds a number with a four-digit prefix and starts CheckPhoneTask.
 * The outcome opens VerifyActivity for a new number, a dialog leading to Login2Activity for a
 * registered one, or a server-error toast. The checkPhoneTask field is the in-flight guard read by
 * attemptPhoneCheck and onBackPressed.
 */
package com.ralsavik.tcm.activities.authorization;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.util.ConfirmDialog;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.Enums;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.models.RespCheckPhone;
import com.ralsavik.tcmmodule.network.models.RespVcode;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.util.NetworkUtils;
import com.ralsavik.tcmmodule.util.StringUtils;

import java.io.IOException;

public class SignupActivity extends AuthBaseActivity {

    /**
     * Holds the PhoneNo extra at first. attemptPhoneCheck then overwrites it with the typed text
     * and, once that is valid, with the prefixed full number that the registered-number dialog
     * passes to login.
     */
    private String phoneNumber;
    /**
     * Digits taken from the selected spinner key, later replaced by the four-digit prefix.
     */
    private String countryCode;
    private EditText phoneInput;
    private Spinner countryCodeSpinner;
    private ConfirmDialog registerDialog;
    private Button signUpButton;
    private CheckPhoneTask checkPhoneTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsTracker.trackTcm("SIGN_UP");

        phoneNumber = getIntent().getStringExtra("PhoneNo");
        setupViews();

        // setupViews runs before this check, so a logged-in user still gets the layout and
        // transition before the toast and finish.
        if (AccountHelper.isLoggedIn(this) == true) {
            Toast.makeText(this, R.string.signup_is_login, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each time the screen starts, the scroll view jumps to its bottom after 150 ms.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 150);
    }

    private void onSignUpClicked() {
        paused = true;

        resetEditTextStyle(phoneInput);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isNetworkAvailable(SignupActivity.this)) {
                    attemptPhoneCheck();
                } else {
                    NetworkUtils.showNetworkError(SignupActivity.this);
                }
            }
        }, 200);
    }

    private void setupViews() {
        overridePendingTransition(R.anim.move_from_right2, R.anim.move_to_left2);
        setContentView(R.layout.activity_signup);

        setLoginActionBar(R.string.title_sign_up, R.drawable.bg_back_button_light, true);

        scrollView = (ScrollView) findViewById(R.id.root_layout);
        busyView = findViewById(R.id.task_progress);
        formView = findViewById(R.id.sign_up_form);

        phoneInput = (EditText) findViewById(R.id.phoneno);
        countryCodeSpinner = (Spinner) findViewById(R.id.country_code_spinner);
        // Spinner order matters: the prefill below maps 0086 to position 0, 0886 to position 1 and
        // anything else to position 2.
        CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(this, R.layout.spinner_country_code, devices);
        countryCodeSpinner.setAdapter(countryCodeAdapter);
        phoneInput.setOnTouchListener(focusScrollListener);
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Editor action id 6, or a hardware Enter key-down, starts sign-up and consumes
                // the event.
                if (id == 6 || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    onSignUpClicked();
                    return true;
                }
                return false;
            }
        });
        // Expects an incoming number whose first four characters are the country prefix, the form
        // attemptPhoneCheck builds, so it needs at least four characters. For example,
        // 0886912345678 shows 912345678 and selects position 1.
        if (phoneNumber != null) {
            phoneInput.setText(phoneNumber.substring(4));
            if (phoneNumber.substring(0, 4).equals("0086")) {
                countryCodeSpinner.setSelection(0);
            } else if (phoneNumber.substring(0, 4).equals("0886")) {
                countryCodeSpinner.setSelection(1);
            } else {
                countryCodeSpinner.setSelection(2);
            }
        }
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    phoneInput.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                } else {
                    phoneInput.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));
                }
            }
        });

        signUpButton = (Button) findViewById(R.id.phone_sign_up_btn);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUpClicked();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up button finishes after 200 ms with the reverse slide, even while a check is
            // running.
            case android.R.id.home:
                paused = true;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
                    }
                }, 200);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With no task pending, the default back handling runs and the reverse animation is applied
     * 200 ms later. While a check is running the key only shows a toast.
     */
    @Override
    public void onBackPressed() {
        paused = true;
        if (checkPhoneTask == null) {
            super.onBackPressed();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
                }
            }, 200);
        } else {
            Toast.makeText(SignupActivity.this, "Communicating with server, please wait.", Toast.LENGTH_SHORT).show();
        }
    }

    private void attemptPhoneCheck() {
        if (checkPhoneTask != null) {
            return;
        }

        // Reset errors.
        phoneInput.setError(null);

        // Store values at the time of the sign-up attempt.
        phoneNumber = phoneInput.getText().toString();
        // Drops the first character of the selected KeyValue key. The rest is passed to
        // StringUtils.isValidPhone and then compared with 886 and 86 below.
        countryCode = ((KeyValue) countryCodeSpinner.getSelectedItem()).key.substring(1);

        boolean cancel = false;
        View focusView = null;

        // Check for a valid phone number.
        if (TextUtils.isEmpty(phoneNumber)) {
            showEditTextError(phoneInput, R.string.error_field_required);
            focusView = phoneInput;
            cancel = true;
        } else if (!StringUtils.isValidPhone(countryCode, phoneNumber)) {
            showEditTextError(phoneInput, R.string.error_format);
            focusView = phoneInput;
            cancel = true;
        } else {
            // Build the full number with a four-digit country prefix.
            if (countryCode.equals("886")) {
                countryCode = "0886";
                // Only the 886 prefix strips a leading 0, so 0912345678 becomes 0886912345678.
                // With 86 the typed number follows 0086 unchanged, and every other code gets 0001.
                // The substring is in range because empty input was rejected above.
                if (phoneInput.getText().toString().substring(0,1).equals("0")) {
                    phoneNumber = phoneNumber.substring(1);
                }
            } else if (countryCode.equals("86")) {
                countryCode = "0086";
            } else {
                countryCode = "0001";
            }
            phoneNumber = countryCode + phoneNumber;

        }

        if (cancel) {
            // There was an error; don't attempt sign-up and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // check the phone number.
            showLoading(true, false);
            // The guard is set before execute, so repeated taps return early in attemptPhoneCheck.
            checkPhoneTask = new CheckPhoneTask(phoneNumber);

            try {
                checkPhoneTask.execute((Void) null);
            } catch (IllegalStateException e) {
                Log.e("SignupActivity", e.getMessage());
            } catch (RuntimeException e) {
                Log.e("SignupActivity", e.getMessage());
            }
        }
    }

    /**
     * Checks whether a phone number is registered and, for a new number,
     * requests a verification code.
     */
    public class CheckPhoneTask extends AsyncTask<Void, Void, Enums.PhoneStatus> {

        /**
         * Receives the full prefixed number built by attemptPhoneCheck.
         */
        private final String phoneNo;
        /**
         * Starts empty and is set only from an accepted verification-code response. onPostExecute
         * checks it to decide whether to show the code and pass it to VerifyActivity.
         */
        private String verifyCode = "";

        CheckPhoneTask(String email) {
            phoneNo = email;
        }

        /**
         * Any IOException, or a check response that is null or did not succeed, yields Unknown.
         * For exist == 0 a code is requested, and NotRegister is returned only if isAcceptable
         * passes, otherwise Unknown. For other exist values, setpw 0 gives RegisterWithoutPW, 1
         * gives RegisterWithPW, and any other setpw value gives Unknown.
         */
        @Override
        protected Enums.PhoneStatus doInBackground(Void... params) {
            ServerApiAuthenticate server = new ServerApiAuthenticate();
            RespCheckPhone response;

            try {
                response = server.checkPhoneNo(phoneNo);
            } catch (IOException e) {
                return Enums.PhoneStatus.Unknown;
            }

            if (response != null && response.isSucceed()) {
                if (response.exist == 0) {
                    RespVcode res;
                    try {
                        res = server.requestVerifyCode(phoneNo);
                    } catch (IOException e) {
                        return Enums.PhoneStatus.Unknown;
                    }

                    if (isAcceptable(res)) {
                        if (res instanceof RespVcode) {
                            verifyCode = ((RespVcode) res).code;
                        }
                        return Enums.PhoneStatus.NotRegister;
                    }
                } else {     //registered
                    if (response.setpw == 0) { //registered but not set pw
                        return Enums.PhoneStatus.RegisterWithoutPW;
                    } else if (response.setpw == 1) { //registered and has set pw
                        return Enums.PhoneStatus.RegisterWithPW;
                    }
                }
            }
            return Enums.PhoneStatus.Unknown;
        }

        @Override
        protected void onCancelled() {
            checkPhoneTask = null;
        }

        @Override
        protected void onPostExecute(final Enums.PhoneStatus status) {
            // Runs on the main thread: it clears the guard and hides the progress before acting on
            // the status.
            checkPhoneTask = null;
            showLoading(false, false);

            // A non-empty code is shown in a long toast and, for a new number, forwarded to
            // VerifyActivity as the TEST_VCODE extra.
            if(verifyCode != null && !verifyCode.isEmpty())
                Toast.makeText(SignupActivity.this,"測試用認證碼:" + verifyCode , Toast.LENGTH_LONG).show();

            switch (status) {
                // Both registered states get the same dialog; the difference between them is not
                // used here.
                case RegisterWithoutPW:
                case RegisterWithPW:
                    showPhoneRegisteredDialog(getString(R.string.text_notice), getString(R.string.msg_phone_registered));
                    break;

                case NotRegister:
                    if(verifyCode != null && !verifyCode.isEmpty())
                        openVerifyWithCode(phoneNo,verifyCode);
                    else
                        openVerifyActivity(phoneNo);
                    break;
                case Unknown:
                    Toast.makeText(SignupActivity.this, R.string.msg_server_exception, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * A response with errcode 413 counts as acceptable just like a success, so the user still
     * reaches VerifyActivity. The code field is copied from any accepted response, and if it is
     * empty the plain opener is used.
     */
    private boolean isAcceptable(ResponseBasic res) {
        return res.isSucceed() || (res.errcode == 413);
    }


    private void openVerifyActivity(String phoneNo) {
        Intent intent = new Intent();
        intent.setClass(this, VerifyActivity.class);
        intent.putExtra("PhoneNo", phoneNo);
        intent.putExtra("NewRegister", true);
        startActivity(intent);
    }

    /**
     * Same extras as openVerifyActivity, plus the captured code as TEST_VCODE. Neither opener
     * finishes this activity.
     */
    private void openVerifyWithCode(String phoneNo,String verifyCode) {
        Intent intent = new Intent();
        intent.setClass(this, VerifyActivity.class);
        intent.putExtra("PhoneNo", phoneNo);
        intent.putExtra("NewRegister", true);
        intent.putExtra("TEST_VCODE",verifyCode);
        startActivity(intent);
    }

    /**
     * Passes the number to Login2Activity and leaves this activity on the back stack.
     */
    private void openLoginActivity(String phoneNo) {
        Intent intent = new Intent();
        intent.setClass(this, Login2Activity.class);
        intent.putExtra("PhoneNo", phoneNo);
        startActivity(intent);
    }

    /**
     * Confirm opens login with the phoneNumber field, which holds the prefixed number from the
     * last attempt. Cancel only dismisses the dialog and leaves the form for another try.
     */
    private void showPhoneRegisteredDialog(String title, String content) {
        registerDialog = new ConfirmDialog(this, title, content);
        registerDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                registerDialog.dismiss();
                openLoginActivity(phoneNumber);
            }

            @Override
            public void onCancel() {
                registerDialog.dismiss();
            }
        });
        registerDialog.show();
    }
}
