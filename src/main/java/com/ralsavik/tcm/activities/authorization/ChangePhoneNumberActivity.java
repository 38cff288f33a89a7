/*
 * Lets the user enter a new phone number, validates it, rewrites it into a prefixed form and asks
 * the server whether that number is already registered. A click goes through onVerifyClicked,
 * which checks connectivity after a short delay and then calls attemptPhoneCheck. That method
 * validates the input, builds the prefixed number and starts a ChangePhoneCheckTask. The task
 * queries the server off the UI thread and requests a verification code only for unregistered
 * numbers. Its result, handled on the UI thread, opens VerifyActivity in change-phone mode, shows
 * a registered-number dialog or shows an error toast. The checkTask field is non-null only while a
 * check runs, so checks never overlap.
 */
package com.ralsavik.tcm.activities.authorization;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.util.ConfirmListener;
import com.ralsavik.tcm.util.ErrorDialog;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.models.Enums;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.models.RespCheckPhone;
import com.ralsavik.tcmmodule.network.models.RespVcode;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.util.NetworkUtils;
import com.ralsavik.tcmmodule.util.StringUtils;

import java.io.IOException;

public class ChangePhoneNumberActivity extends AuthBaseActivity {

    // UI References
    private EditText phoneInput;
    private Spinner countrySpinner;
    /**
     * Spinner entries. attemptPhoneCheck uses the characters after the first one of the selected
     * entry's key as the country code.
     */
    private KeyValue[] countryCodes;
    private Button verifyButton;

    /**
     * The check that is running. It is set in attemptPhoneCheck and cleared in handlePhoneStatus
     * or onCancelled, and while it is non-null new attempts return at once.
     */
    private ChangePhoneNumberActivity.ChangePhoneCheckTask checkTask = null;
    private ErrorDialog messageDialog = null;

    /**
     * Holds the raw input first. After validation it holds the prefixed number that is sent to the
     * server.
     */
    private String phoneNumber = null;
    private String countryCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This enter animation pairs with the reverse animation in onBackPressed and finish, so
        // leaving the screen slides the other way.
        overridePendingTransition(R.anim.move_from_right2, R.anim.move_to_left2);
        setContentView(R.layout.activity_change_phone_number);

        this.countrySpinner = (Spinner) this.findViewById(R.id.country_code_spinner);
        this.countryCodes = UiUtils.getCountryCodes((Context) this);
        CountryCodeAdapter adapter = new CountryCodeAdapter(this, R.layout.spinner_country_code, this.countryCodes);
        countrySpinner.setAdapter(adapter);

