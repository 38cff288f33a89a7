/*
 * Account-recovery screen that takes a phone number, validates it, prefixes it as the change-phone
 * screen does, and asks the server whether the number belongs to an account. onCreate reads an
 * optional "PhoneNo" extra before initViews, so a prefixed number passed in is split back into a
 * spinner selection and the local digits. Submitting by button or by the keyboard's done or enter
 * key goes through onSubmitClicked, startSignup and startPhoneCheck, which launches a
 * ForgetPwCheckTask. For registered numbers the task also requests a verification code before
 * VerifyActivity opens, and unregistered numbers are passed to showUnregisteredPhone. While
 * checkTask is non-null, new submits are ignored and the back key is refused.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.models.Enums;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.models.RespCheckPhone;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.util.NetworkUtils;
import com.ralsavik.tcmmodule.util.StringUtils;

import java.io.IOException;

public class ForgetPwActivity extends AuthenticatorBaseActivity {

    // UI references.
    private EditText phoneInput;
    private Spinner countrySpinner;
    private Button submitButton;
    private ForgetPwCheckTask checkTask = null;

    // Values for phone number and country code
    private String phoneNumber;
    private String countryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Read before initViews, which uses it to prefill the form. It may be null.
        this.phoneNumber = intent.getStringExtra("PhoneNo");

        initViews();
    }

    private void onSubmitClicked() {
        this.paused = true;
        resetEditTextStyle(phoneInput);
        // Runs about 200 ms later on the UI thread. Without a network connection it opens the
        // network settings instead of validating.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (NetworkUtils.isNetworkAvailable(ForgetPwActivity.this)) {
                    startSignup("");
                } else {
                    NetworkUtils.openNetworkSettings(ForgetPwActivity.this);
                }
            }
        }, 200);
    }

    private void initViews() {
        overridePendingTransition(R.anim.move_from_right2, R.anim.move_to_left2);
        setContentView(R.layout.activity_forgetpw);
        // Shows the home button in the action bar, which onOptionsItemSelected handles by
        // finishing after a delay.
        setLoginActionBar(R.string.title_account_recovery, R.drawable.bg_back_button_light, true);

        // Set up the recovery form.
        this.scrollView = (ScrollView) this.findViewById(R.id.root_layout);
        this.busyView = this.findViewById(R.id.task_progress);
        this.formView = this.findViewById(R.id.login_form);
        this.phoneInput = (EditText) this.findViewById(R.id.phoneno);
        this.countrySpinner = (Spinner) this.findViewById(R.id.country_code_spinner);
        // The adapter is built from the inherited devices array, so spinner positions follow that
        // array's order. The prefill below selects positions 0 to 2 directly.
        CountryCodeAdapter adapter = new CountryCodeAdapter(this, R.layout.spinner_country_code, devices);
        countrySpinner.setAdapter(adapter);

        this.phoneInput.setOnTouchListener(focusScrollListener);

        this.phoneInput.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                        // Submits on the IME done action or on an Enter key-down event, and
                        // returns true so the event is consumed.
                        if (id == EditorInfo.IME_ACTION_DONE
                                || keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            onSubmitClicked();
                            return true;
                        }
                        return false;
                    }
                });
        // Prefill from the extra: the first four characters choose the spinner entry and the rest
        // goes into the field. For example, "0886912345678" gives the input "912345678" and
        // selection 1, "0086…" gives selection 0, and anything else gives selection 2. A number of
        // exactly four characters leaves the field empty but still sets the spinner.
        if (this.phoneNumber != null) {
            if (this.phoneNumber.length() > 4) {
                this.phoneInput.setText(this.phoneNumber.substring(4));
            }
            if (this.phoneNumber.substring(0, 4).equals("0086")){
                this.countrySpinner.setSelection(0);
            } else if (this.phoneNumber.substring(0, 4).equals("0886")) {
                this.countrySpinner.setSelection(1);
            } else {
                this.countrySpinner.setSelection(2);
            }
        }

        this.phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int after, int count) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int after, int count) {
                //Do nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A non-empty field uses the normal light face, and an empty one switches to the
                // italic light face.
                int len = editable.length();

                if (len > 0) {
                    phoneInput.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                } else {
                    phoneInput.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));
                }
            }
        });

        this.submitButton = (Button) this.findViewById(R.id.btn_submit);
        this.submitButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSubmitClicked();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The home button sets the paused flag and finishes about 200 ms later.
            case android.R.id.home:
                this.paused = true;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 200);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        this.paused = true;
        // Back works only when no check is running. Otherwise a toast asks the user to wait and
        // the screen stays.
        if (checkTask == null) {
            super.onBackPressed();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 200);
        } else {
            String alertMsg = "Communicating with server, please wait.";
            Toast.makeText(this, alertMsg, Toast.LENGTH_SHORT).show();
        }
    }

    private void startSignup(String phoneNo) {
        if (checkTask != null) {
            return;
        }

        // Reset errors.
        this.phoneInput.setError(null);

        // Store values at the time of the submit attempt.
        this.phoneNumber = this.phoneInput.getText().toString();
        KeyValue selectCountryCode = (KeyValue) this.countrySpinner.getSelectedItem();
        // Drops the first character of the selected key. The remaining digits choose the prefix
        // branch below.
        this.countryCode = selectCountryCode.key.substring(1);

        boolean cancel = false;
        View focusView = null;

        // Check for a valid phone number.
        if (TextUtils.isEmpty(this.phoneNumber)) {
            showEditTextError(this.phoneInput, R.string.error_field_required);
            focusView = this.phoneInput;
            cancel = true;
        } else if (!StringUtils.isValidPhone(this.countryCode, this.phoneNumber)) {
            showEditTextError(this.phoneInput, R.string.error_format);
            focusView = this.phoneInput;
            cancel = true;
        } else {

            // Same prefixing as on the change-phone screen. For example, "86" with "13812345678"
            // becomes "0086" + "13812345678" = "008613812345678", and a leading 0 is stripped only
            // for "886".
            if (this.countryCode.equals("886"))
            {
                this.countryCode = "0886";
                String prefix = this.phoneInput.getText().toString().substring(0, 1);

                if (prefix.equals("0"))
                {
                    this.phoneNumber = this.phoneNumber.substring(1);
                }
            }
            else if (this.countryCode.equals("86"))
            {
                this.countryCode = "0086";
            }
            else
            {
                this.countryCode = "0001";
            }

            this.phoneNumber = this.countryCode + this.phoneNumber;
        }

        if (cancel) {
            // There was an error;
            // don't attempt the check and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Reached only after validation, so the phoneNumber field now holds the prefixed form.
            startPhoneCheck();
        }
    }

    /**
     * The loading state is shown before the task is created, and handlePhoneStatus turns it off.
     * Failures from execute are only logged under the ForgetPwActivity tag.
     */
    private void startPhoneCheck() {
        showLoading(true, false);
        checkTask = new ForgetPwCheckTask(this.phoneNumber);

        try {
            checkTask.execute((Void) null);
        } catch (IllegalStateException illegalEx) {
            Log.e("ForgetPwActivity", illegalEx.getMessage());
        } catch (RuntimeException runtimeEx) {
            Log.e("ForgetPwActivity", runtimeEx.getMessage());
        }
    }

    /**
     * Unlike the change-phone screen, this sets no change_phone extra, so VerifyActivity receives
     * only the prefixed number.
     */
    private void openVerifyActivity(String phoneNo) {
        Intent intent = new Intent();

        intent.setClass(ForgetPwActivity.this, VerifyActivity.class);
        intent.putExtra("PhoneNo", phoneNo);
        startActivity(intent);
    }

    public class ForgetPwCheckTask extends AsyncTask<Void, Void, Enums.PhoneStatus> {

        /**
         * A copy of the prefixed number taken when the task is created. It shadows the activity
         * field of the same name.
         */
        private final String phoneNumber;

        ForgetPwCheckTask(String phoneNo) {
            phoneNumber = phoneNo;
        }

        @Override
        protected Enums.PhoneStatus doInBackground(Void... params) {
            Enums.PhoneStatus status = checkPhoneStatus(params);
            return status;
        }

        @Override
        protected void onPostExecute(final Enums.PhoneStatus status) {
            handlePhoneStatus(status);
        }

        /**
         * Reverses the change-phone logic. An unregistered number (exist 0) returns NotRegister
         * without any code request. A registered number first gets a verification code request,
         * and only if that succeeds does setpw 1 map to RegisterWithPW and any other value to
         * RegisterWithoutPW. An IOException or a failed reply gives Unknown.
         */
        protected Enums.PhoneStatus checkPhoneStatus(Void... params) {
            ServerApiAuthenticate server = new ServerApiAuthenticate();
            RespCheckPhone respCheck;

            //Check if phone number has been registered or not
            try {
                respCheck = server.checkPhoneNo(this.phoneNumber);
            } catch (IOException e) {
                return Enums.PhoneStatus.Unknown;
            }

            if (respCheck != null && respCheck.isSucceed()) {
                if (respCheck.exist == 0) {
                    return Enums.PhoneStatus.NotRegister;
                } else {
                    ResponseBasic response;
                    //send vcode request to server
                    try {
                        response = server.requestVerifyCode(this.phoneNumber);
                    } catch (IOException e) {
                        return Enums.PhoneStatus.Unknown;
                    }
                    // Only the success flag counts here, with no errcode exception, so any
                    // rejected code request ends as Unknown.
                    if (response.isSucceed()) {
                        if (respCheck.setpw == 1) {
                            return Enums.PhoneStatus.RegisterWithPW;
                        } else {
                            return Enums.PhoneStatus.RegisterWithoutPW;
                        }
                    }
                }
            }

            return Enums.PhoneStatus.Unknown;
        }

        protected void handlePhoneStatus(final Enums.PhoneStatus status) {
            // Cleared before anything else so the next submit or a back press is allowed whatever
            // the result.
            checkTask = null;
            showLoading(false, false);

            switch (status) {
                case NotRegister:
                    // Uses the activity's phoneNumber field. It equals the task's copy, because
                    // startSignup returns before reassigning it while checkTask is set.
                    ForgetPwActivity.this.showUnregisteredPhone(ForgetPwActivity.this.phoneNumber);
                    break;
                case RegisterWithPW:
                case RegisterWithoutPW:
                    ForgetPwActivity.this.openVerifyActivity(ForgetPwActivity.this.phoneNumber);
                    break;
                case Unknown:
                    Toast.makeText(ForgetPwActivity.this, R.string.msg_server_exception, Toast.LENGTH_LONG).show();
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            // Only clears the running-check marker. The loading state is left as it is.
            checkTask = null;
        }
    }
}
