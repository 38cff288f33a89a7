/*
 * Drives the phone-code step of sign-up, change-password and change-phone. It reads the phone
 * number and flow flags from the starting intent and shows a 60-second countdown before a new code
 * may be requested. It checks that the entered code has four digits, then sends it in a background
 * task. In the plain sign-up flow, success stores the account and token and leads on to
 * PasswordActivity. In the two change flows, the code is only verified, and the activity then goes
 * to PasswordActivity or runs ChangePhoneTask. Each task field doubles as an in-flight guard and
 * is cleared when its task finishes or is cancelled.
 */
package com.ralsavik.tcm.activities.authorization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.util.ConfirmListener;
import com.ralsavik.tcm.util.ErrorDialog;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.RespCheckPhone;
import com.ralsavik.tcmmodule.network.models.RespRequestProfile;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.network.models.RespVcode;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.util.Logger;
import com.ralsavik.tcmmodule.util.NetworkUtils;
import com.ralsavik.tcmmodule.util.StringUtils;

import java.io.IOException;

/**
 * A verification screen where the user enters the code sent to the phone number
 * passed as an extra parameter.
 */
public class VerifyActivity extends AuthenticatorBaseActivity {

    /**
     * Running tasks; null while idle.
     */
    private CheckPhoneTask checkTask = null;
    /**
     * Non-null while a verification request is running; verifyCode returns early in that state, so
     * a second submit cannot start a parallel request.
     */
    private VerifyCodeTask verifyTask = null;

    /**
     * Static, so every instance shares it and each onCreate overwrites it. onTokenReceived and
     * onAccountInitialized read the class field rather than a task's own copy.
     */
    private static String phoneNo = null;
    /**
     * When the intent carries a code, setupViews fills it in and locks the field.
     */
    private static String testVcode = null;
    private boolean newRegister;
    /**
     * changePassword and changePhone switch to the verify-only server call, the green action-bar
     * styling and the white resend colour. When both are false, the code is used to register and
     * obtain a token.
     */
    private boolean changePassword;

    private boolean changePhone;
    // ui
    private TextView phoneNoView;
    private EditText verifyCodeEdit;
    private TextView changePhoneView;
    private Button submitButton;

    private TextView actionBarTitle;
    private FrameLayout actionBar;