        this.phoneInput = (EditText) this.findViewById(R.id.phoneno);
        this.verifyButton = (Button) this.findViewById(R.id.change_phone_verification_code);
        this.verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVerifyClicked();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
    }

    private void onVerifyClicked() {
        // Sets the inherited paused flag and clears the input styling before the delayed check.
        this.paused = true;
        resetEditTextStyle(phoneInput);
        // The Handler posts to the looper of the creating thread, which is the UI thread here, so
        // about 200 ms later the check runs on the UI thread. Without a network connection it
        // opens the network settings instead and starts no check.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (NetworkUtils.isNetworkAvailable(ChangePhoneNumberActivity.this)) {
                    attemptPhoneCheck();
                } else {
                    NetworkUtils.openNetworkSettings(ChangePhoneNumberActivity.this);
                }
            }
        }, 200);
    }

    private void attemptPhoneCheck() {

        // A check is already running, so this attempt is dropped without touching the form.
        if (checkTask != null){
            return;
        }

        // Reset errors.
        this.phoneInput.setError(null);

        // Store values at the time of the check attempt.
        this.phoneNumber = this.phoneInput.getText().toString();
        KeyValue selectCountryCode = (KeyValue) this.countrySpinner.getSelectedItem();
        // Drops the first character of the selected key. The remaining digits choose the branch
        // used to build the prefix below.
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

            // Builds the server form of the number. For example, "886" with input "0912345678"
            // becomes "0886" + "912345678" = "0886912345678". "86" gives "0086" followed by the
            // input unchanged, and any other code gets "0001".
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
            // The loading state is shown before the task starts, and handlePhoneStatus turns it
            // off again. The task keeps its own copy of the number as it is now.
            showLoading(true, false);
            // Start checking user identity.
            checkTask = new ChangePhoneCheckTask(this.phoneNumber);

            try {
                checkTask.execute((Void) null);
            } catch (IllegalStateException illegalEx) {
                Log.e("AuthBaseActivity", illegalEx.getMessage());
            } catch (RuntimeException runtimeEx) {
                Log.e("AuthBaseActivity", runtimeEx.getMessage());
            }
        }
    }

    /**
     * A success flag or an errcode of 413 both count as OK. A verify-code reply carrying that
     * errcode therefore still leads on to VerifyActivity.
     */
    private boolean isResponseOk(ResponseBasic response) {
        if (response.isSucceed()) {
            return true;
        } else if (response.errcode == 413) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens VerifyActivity with the prefixed number and change_phone set to true.
     * openVerifyActivityWithCode does the same and also adds the returned code as TEST_VCODE.
     */
    private void openVerifyActivity(String phoneNo) {
        Intent intent = new Intent();

        intent.setClass(ChangePhoneNumberActivity.this, VerifyActivity.class);
        intent.putExtra("PhoneNo", phoneNo);
        intent.putExtra("change_phone", true);
        startActivity(intent);
    }

    private void openVerifyActivityWithCode(String phoneNo, String code) {
        Intent intent = new Intent();

        intent.setClass(ChangePhoneNumberActivity.this, VerifyActivity.class);
        intent.putExtra("PhoneNo", phoneNo);
        intent.putExtra("change_phone", true);
        intent.putExtra("TEST_VCODE", code);
        startActivity(intent);
    }

    /**
     * Confirming only dismisses the dialog, so the user stays on this screen and can enter another
     * number.
     */
    private void showRegisteredDialog(String title, String message) {
        this.messageDialog = new ErrorDialog(this, title, message);
        this.messageDialog.setOnClickListener(
                new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        messageDialog.dismiss();
                    }
                });
        this.messageDialog.show();
    }

    public class ChangePhoneCheckTask extends AsyncTask<Void, Void, Enums.PhoneStatus> {

        /**
         * A copy of the prefixed number taken when the task is created. It shadows the activity
         * field of the same name.
         */
        private final String phoneNumber;
        /**
         * Set on the background thread when the verify-code reply is a RespVcode, and read later
         * on the UI thread in handlePhoneStatus. If it stays empty, no code was returned.
         */
        private String testCode = "";

        ChangePhoneCheckTask(String phoneNo) {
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
         * Maps the server replies to a status. Any IOException, failed check or rejected code
         * request gives Unknown.
         */
        protected Enums.PhoneStatus checkPhoneStatus(Void... params) {
            ServerApiAuthenticate server = new ServerApiAuthenticate();
            RespCheckPhone respCheck = null;

            //Check if phone number has been registered or not
            try {
                respCheck = server.checkPhoneNo(this.phoneNumber);
            } catch (IOException e) {
                return Enums.PhoneStatus.Unknown;
            }

            if (respCheck != null && respCheck.isSucceed()) {
                // Only an unregistered number (exist 0) gets a verification code request, and only
                // this path can return NotRegister.
                if (respCheck.exist == 0) {
                    ResponseBasic response;
                    //Send vcode request to server
                    try {
                        response = server.requestVerifyCode(this.phoneNumber);
                    } catch (IOException e) {
                        return Enums.PhoneStatus.Unknown;
                    }
                    if (isResponseOk(response)) {
                        if (response instanceof RespVcode) {
                            RespVcode respVcode = (RespVcode) response;
                            testCode = respVcode.code;
                        }
                        return Enums.PhoneStatus.NotRegister;
                    }
                } else {
                    // A setpw value other than 0 or 1 falls through to Unknown.
                    if (respCheck.setpw == 0) {
                        return Enums.PhoneStatus.RegisterWithoutPW;
                    } else if (respCheck.setpw == 1) {
                        return Enums.PhoneStatus.RegisterWithPW;
                    }
                }
            }

            return Enums.PhoneStatus.Unknown;
        }

        protected void handlePhoneStatus(final Enums.PhoneStatus status) {
            // Cleared first so that a new attempt is allowed whatever the outcome.
            checkTask = null;
            showLoading(false, false);

            // When the server returned a code, a long toast shows it before any navigation.
            if (!TextUtils.isEmpty(testCode)) {
                Toast.makeText(ChangePhoneNumberActivity.this, "測試用認證碼:" + testCode, Toast.LENGTH_LONG).show();
            }

            // Registered numbers, whether or not a password is set, get the same dialog, because a
            // number already in use can't become the new phone number.
            switch (status) {
                case NotRegister:
                    if (!TextUtils.isEmpty(testCode)) {
                        // Jump to authentication page.
                        openVerifyActivityWithCode(this.phoneNumber, testCode);
                    } else {
                        openVerifyActivity(this.phoneNumber);
                    }
                    break;
                case RegisterWithPW:
                case RegisterWithoutPW:
                    showRegisteredDialog(ChangePhoneNumberActivity.this.getString(R.string.text_notice),
                            ChangePhoneNumberActivity.this.getString(R.string.msg_change_phone_registered));
                    break;
                case Unknown:
                    Toast.makeText(ChangePhoneNumberActivity.this, R.string.msg_server_exception, Toast.LENGTH_LONG).show();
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
