/*
 * Asks the signed-in user to re-enter their password before an account change. The typed password
 * and the stored phone number go to a background LoginTask, which hashes the password and calls
 * the login API. Its result decides whether to open the password-change screen, open the
 * phone-number-change screen or show an error. The boolean extra change_phone_number, read once in
 * onCreate, selects both the screen's wording and which screen opens on success.
 */
package com.ralsavik.tcm.activities.authorization;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsavik.at202.util.NetworkDialogs;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.util.Hasher;

import java.io.IOException;

public class VerifyPasswordActivity extends AuthBaseActivity{

    private EditText passwordInput;
    private Button nextButton;
    /**
     * Holds the running login task; cleared when it finishes or is cancelled.
     */
    private LoginTask loginTask = null;
    private String password;
    /**
     * Set from the intent in onCreate and read by LoginTask on success to choose the next screen.
     */
    private boolean changePhoneNumber = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.move_from_right2, R.anim.move_to_left2);

        setContentView(R.layout.activity_verify_password);

        // Keep the soft keyboard shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        passwordInput = (EditText) findViewById(R.id.verify_enter_password);
        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Next is enabled only while the field holds at least one character, so an empty
                // password can never be submitted from the button.
                if (charSequence.length() != 0)
                    nextButton.setEnabled(true);
                else
                    nextButton.setEnabled(false);
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2){

            }

            public void afterTextChanged(Editable editable){

            }
        });

        nextButton = (Button) findViewById(R.id.verify_password_next);
        // Starts disabled because the field is empty when the screen opens; the watcher above
        // enables it on the first keystroke.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });


        changePhoneNumber = getIntent().getBooleanExtra("change_phone_number", false);
        if (changePhoneNumber) {
            setActionBarTitle(R.string.account_settings_phone, R.drawable.bg_back_button_dark, true);
            // The margin is changed only when the button's layout params support margins; the 10
            // dp top margin is converted to pixels for this device.
            if (nextButton.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams)nextButton.getLayoutParams()).setMargins(0, UiUtils.dpToPx(this, 10.0F), 0, 0);
                nextButton.requestLayout();
            }

            TextView verifyIdentityTitle = (TextView) findViewById(R.id.verify_identity_title);
            TextView verifyIdentityContent = (TextView) findViewById(R.id.verify_identity_content);
            TextView verifyPasswordContent = (TextView) findViewById(R.id.verify_password_content);
            verifyIdentityTitle.setVisibility(View.VISIBLE);
            verifyIdentityContent.setVisibility(View.VISIBLE);
            verifyPasswordContent.setVisibility(View.GONE);

        }
        else
            setActionBarTitle(R.string.account_settings_password, R.drawable.bg_back_button_dark, true);

    }

    /**
     * Runs on the button click. With no network it only shows the offline dialog and starts no
     * task; otherwise it snapshots the typed text into password and starts a new LoginTask with
     * the stored phone number.
     */
    private void attemptLogin(){
        paused = true;
        clearEditTextError(passwordInput);
        // Check network connection
        if (NetworkDialogs.isNetworkAvailable(this)) {

            password = passwordInput.getText().toString();

            String phoneNo = AccountHelper.getPhoneNo(this);
            loginTask = new LoginTask(phoneNo, password);
            loginTask.execute();
        } else {
            NetworkDialogs.showNoNetworkDialog(this);
        }
    }

    /**
     * Runs the login call off the UI thread; the phone number and plain password are fixed at
     * construction.
     */
    public class LoginTask extends AsyncTask<Void, Void, RespRequestToken> {

        private final String phoneNumber;
        private final String password;

        /**
         * Application context, so the failure toast does not depend on this activity.
         */
        private Context appContext = getApplication();

        private ServerApiAuthenticate authApi = new ServerApiAuthenticate();

        LoginTask(String phoneNo, String pwd) {
            phoneNumber = phoneNo;
            password = pwd;
        }

        @Override
        protected RespRequestToken doInBackground(Void... params) {
            try {
                // The password is hashed by Hasher before sending. An IOException becomes a null
                // result, which onLoginResult reports as a server exception.
                return authApi.login(phoneNumber, Hasher.hash(password));
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final RespRequestToken result) {
            onLoginResult(result);
        }

        @Override
        protected void onCancelled() {
            loginTask = null;
        }

        /**
         * Runs on the UI thread through onPostExecute. A null result means the request failed with
         * an IOException; a non-null result that did not succeed goes to handleLoginError; success
         * opens the next screen.
         */
        protected void onLoginResult(RespRequestToken result) {

            loginTask = null;

            if (result != null) {
                if (result.isSucceed()) {
                    if(changePhoneNumber)
                        openChangePhoneNumber();
                    else
                        openChangePassword();
                } else {
                    handleLoginError(result);
                    onLoginDone();
                }
            } else {
                onLoginDone();
                Toast.makeText(appContext, R.string.msg_server_exception, Toast.LENGTH_LONG).show();
            }
        }
    }


    private void openChangePassword(){
        //login success
        Intent intent = new Intent();
        intent.setClass(this, PasswordActivity.class);
        intent.putExtra("PhoneNo", AccountHelper.getPhoneNo(this));
        intent.putExtra("change_password", true);
        startActivity(intent);
    }

    private void openChangePhoneNumber(){
        startActivity(new Intent(this, ChangePhoneNumberActivity.class));

    }

    private void handleLoginError(ResponseBasic resp) {
        // Error code 408 is shown as an inline incorrect-password error on the field; any other
        // code shows the server's respmsg in a toast.
        if (resp.errcode == 408) {
            showEditTextError(passwordInput, R.string.error_pw_incorrect);
        } else {
            Toast.makeText(this, resp.respmsg, Toast.LENGTH_LONG).show();
        }
    }

    private void onLoginDone() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The super call runs first, so the reverse slide animation set here applies to the
        // closing transition.
        paused = true;
        clearEditTextError(passwordInput);
        overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            paused = true;
            clearEditTextError(passwordInput);
            // Finishing is delayed by 300 ms after the field error is cleared; the reverse slide
            // animation is set right after finish() so it applies to this close.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                    overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
                }
            }, 300);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