    private Handler handler;
    private TextView resendView;
    /**
     * Scrolls the form to the bottom when a field gains focus; the focus-lost hook is empty here.
     */
    protected View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                scrollToField(v);
            } else {
                onFieldFocusLost(v);
            }
        }
    };
    private ChangePhoneTask changePhoneTask = null;
    private ImageView backButton;
    private ErrorDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.trackTcm("VERIFY");
        Intent intent = getIntent();
        // Required: setupViews calls replaceFirst on this value, so a missing "PhoneNo" extra
        // makes it throw.
        phoneNo = intent.getStringExtra("PhoneNo");
        testVcode = intent.getStringExtra("TEST_VCODE");
        newRegister = intent.getBooleanExtra("NewRegister", false);
        changePassword = intent.getBooleanExtra("change_password", false);
        changePhone = intent.getBooleanExtra("change_phone", false);

        setupViews();
    }

    @Override protected void onStart() {
        super.onStart();
        // Delayed by 150 ms so the scroll runs after layout; the code field and submit button at
        // the bottom then come into view.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 150);
    }

    protected void onStop() {
        super.onStop();
        // Drops any countdown tick that is still queued on handler while the screen is not
        // visible.
        handler.removeCallbacks(countdownTask);
    }

    /** Clears the error styling of the verify code field. **/
    private void resetCodeStyle() {
        verifyCodeEdit.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.edittext_background_color));
        verifyCodeEdit.setCompoundDrawables(null, null, null, null);
    }

    private void onSubmitClicked() {
        // The network check and verification run 200 ms later on the main thread. With no
        // connection, the network error is shown and verifyCode is never called.
        paused = true;
        resetCodeStyle();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isNetworkAvailable(VerifyActivity.this)) {
                    verifyCode();
                } else {
                    NetworkUtils.showNetworkError(VerifyActivity.this);
                }
            }
        }, 200);
    }

    private void setupViews() {
        overridePendingTransition(R.anim.move_from_right2, R.anim.move_to_left2);
        setContentView(R.layout.activity_verify);
        scrollView = (ScrollView) findViewById(R.id.root_layout);
        busyView = findViewById(R.id.task_progress);
        formView = findViewById(R.id.verfiy_code_form);

        backButton = (ImageView) findViewById(R.id.verify_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                paused = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
                    }
                }, 200);
            }
        });

        handler = new Handler();
        // The resend link starts locked; the first countdown tick runs one second after setup.
        countdown = 60;
        handler.postDelayed(countdownTask, 1000);

        resendView = (TextView) findViewById(R.id.verify_resend);
        resendView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                paused = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (NetworkUtils.isNetworkAvailable(VerifyActivity.this)) {
                            requestVerifyCode();
                            Toast.makeText(VerifyActivity.this, R.string.msg_request_vcode, Toast.LENGTH_SHORT).show();
                        } else {
                            NetworkUtils.showNetworkError(VerifyActivity.this);
                        }
                    }
                }, 200);
            }
        });

        phoneNoView = (TextView) findViewById(R.id.textView_phoneno);
        // Strips leading zeros but keeps at least one digit, because (?!$) forbids the match from
        // reaching the end. "00886912" shows as "+886912", and "000" shows as "+0".
        phoneNoView.setText("+" + phoneNo.replaceFirst("^0+(?!$)", ""));

        verifyCodeEdit = (EditText) findViewById(R.id.edittext_verifycode);
        verifyCodeEdit.setOnTouchListener(focusScrollListener);
        verifyCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME actions arrive with a null keyEvent, so the Enter key is only checked when
                // an event exists, and only on key-down to avoid a double submit.
                if (id == EditorInfo.IME_ACTION_DONE ||
                        keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                        keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    onSubmitClicked();
                    return true;
                }

                return false;
            }
        });
        verifyCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // An empty field uses the italic face so its hint looks different from typed digits.
            @Override public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    verifyCodeEdit.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                } else {
                    verifyCodeEdit.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));
                }
            }
        });
        // A test code passed by the caller is filled in and locked; the user still has to press
        // submit.
        if (testVcode != null) {
            verifyCodeEdit.setText(testVcode);
            verifyCodeEdit.setEnabled(false);
        }

        submitButton = (Button) findViewById(R.id.btn_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked();
            }
        });

        changePhoneView = (TextView) findViewById(R.id.textView_changephone);
        changePhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paused = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
                    }
                }, 200);
            }
        });

        // The change-password and change-phone flows use a dark back icon, a green bar and white
        // text. They also hide the change-number link, since the number is fixed in these flows.
        if (changePassword || changePhone ) {
            backButton.setImageDrawable(getResources().getDrawable(R.drawable.bg_back_button_dark));
            resendView.setTextColor(getResources().getColor(R.color.white));
            actionBar = (FrameLayout) findViewById(R.id.verify_action_bar);
            actionBar.setBackgroundColor(getResources().getColor(R.color.bright_green));
            actionBarTitle = (TextView) findViewById(R.id.verify_action_bar_title);
            actionBarTitle.setTextColor(getResources().getColor(R.color.white));
            changePhoneView.setVisibility(View.GONE);
        }
    }

    /**
     * Seconds left before resend is allowed; CountdownRunnable decrements it, and it is set back
     * to 60 whenever a code is requested.
     */
    private int countdown = 0;
    private CountdownRunnable countdownTask = new CountdownRunnable();

    protected void scrollToField(View v) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                Logger.logDebug("editOnFocus:");
                scrollView.scrollTo(0, scrollView.getBottom());
            }
        });
    }

    protected void onFieldFocusLost(View v) {

    }

    /**
     * Each tick decrements the count, shows it and schedules itself one second later until the
     * count reaches zero. Starting from 60, the tick at 60 s shows 0, and the tick at 61 s finds
     * zero, unlocks the link and stops rescheduling.
     */
    private class CountdownRunnable implements Runnable {
        @Override
        public void run() {
            if (countdown == 0) {
                resendView.setEnabled(true);
                if (changePassword || changePhone) {
                    resendView.setTextColor(getResources().getColor(R.color.white));
                } else {
                    resendView.setTextColor(getResources().getColor(R.color.md_grey_800));
                }
                resendView.setText(R.string.text_resend);
            } else {
                countdown--;
                resendView.setEnabled(false);
                resendView.setTextColor(getResources().getColor(R.color.light_grey_text_color));
                resendView.setText(getString(R.string.text_resend_countdown,countdown));
                resendView.postDelayed(countdownTask, 1000);
            }
        }
    }

    /**
     * Only a pending CheckPhoneTask blocks leaving; in that case a toast is shown and nothing else
     * happens. A running verifyTask does not stop the back press.
     */
    @Override
    public void onBackPressed() {
        paused = true;
        if (checkTask == null) {
            super.onBackPressed();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                    overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
                }
            }, 200);
        } else {
            Toast.makeText(this, "Communicating with server, please wait.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Attempts to verify the entered code.
     * If the code is missing or malformed, the error is presented and
     * no request is made.
     */
    private void verifyCode() {
        // Returns silently while an earlier verification is still in flight.
        if (verifyTask != null) {
            return;
        }

        // Reset errors.
        verifyCodeEdit.setError(null);
        // Store values at the time of the verify attempt.
        String vcode = verifyCodeEdit.getText().toString();

        boolean cancel = false;
        View focusView = null;
        // Check for a valid verification code.
        if (TextUtils.isEmpty(vcode)) {
            showEditTextError(verifyCodeEdit, R.string.error_field_required);
            focusView = verifyCodeEdit;
            cancel = true;
        } else if (!StringUtils.isFourDigitCode(vcode)) {
            showEditTextError(verifyCodeEdit, R.string.error_format);
            focusView = verifyCodeEdit;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt verification and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the verification.
            showLoading(true, false);
            // The task is stored before execute, and that stored reference is what the guard above
            // checks.
            verifyTask = new VerifyCodeTask(phoneNo, vcode);
            try {
                verifyTask.execute((Void) null);
            } catch (IllegalStateException e) {
                Log.e("VerifyActivity", e.getMessage());
            } catch (RuntimeException e) {
                Log.e("VerifyActivity", e.getMessage());
            }
        }
    }

    /**
     * Runs on the task's background thread. If a current account exists, it is synced first, and
     * the code is then sent to verifyAndRegister in the password argument. An IOException returns
     * null, which onVerifyResult reports as a server exception.
     */
    private RespRequestToken registerAndVerify(String phoneNo, String password) {
        Account account = AccountHelper.getCurrentAccount(getApplication());
        if (account != null) {
            DataSyncTask dataSyncTask = new DataSyncTask(this, account);
            dataSyncTask.sync((short) 32767);
        }

        ServerApiAuthenticate api = new ServerApiAuthenticate();
        try {
        	return api.verifyAndRegister(phoneNo, password);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Used by the change flows. It expects a current account, and the account's name is sent as
     * the cloud id together with the phone number and code.
     */
    private RespRequestToken verifyCodeOnly(String phoneNo, String vcode) {
        Logger.logDebug("doOnlyVerify");
        ServerApiAuthenticate api = new ServerApiAuthenticate();
        try {
            Context context = this.getApplicationContext();
            Account account = AccountHelper.getCurrentAccount(context);
            String cloud_id = account.name;
            return api.onlyVerifyCode(cloud_id, phoneNo, vcode);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Stores the returned user id and token first. A new registration then resets the startup
     * state, logs in and opens PasswordActivity. Otherwise InitAccountTask loads the account, and
     * its result comes back through onAccountInitialized.
     */
    private void onTokenReceived(String phoneNo, RespRequestToken response) {
        String userId = response.user_id;
        saveAccount(userId, response.access_token);

        if (newRegister) {
            SharePreference.setToStartUpState(VerifyActivity.this);
            AccountHelper.login(getApplication(), userId, phoneNo);
            startSignup(VerifyActivity.phoneNo);
            finish();
        } else {
            initTask = new InitAccountTask(userId, phoneNo);
            initTask.execute();
        }
    }

    /**
     * Change-password continues to PasswordActivity with the change flag. Change-phone sends the
     * number to the server in ChangePhoneTask. The loading view stays up in both cases.
     */
    private void onVerifySucceeded() {
        if (changePassword) {
            startSignup(phoneNo);
            finish();
        } else if (changePhone) {
            changePhoneTask = new ChangePhoneTask(phoneNo);
            changePhoneTask.execute();
        }
    }

    /**
     * Error code 403 shows a dialog, and 402 marks the field with the format error; both put focus
     * back on the field. Any other code shows the server's respmsg.
     */
    private void handleVerifyError(ResponseBasic resp) {
        if (resp.errcode == 403) {
            showProgressDialog(getString(R.string.error_wrong_code_title),
                    getString(R.string.error_wrong_code_description));
            verifyCodeEdit.requestFocus();
        } else if (resp.errcode == 402) {
            showEditTextError(verifyCodeEdit, R.string.error_format);
            verifyCodeEdit.requestFocus();
        } else {
            Toast.makeText(this, resp.respmsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The account is named by the user id. It is added, and the token stored, only when a token
     * exists. The result intent is built either way, so the caller gets RESULT_OK even with a null
     * token. setAccountAuthenticatorResult returns the same extras to whoever started addAccount.
     */
    private void saveAccount(String userId, String token) {
        AccountManager am = AccountManager.get(this);
        Account account = new Account(userId, "com.ralsavik.tcm.authaccount");
        if (token != null) {
            am.addAccountExplicitly(account, null, null);
            am.setAuthToken(account, "com.ralsavik.tcm.authtoken", token);
        } else {
            Toast.makeText(this, "Register succeed but failed getting token", Toast.LENGTH_LONG)
                    .show();
        }
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, userId);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.ralsavik.tcm.authaccount");
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, token);
        setAccountAuthenticatorResult(intent.getExtras());
        this.setResult(RESULT_OK, intent);
    }

    /**
     * Sets the change_password extra only in that flow; PasswordActivity receives the number as
     * "PhoneNo".
     */
    private void startSignup(String authAccount) {
        Intent intent = new Intent();
        intent.setClass(this, PasswordActivity.class);
        intent.putExtra("PhoneNo", authAccount);
        if (changePassword) {
            intent.putExtra("change_password", true);
        }
        startActivity(intent);
    }

    /**
     * Same guard pattern as verifyCode: checkTask is cleared in onVcodeRequested or onCancelled,
     * and that reopens resend.
     */
    private void requestVerifyCode() {
        if (checkTask != null) {
            return;
        }

        checkTask = new CheckPhoneTask(phoneNo);
        try {
            checkTask.execute((Void) null);
        } catch (IllegalStateException e) {
            Log.e("VerifyActivity", e.getMessage());
        } catch (RuntimeException e) {
            Log.e("VerifyActivity", e.getMessage());
        }
    }

    @Override
    protected boolean isValidResponse(ResponseBasic response) {
        int errcode = response.errcode;
        return errcode == 200 || errcode == 501;
    }

    @Override
    protected void onAccountInitialized(ResponseBasic resp) {
        if (resp.isSucceed()) {
            if (resp instanceof RespRequestProfile) {
                RespRequestProfile profileResp = (RespRequestProfile) resp;
                Gson gson = new Gson();
                String json = gson.toJson(profileResp.profile);
                AccountHelper.saveProfile(getApplication(), json);
            }
        } else {
            if (resp.errcode != 412) {
                Toast.makeText(this, resp.respmsg, Toast.LENGTH_LONG).show();
            }
        }
        startSignup(VerifyActivity.phoneNo);
    }

    /**
     * Confirming closes the dialog, finishes this screen and hands the new number to
     * routeByAccountState.
     */
    private void showPhoneChangedDialog(final String phoneNo) {
        dialog = new ErrorDialog(this, getString(R.string.complete_change_phone_number_title),
                getString(R.string.complete_change_phone_number_content));
        dialog.setOnClickListener(new ConfirmListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                finish();
                routeByAccountState(phoneNo);
            }
        });
        dialog.setButtonText(getString(R.string.action_done));
        dialog.show();
    }
    /**
     * Checks the phone number and requests a new verification code for it.
     */
    public class CheckPhoneTask extends AsyncTask<Void, Void, ResponseBasic> {

        /**
         * The number captured when the resend was requested.
         */
        private final String phoneNo;
        private ServerApiAuthenticate api = new ServerApiAuthenticate();

        CheckPhoneTask(String phoneNo) {
            this.phoneNo = phoneNo;
        }

        /**
         * Two calls in sequence: the number must pass checkPhoneNo before a code is requested. An
         * IOException or a failed check returns null, which onVcodeRequested shows as a server
         * exception.
         */
        @Override
        protected ResponseBasic doInBackground(Void... params) {
            RespCheckPhone resp = null;
            try {
                resp = api.checkPhoneNo(phoneNo);
            } catch (IOException e) {
                return null;
            }
            if (resp.isSucceed()) {
                try {
                    return api.requestVerifyCode(phoneNo);
                } catch (IOException e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final ResponseBasic resp) {
            onVcodeRequested(resp);
        }

        /**
         * Runs on the main thread. It clears the guard and hides loading before examining the
         * result, so every outcome allows a new request.
         */
        protected void onVcodeRequested(ResponseBasic resp) {
            checkTask = null;// allow new request
            showLoading(false, false);

            if (resp != null) {
                if (resp.isSucceed()) {
                    // A RespVcode that carries a code fills it in and presses submit after 2 s,
                    // which adds onSubmitClicked's own 200 ms delay. A RespVcode with a null code
                    // changes nothing, not even the countdown.
                    if (resp instanceof RespVcode) {
                        RespVcode vcodeResp = (RespVcode) resp;
                        if (vcodeResp.code != null) {
                            Toast.makeText(VerifyActivity.this,
                                    "\u5df2\u81ea\u52d5\u8f38\u5165\u6e2c\u8a66\u7528\u8a8d\u8b49\u78bc:" + vcodeResp.code,
                                    Toast.LENGTH_LONG).show();
                            verifyCodeEdit.setText(vcodeResp.code);
                            verifyCodeEdit.setEnabled(false);
                            new Handler().postDelayed(new Runnable() {
                                @Override public void run() {
                                    submitButton.callOnClick();
                                }
                            }, 2000);
                        }
                    } else {
                        // A normal success restarts the 60-second lock on resend.
                        countdown = 60;
                        handler.postDelayed(countdownTask, 1000);
                        Toast.makeText(VerifyActivity.this, R.string.msg_request_vcode_succeed,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Error code 413 gets a fixed message, and any other error shows respmsg
                    // briefly.
                    if (resp.errcode == 413) {
                        Toast.makeText(VerifyActivity.this, R.string.msg_request_vcode_failed, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(VerifyActivity.this, resp.respmsg, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(VerifyActivity.this, R.string.msg_server_exception, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            checkTask = null;
        }
    }

    /**
     * Represents an asynchronous verification/registration task used to
     * authenticate the user.
     */
    public class VerifyCodeTask extends AsyncTask<Void, Void, RespRequestToken> {

        private final String phoneNo;
        private ServerApiAuthenticate api = new ServerApiAuthenticate();
        private final String vcode;

        VerifyCodeTask(String phoneNo, String vcode) {
            this.phoneNo = phoneNo;
            this.vcode = vcode;
        }

        /**
         * The flags choose the endpoint: sign-up registers and returns a token, while the change
         * flows only verify.
         */
        @Override
        protected RespRequestToken doInBackground(Void... params) {
            if (!changePassword && !changePhone) {
                return registerAndVerify(phoneNo, vcode);
            } else {
                return verifyCodeOnly(phoneNo, vcode);
            }
        }

        @Override
        protected void onPostExecute(final RespRequestToken response) {
            onVerifyResult(response);
        }

        /**
         * Clears verifyTask first so the user can retry after an error. On success the loading
         * view stays up because another screen or task follows, and a null result hides it and
         * reports a server exception.
         */
        protected void onVerifyResult(RespRequestToken resp) {
            verifyTask = null;
            if (resp != null) {
                if (resp.isSucceed()) {
                    if (!changePassword && !changePhone) {
                        onTokenReceived(phoneNo, resp);
                    } else {
                        onVerifySucceeded();
                    }
                } else {
                    handleVerifyError(resp);
                    // on fail, show the status changed back
                    showLoading(false, false);
                }
            } else {// no response
                showLoading(false, false);
                Toast.makeText(VerifyActivity.this, R.string.msg_server_exception, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            verifyTask = null;
        }
    }

    private class ChangePhoneTask extends AsyncTask<Void, Void, ResponseBasic> {

        private final String phoneNo;
        private ServerApiAuthenticate api = new ServerApiAuthenticate();

        ChangePhoneTask(String phoneNo) {
            this.phoneNo = phoneNo;
        }

        /**
         * Reads the cached token with peekAuthToken, which makes no network call and may give
         * null. It sends the stored account content with the new number, and an IOException gives
         * null.
         */
        @Override
        protected ResponseBasic doInBackground(Void... params) {

            try {
                Context context = VerifyActivity.this.getApplicationContext();
                Account account = AccountHelper.getCurrentAccount(context);
                AccountManager am = AccountManager.get(context);
                final String token = am.peekAuthToken(account, "com.ralsavik.tcm.authtoken");
                api.setToken(token);

                AccountContent accountContent = AccountHelper.getAccountContent(VerifyActivity.this.getApplicationContext());
                return api.changePhoneNo(accountContent, phoneNo);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final ResponseBasic resp) {
            onChangePhoneResult(resp);
        }

        /**
         * On success the account's KEY_ACCOUNT_NAME user data and AccountHelper's stored phone are
         * both set to the new number before the dialog appears. A server rejection only hides
         * loading, with no message.
         */
        protected void onChangePhoneResult(ResponseBasic resp) {
            changePhoneTask = null;
            if (resp != null) {
                if (resp.isSucceed()) {
                    Context context = getApplicationContext();
                    Account account = AccountHelper.getCurrentAccount(context);
                    AccountManager am = AccountManager.get(context);
                    am.setUserData(account, AccountManager.KEY_ACCOUNT_NAME, phoneNo);
                    AccountHelper.setPhoneNo(context, phoneNo);
                    showPhoneChangedDialog(phoneNo);
                } else {
                    showLoading(false, false);
                }
            } else {// no response
                showLoading(false, false);
                Toast.makeText(VerifyActivity.this, R.string.msg_server_exception, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            changePhoneTask = null;
        }
    }
}
