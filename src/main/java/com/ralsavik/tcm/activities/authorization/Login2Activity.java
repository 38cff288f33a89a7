/*
 * Runs a phone-and-password sign-in screen: it normalizes the typed number with a country prefix,
 * logs in on a background task, stores the returned token in the platform AccountManager, then
 * starts account initialization. The submit button and both IME actions wait 200 ms, check
 * connectivity and call attemptLogin, which validates the form and builds the prefixed number
 * before it starts LoginTask. Server error codes lead to an unregistered-phone screen, a dialog, a
 * toast, or a confirmation that runs CheckPhoneTask to check the number and request a verification
 * code. The static phoneNo is shared by all these steps, so the prefixed form set in attemptLogin
 * is what the later handlers send and show.
 */
package com.ralsavik.tcm.activities.authorization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;
import com.ralsavik.analytics.AnalyticsTracker;
import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.profile.BasicProfileActivity;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.util.Hasher;
import com.ralsavik.tcmmodule.util.NetworkUtils;
import com.ralsavik.tcmmodule.util.StringUtils;
import com.ralsavik.tcmmodule.models.Enums;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.network.GetPointLevelTask;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.models.RespCheckPhone;
import com.ralsavik.tcmmodule.network.models.RespRequestProfile;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;

import java.io.IOException;

/**
 * scrollView, progressView, loginForm, countries, touchListener, actionTriggered and initTask are
 * not declared here and come from AuthenticatorBaseActivity.
 */
public class Login2Activity extends AuthenticatorBaseActivity {

    private EditText phoneField;
    private EditText passwordField;
    private Button submitButton;
    private TextView noPasswordView;
    private LottieAnimationView animationView;
    private FrameLayout animationLayout;
    private TextView description;

    private Spinner countrySpinner;

    /**
     * Static, so one value is shared by every instance; onCreate overwrites it from the intent,
     * attemptLogin replaces it with the prefixed number, and the login, error and verification
     * handlers read it.
     */
    private static String phoneNo;
    /**
     * Static scratch value for the dialing prefix; attemptLogin and the no-password handler each
     * overwrite it before they use it.
     */
    private static String countryCode;

    /**
     * Non-null while a check runs; checkPhoneThenConfirm returns early in that case, and the task
     * clears it when it finishes or is cancelled.
     */
    private CheckPhoneTask checkPhoneTask = null;
    /**
     * Non-null while a login request runs; it blocks re-entry in attemptLogin and makes back press
     * show a wait toast instead of leaving.
     */
    private LoginTask loginTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.trackTcm("LOGIN");

        // This is null when the launching intent has no "PhoneNo" extra; initViews prefills the
        // form only when it is set.
        phoneNo = getIntent().getStringExtra("PhoneNo");

        initViews();
    }

    private void clearFieldFocus() {
        clearFocus(phoneField);
        clearFocus(passwordField);
    }

    /**
     * Waits 200 ms on the main thread, then logs in if a network is available and otherwise opens
     * the system network settings.
     */
    private void checkNetworkThenLogin() {
        long animDelay = 200;
        final Context context = this;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    attemptLogin();
                } else {
                    NetworkUtils.openNetworkSettings(context);
                }
            }
        }, animDelay);
    }

    /**
     * Inflates the layout and looks up every view; the handlers in this class rely on these
     * fields, so this must run first.
     */
    private void initViews() {
        setContentView(R.layout.activity_login2);

        setupActionBar(R.string.title_login, R.drawable.bg_close_button_light, true);

        description = (TextView) findViewById(R.id.login2_description);

        scrollView = (ScrollView) findViewById(R.id.root_layout);
        progressView = findViewById(R.id.task_progress);
        loginForm = findViewById(R.id.login_form);
        phoneField = (EditText) findViewById(R.id.phoneno);
        animationLayout = (FrameLayout) findViewById(R.id.login2_animation_layout);
        animationView = (LottieAnimationView) findViewById(R.id.login2_animation);

        // spinner
        countrySpinner= (Spinner)findViewById(R.id.country_code_spinner);
        // The spinner items are KeyValue entries from the inherited countries list; later code
        // takes the selected key and drops its first character to get the bare dialing code.
        CountryCodeAdapter countryAdapter = new CountryCodeAdapter(this, R.layout.spinner_country_code, countries);
        countrySpinner.setAdapter(countryAdapter);

        phoneField.setOnTouchListener(touchListener);
        // IME "next" or a hardware Enter key-down on the phone field submits the whole form
        // instead of moving focus; returning true consumes the event.
        phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_NEXT
                        || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                    actionTriggered = true;
                    clearFieldFocus();
                    checkNetworkThenLogin();
                    return true;

                }
                return false;
            }
        });
        if (phoneNo != null) {

            // The prefill assumes a four-character prefix followed by the local number, and a
            // value shorter than four characters makes substring throw. Example: "0886912345678"
            // fills the field with "912345678" and selects spinner index 1.
            phoneField.setText(phoneNo.substring(4));

            // The spinner positions are fixed here: 0 for the 0086 prefix, 1 for 0886 and 2 for
            // anything else, so they must match the order of the countries list.
            if (phoneNo.substring(0, 4).equals("0086")) {

                countrySpinner.setSelection(0);

            } else if (phoneNo.substring(0,4).equals("0886")) {

                countrySpinner.setSelection(1);

            } else {

                countrySpinner.setSelection(2);

            }
        }

        // Shows the phone field in italic while it is empty and in normal style once it has text;
        // the password field below does the same.
        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() > 0) {

                    phoneField.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

                } else {

                    phoneField.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));
                }
            }
        });

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setOnTouchListener(touchListener);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE
                        || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                    actionTriggered = true;
                    clearFieldFocus();
                    checkNetworkThenLogin();
                    return true;
                }
                return false;
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() > 0) {

                    passwordField.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

                } else {

                    passwordField.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));
                }
            }
        });

        submitButton = (Button) findViewById(R.id.btn_submit);
        // Like the IME actions, the button sets actionTriggered, clears focus from both fields and
        // defers the login by 200 ms.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionTriggered = true;
                clearFieldFocus();
                checkNetworkThenLogin();
            }
        });

        noPasswordView = (TextView) findViewById(R.id.textView_nopassword);
        // Opens the forgotten-password screen for the number typed so far, after the same 200 ms
        // delay used elsewhere.
        noPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionTriggered = true;
                clearFieldFocus();

                long animDelay = 200;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The spinner key minus its first character gives the bare code, which the
                        // branches below widen to the four-character prefix.
                        countryCode = ((KeyValue)countrySpinner.getSelectedItem()).key.substring(1);

                        if (countryCode.equals("886")) {

                            countryCode = "0886";

                        } else if (countryCode.equals("86")) {

                            countryCode = "0086";

                        } else {

                            countryCode = "0001";
                        }

                        // Uses the raw field text, so a leading 0 is kept after the 0886 prefix,
                        // unlike in attemptLogin. Example: code 886 and field "0912345678" pass
                        // "08860912345678".
                        openForgetPasswordActivity(countryCode + phoneField.getText().toString());

                    }
                }, animDelay);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                actionTriggered = true;
                long animDelay = 200;
                // Home finishes the activity after a 200 ms delay and then plays the slide-out
                // transition.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        UiUtils.slideOutTransition(Login2Activity.this);
                    }
                }, animDelay);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {

        actionTriggered = true;
        // Back leaves only when no login request is running; the slide-out transition is posted
        // 200 ms after super.onBackPressed.
        if (loginTask == null) {
            super.onBackPressed();
            long animDelay = 200;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UiUtils.slideOutTransition(Login2Activity.this);
                }
            }, animDelay);
        } else {
            Toast.makeText(this, "Communicating with server, please wait.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Validates the form, builds the full phone number and starts LoginTask; it does nothing while
     * a login is already running.
     */
    private void attemptLogin() {
        if (loginTask != null) {
            return;
        }
        // Reset errors.
        phoneField.setError(null);
        passwordField.setError(null);
        // Store values at the time of the login attempt.
        phoneNo = phoneField.getText().toString();
        String password = passwordField.getText().toString();
        // Validation below uses the bare code, for example "886", before it is widened to the
        // four-character prefix.
        countryCode = ((KeyValue)countrySpinner.getSelectedItem()).key.substring(1);

        boolean isCancel = false;
        View focusView = null;
        // Check for a valid (user name or password)
        if (TextUtils.isEmpty(phoneNo)) {
            // Only the first failing check is reported, in this order: phone empty, phone format,
            // password empty, password length; focus then moves to that field.
            setFieldError(phoneField, R.string.error_field_required);
            focusView = phoneField;
            isCancel = true;
        } else if (!StringUtils.isValidPhone(countryCode, phoneNo)) {
            setFieldError(phoneField, R.string.error_format);
            focusView = phoneField;
            isCancel = true;
        } else if (TextUtils.isEmpty(password)) {
            setFieldError(passwordField, R.string.error_field_required);
            focusView = passwordField;
            isCancel = true;
        } else if (!StringUtils.isLongerThanThree(password)) {
            setFieldError(passwordField, R.string.error_format);
            focusView = passwordField;
            isCancel = true;
        } else {
            // A number typed with a leading dot is not prefixed: the dot is dropped and the rest
            // is sent as typed.
            if (phoneNo.startsWith(".")) {
                phoneNo = phoneNo.substring(1);
            } else {
                // For 886, one leading 0 of the typed number is dropped before prefixing, so
                // "0912345678" becomes "0886912345678". For 86, "13800000000" becomes
                // "008613800000000". Any other code gets "0001".
                if (countryCode.equals("886")) {

                    countryCode = "0886";
                    // Reads the first character from the field, which is non-empty here because
                    // the emptiness check passed.
                    String areaCode = phoneField.getText().toString().substring(0,1);

                    if (areaCode.equals("0")) {
                        phoneNo = phoneNo.substring(1);
                    }

                } else if (countryCode.equals("86")) {

                    countryCode = "0086";

                } else {

                    countryCode = "0001";
                }
                phoneNo = countryCode + phoneNo;
            }
        }
        if (isCancel) {
            focusView.requestFocus();
        } else {
            // On failure LoginTask's onPostExecute hides the loading view; on success it stays up
            // while the account is initialized.
            showLoading();
            loginTask = new LoginTask(phoneNo, password);
            try {
                loginTask.execute((Void) null);
            } catch (IllegalStateException ise) {
                Log.e("Login2Activity", ise.getMessage());
            } catch (RuntimeException re) {
                Log.e("Login2Activity", re.getMessage());
            }
        }
    }

    /**
     * Replaces the description with the looping loading animation and hides the soft keyboard; it
     * passes true as the first setInputsEnabled argument, where hideLoading passes false.
     */
    private void showLoading() {
        setInputsEnabled(true, true);
        animationLayout.setVisibility(View.VISIBLE);
        animationView.setAnimation("loading-data-ball.json");
        animationView.loop(true);
        animationView.playAnimation();
        description.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
    }

    /**
     * Reverses showLoading and asks for the soft keyboard again on the password field.
     */
    private void hideLoading() {
        setInputsEnabled(false, true);
        animationLayout.setVisibility(View.GONE);
        animationView.cancelAnimation();
        description.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Clears any current error before it sets the new one, then focuses the field so the error
     * belongs to the active field.
     */
    private void showFieldError(EditText field, String reason) {
        field.setError(null);
        field.setError(reason);
        field.requestFocus();
    }

    /**
     * Identifies the current user for analytics, stores the account and token, then starts
     * InitAccountTask with the server user_id and the prefixed phone number; it returns true on
     * every call.
     */
    private boolean onLoginSucceeded(String username, RespRequestToken respToken) {
        AnalyticsTracker.identify(SharePreference.getCurrentUser(getApplication()));

        String authAccount = respToken.user_id;
        String authToken = respToken.access_token;

        // The authenticator result is set before initialization starts, so it is already in place
        // even if initialization fails later.
        saveAccountAndReturn(authAccount, authToken);
        initTask = new InitAccountTask(authAccount, username);
        initTask.execute(new Void[0]);
        return true;
    }

    /**
     * Maps the login error code to a reaction: 401 shows the unregistered-phone screen, 406 flags
     * the password and offers a verification code, 408 shows the failed-login dialog, and any
     * other code toasts the server message.
     */
    private void handleLoginError(ResponseBasic response) {
        if (response.errcode == 401) {
            showUnregisteredPhone(phoneNo);
        } else if (response.errcode == 406) {
            showFieldError(passwordField, getString(R.string.login2_password_unset));
            checkPhoneThenConfirm(getString(R.string.login2_get_vcode_to_login));
        } else if (response.errcode == 408) {
            showProgressDialog(getResources().getString(R.string.error_login_failed_title), getResources().getString(R.string.error_login_failed_description));
        } else {
            Toast.makeText(this, response.respmsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The account is added only when a token came back, but the OK result with the account name
     * and type is set either way, with a null token in it when none was returned.
     */
    private void saveAccountAndReturn(String authAccount, String authToken) {
        AccountManager am = AccountManager.get(this);
        // The account is named by the server user_id, and the result intent reports the same
        // account name.
        final Account account = new Account(authAccount, "com.ralsavik.tcm.authaccount");

        if (authToken != null) {
            am.addAccountExplicitly(account, null, null);
            am.setAuthToken(account, "com.ralsavik.tcm.authtoken", authToken);
        } else {
            Toast.makeText(this, "Register succeed but failed getting token", Toast.LENGTH_LONG).show();
        }

        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, authAccount);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.ralsavik.tcm.authaccount");
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
    }


    /**
     * Runs the login request off the main thread; the username is the already-prefixed phone
     * number, and the password goes through Hasher.hash before it is sent.
     */
    public class LoginTask extends AsyncTask<Void, Void, RespRequestToken> {

        private ServerApiAuthenticate authenticator;
        AccountManager accountManager = AccountManager.get(Login2Activity.this);
        private final String username;
        private final String password;

        LoginTask(String username, String password) {
            this.authenticator = new ServerApiAuthenticate();
            this.username = username;
            this.password = password;
        }

        @Override
        protected RespRequestToken doInBackground(Void... params) {

            // Before logging in, it clears the point-level task caches and, if a current account
            // with a cached token exists, syncs that account first; all of this runs on the
            // background thread.
            Application app = getApplication();
            GetPointLevelTask.clearTaskCaches(app);
            Account account = AccountHelper.getCurrentAccount(app);
            if (account != null) {
                if (accountManager.peekAuthToken(account, "com.ralsavik.tcm.authtoken") != null) {
                    DataSyncTask sync = new DataSyncTask(app, account);
                    sync.sync((short) 32767);
                }
            }

            // An IOException gives null, which onPostExecute reports as a server exception.
            try {
                return authenticator.login(this.username, Hasher.hash(this.password));
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final RespRequestToken respToken) {
            // Cleared first so that a new attempt, or leaving by back, is possible again whatever
            // the outcome.
            loginTask = null;

            // On success the loading view stays up for account initialization; on a server error
            // handleLoginError runs before hideLoading, so the keyboard request comes after its
            // focus change.
            if (respToken != null) {
                if (respToken.isSucceed()) {
                    onLoginSucceeded(username, respToken);
                } else {
                    handleLoginError(respToken);
                    hideLoading();
                }
            } else {
                hideLoading();
                Toast.makeText(Login2Activity.this, R.string.msg_server_exception, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            loginTask = null;
        }
    }

    /**
     * Only codes 200 and 501 count as valid responses.
     */
    @Override
    protected boolean isValidResponse(ResponseBasic response) {
        return (response.errcode == 200 || response.errcode == 501);
    }

    /**
     * A successful profile response is saved as JSON and the password is marked as set before
     * finishLogin runs with the prefixed number; any other successful response only toasts the
     * server message.
     */
    @Override
    protected void onAccountInitialized(ResponseBasic response) {
        if (response.isSucceed()) {
            if (response instanceof RespRequestProfile) {
                RespRequestProfile profileResponse = (RespRequestProfile) response;
                Gson converter = new Gson();
                String profile = converter.toJson(profileResponse.profile);
                AccountHelper.saveProfile(getApplication(), profile);
                SharePreference.setPasswordSet(getApplication(), true);
                finishLogin(phoneNo);
            } else {
                Toast.makeText(this, response.respmsg, Toast.LENGTH_LONG).show();
            }
        } else {
            // Code 412 opens the basic profile screen, and the server message is still shown.
            if (response.errcode == 412) {
                openBasicProfileActivity();
            }
            Toast.makeText(this, response.respmsg, Toast.LENGTH_LONG).show();
        }
    }

    private void openVerifyActivity(String phoneNo) {
        Intent intent = new Intent();
        intent.setClass(this, VerifyActivity.class);
        intent.putExtra("PhoneNo", phoneNo);
        startActivity(intent);
    }

    private void openForgetPasswordActivity(String phoneNo) {
        Intent intent = new Intent();
        intent.setClass(this, ForgetPwActivity.class);
        intent.putExtra("PhoneNo", phoneNo);
        startActivity(intent);
    }

    private void openBasicProfileActivity() {
        Intent intent = new Intent();
        // NEW_TASK with CLEAR_TASK replaces the whole task with the profile screen, which removes
        // this login screen from the back stack; NO_HISTORY keeps the profile screen out of
        // history once it is left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setClass(this, BasicProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Validates the raw field text as a phone number and, if it passes, asks for confirmation
     * before CheckPhoneTask runs; it returns early while a check is already running.
     */
    private void checkPhoneThenConfirm(String title) {
        if (checkPhoneTask != null) {
            return;
        }
        // Reset errors.
        phoneField.setError(null);
        // Store values at the time of the login attempt.
        boolean isCancel = false;
        View focusView = null;
        // The field text is only checked; phoneNo keeps the country prefix attemptLogin added,
        // and CheckPhoneTask and the handlers after it use it.
        String phone = phoneField.getText().toString();

        // Check for a valid phone number
        if (TextUtils.isEmpty(phone)) {
            phoneField.setError(getString(R.string.error_field_required));
            focusView = phoneField;
            isCancel = true;
        } else if (!StringUtils.isPhoneNumber(phone)) {
            phoneField.setError(getString(R.string.error_format));
            focusView = phoneField;
            isCancel = true;
        }
        if (isCancel) {
            focusView.requestFocus();
        } else {
            showRequestCodeDialog(title);
        }
    }

    private void showRequestCodeDialog(String title) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(R.string.msg_ask_request_vcode);
        dialog.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showLoading();
                // Starts the check with the static phoneNo, which here holds the prefixed number
                // from attemptLogin rather than the field text.
                checkPhoneTask = new CheckPhoneTask(phoneNo);
                try {
                    checkPhoneTask.execute((Void) null);
                } catch (IllegalStateException ise) {
                    Log.e("Login2Activity", ise.getMessage());
                } catch (RuntimeException re) {
                    Log.e("Login2Activity", re.getMessage());
                }
            }
        });

        // Back only closes the dialog; no loading view has been shown yet, so nothing needs
        // undoing.
        dialog.setNegativeButton(R.string.text_back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * Checks whether the number is registered and, if it is, requests a verification code, then
     * reduces the outcome to one PhoneStatus for onPhoneChecked.
     */
    public class CheckPhoneTask extends AsyncTask<Void, Void, Enums.PhoneStatus> {

        /**
         * Shadows the outer static phoneNo, which is why onPhoneChecked names
         * Login2Activity.phoneNo explicitly.
         */
        private final String phoneNo;

        CheckPhoneTask(String phoneNo) {
            this.phoneNo = phoneNo;
        }

        @Override
        protected Enums.PhoneStatus doInBackground(Void... params) {
            ServerApiAuthenticate apiAuthenticate = new ServerApiAuthenticate();

            RespCheckPhone respCheck = null;
            try {
                respCheck = apiAuthenticate.checkPhoneNo(phoneNo);
            } catch (IOException e) {
                return Enums.PhoneStatus.Unknown;
            }

            // An IOException, a null response and an unsuccessful check all give Unknown, which
            // leads to the server-exception toast.
            if (respCheck == null || !respCheck.isSucceed()) {
                return Enums.PhoneStatus.Unknown;
            }

            // An exist value of 0 returns NotRegister before any verification code is requested.
            if (respCheck.exist == 0) {
                return Enums.PhoneStatus.NotRegister;
            }

            ResponseBasic response;
            try {
                response = apiAuthenticate.requestVerifyCode(phoneNo);
            } catch (IOException e) {
                return Enums.PhoneStatus.Unknown;
            }

            // The code request must succeed; only then does setpw choose the status, with 1 giving
            // RegisterWithPW and any other value RegisterWithoutPW.
            if (response.isSucceed()) {
                if (respCheck.setpw == 1) {
                    return Enums.PhoneStatus.RegisterWithPW;
                } else {
                    return Enums.PhoneStatus.RegisterWithoutPW;
                }
            } else {
                return Enums.PhoneStatus.Unknown;
            }
        }

        @Override
        protected void onPostExecute(final Enums.PhoneStatus phoneStatus) {
            onPhoneChecked(phoneStatus);
        }

        /**
         * Clears the task and hides loading before it reacts, so a new check can start after any
         * branch.
         */
        protected void onPhoneChecked(Enums.PhoneStatus phoneStatus) {
            checkPhoneTask = null;
            hideLoading();

            switch (phoneStatus) {
                case NotRegister:
                    showUnregisteredPhone(Login2Activity.phoneNo);
                    break;
                // Both registered statuses open the verification screen in the same way, so the
                // setpw difference is not used here.
                case RegisterWithPW:
                case RegisterWithoutPW:
                    openVerifyActivity(Login2Activity.phoneNo);
                    break;
                case Unknown:
                    Toast.makeText(Login2Activity.this, R.string.msg_server_exception, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            checkPhoneTask = null;
        }

    }

}
