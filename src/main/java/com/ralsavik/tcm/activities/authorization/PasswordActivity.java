/*
 * Collects a new password twice, validates it locally, and sends it to the server through
 * SetPasswordTask. It serves both first-time setup and, when the change_password extra is true,
 * changing an existing password. The button and both keyboard actions go through onSubmitClicked,
 * which waits 200 ms, checks connectivity and then calls validateAndSubmit. That method starts the
 * task only when setPasswordTask is null, and onBackPressed reads the same field, so it acts as
 * the in-flight guard. On success the password-set flag is stored in SharePreference and the user
 * is routed on by routeByAccountState with the number from the PhoneNo extra.
 */
package com.ralsavik.tcm.activities.authorization;

import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.util.ConfirmListener;
import com.ralsavik.tcm.util.ErrorDialog;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.util.Encryptor;
import com.ralsavik.tcmmodule.util.Hasher;
import com.ralsavik.tcmmodule.util.NetworkUtils;
import com.ralsavik.tcmmodule.util.StringUtils;

import java.io.IOException;

public class PasswordActivity extends AuthBaseActivity {

    private EditText passwordInput, confirmInput;
    private TextView passwordText;
    private Button submitButton;
    /**
     * Read from the change_password extra, false when the extra is absent. True switches the
     * title, hint text, back behaviour and the step after success to the change-password variants.
     */
    private Boolean changePassword;
    /**
     * Non-null exactly while a submission is pending. It blocks a second submit and the back key,
     * and is cleared in onPostExecute or onCancelled.
     */
    private SetPasswordTask setPasswordTask = null;
    private ErrorDialog completeDialog;
    /**
     * Phone number from the PhoneNo extra, null if the extra is missing. It is passed unchanged to
     * routeByAccountState after a successful submit, the completion dialog or the skip dialog.
     */
    private String phoneNo;
    /**
     * Counts taps on the skip menu item and is reset to zero each time the skip dialog is shown.
     */
    private int skipCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changePassword = getIntent().getBooleanExtra("change_password", false);
        phoneNo = getIntent().getStringExtra("PhoneNo");
        setupViews();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void resetInputStyles() {
        resetEditTextStyle(passwordInput);
        resetEditTextStyle(confirmInput);
    }

    /**
     * Shared entry point for the submit button and both keyboard actions. It clears the error
     * styling at once, then after 200 ms either validates or shows the network error, so nothing
     * is validated or sent while offline.
     */
    private void onSubmitClicked() {
        paused = true;

        resetInputStyles();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isNetworkAvailable(PasswordActivity.this)) {
                    validateAndSubmit();
                } else {
                    NetworkUtils.showNetworkError(PasswordActivity.this);
                }
            }
        }, 200);
    }

    private void setupViews() {
        overridePendingTransition(R.anim.move_from_right2, R.anim.move_to_left2);
        setContentView(R.layout.activity_password);

        // Change mode gets an action bar with a back button. First-time setup uses the login
        // action bar with no back icon.
        if (changePassword == true) {
            setActionBarTitle(R.string.account_settings_password, R.drawable.bg_back_button_dark, true);
        } else {
            setLoginActionBar(R.string.title_password, 0, false);
        }

        scrollView = (ScrollView) findViewById(R.id.root_layout);
        busyView = findViewById(R.id.task_progress);
        formView = findViewById(R.id.password_form);

        passwordText = (TextView) findViewById(R.id.password_text);
        if (changePassword == true) {
            passwordText.setText(getString(R.string.change_password_hint));
        }

        passwordInput = (EditText) findViewById(R.id.password1);
        passwordInput.setOnTouchListener(focusScrollListener);
        // Editor action id 5, or a hardware Enter key-down, submits the form straight from the
        // first field. Returning true consumes the event so the default action does not run.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == 5 || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    onSubmitClicked();
                    return true;
                }
                return false;
            }
        });

        // Empty fields use the italic face and filled ones the normal face, so typing the first
        // character or deleting the last one switches the style.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    passwordInput.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                } else {
                    passwordInput.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));
                }
            }
        });

        confirmInput = (EditText) findViewById(R.id.password2);
        confirmInput.setOnTouchListener(focusScrollListener);
        confirmInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The confirm field reacts to editor action id 6 instead of 5; both paths end in
                // onSubmitClicked.
                if (id == 6 || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    onSubmitClicked();
                    return true;
                }
                return false;
            }
        });

        // Same italic-when-empty styling as the first field.
        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    confirmInput.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                } else {
                    confirmInput.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));
                }
            }
        });

        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmitClicked();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.password, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up button closes the screen after 200 ms with the reverse slide animation,
            // without checking whether a task is running.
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
            case R.id.action_skip:
                // The skip dialog only appears after five taps on the skip item.
                skipCount ++;
                // The counter resets after the dialog is shown, so the next dialog needs five more
                // taps. The item is consumed on every tap, including the first four.
                if (skipCount == 5) {
                    paused = true;
                    showSkipPasswordDialog();
                    skipCount = 0;
                }

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirming records the password as set in SharePreference without any server call, then
     * routes on just as a successful submit does in setup mode. The negative button only closes
     * the dialog.
     */
    protected void showSkipPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.text_are_u_sure);
        builder.setMessage(R.string.msg_skip_pw);
        builder.setPositiveButton(R.string.auth_skip_anyway, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharePreference.setPasswordSet(getApplicationContext(), true);
                dialog.dismiss();
                routeByAccountState(phoneNo);
            }
        });
        builder.setNegativeButton(R.string.text_back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * While a task is running the back key only shows a toast. With no task, change mode goes back
     * and then finishes after 200 ms with the reverse animation. In first-time setup the key does
     * nothing, so the user must submit or use the skip item.
     */
    @Override
    public void onBackPressed() {
        paused = true;
        if (setPasswordTask == null) {
            if (changePassword == true) {
                super.onBackPressed();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        overridePendingTransition(R.anim.move_from_left2, R.anim.move_to_right2);
                    }
                }, 200);

            }
        } else {
            Toast.makeText(PasswordActivity.this, "Communicating with server, please wait.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Runs on the main thread after the delayed network check. The checks run in order and stop at
     * the first failure: password empty, password failing StringUtils.isLongerThanThree,
     * confirmation empty, confirmation failing the same check, then the two strings differing. For
     * example, an empty password with a filled confirmation marks and focuses only the password
     * field, and the confirmation is never examined.
     */
    private void validateAndSubmit() {
        // A tap while the task is running is ignored here rather than queuing another request.
        if (setPasswordTask != null) {
            return;
        }

        // Reset errors.
        passwordInput.setError(null);
        confirmInput.setError(null);

        // Store values at the time of the submit attempt.
        String password = passwordInput.getText().toString();
        String confirm = confirmInput.getText().toString();

        View focusView = null;

        boolean cancel = false;

        // Check both password fields and that they match.
        if (TextUtils.isEmpty(password)) {
            showEditTextError(passwordInput, R.string.error_field_required);
            focusView = passwordInput;
            cancel = true;
        } else if (!StringUtils.isLongerThanThree(password)) {
            showEditTextError(passwordInput, R.string.error_invalid_password);
            focusView = passwordInput;
            cancel = true;
        } else if (TextUtils.isEmpty(confirm)) {
            showEditTextError(confirmInput, R.string.error_field_required);
            focusView = confirmInput;
            cancel = true;
        } else if (!StringUtils.isLongerThanThree(confirm)) {
            showEditTextError(confirmInput, R.string.error_invalid_password);
            focusView = confirmInput;
            cancel = true;
        } else if (!password.equals(confirm)) {
            showEditTextError(confirmInput, R.string.error_pw_not_match);
            focusView = confirmInput;
            cancel = true;
        }


        if (cancel) {
            // There was an error; don't submit and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // set the password.
            showLoading(true, false);
            // The field is set before execute so the guard is already active once the task starts.
            setPasswordTask = new SetPasswordTask(password);

            try {
                setPasswordTask.execute((Void) null);
            } catch (IllegalStateException e) {
                Log.e("PasswordActivity", e.getMessage());
            } catch (RuntimeException e) {
                Log.e("PasswordActivity", e.getMessage());
            }
        }
    }

    /**
     * Sends the new password for the stored account. It returns the server response, or null when
     * no account content is stored or the request throws IOException.
     */
    public class SetPasswordTask extends AsyncTask<Void, Void, ResponseBasic> {

        private final String password;

        private SetPasswordTask(String password) {
            this.password = password;
        }

        @Override
        protected ResponseBasic doInBackground(Void... params) {

            ServerApiAuthenticate server = new ServerApiAuthenticate();
            // The request carries the stored auth token and the AccountContent. The password is
            // hashed with Hasher, and the hash is encrypted with Encryptor using a key made by
            // Encryptor.generateKey(8) within this call.
            server.setToken(AccountHelper.getAuthToken(getApplication()));
            AccountContent accountInfo = AccountHelper.getAccountContent(getApplication());

            if (accountInfo != null) {
                try {
                    return server.setPassword(accountInfo, Encryptor.encrypt(Hasher.hash(password), Encryptor.generateKey(8)));
                } catch (IOException e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ResponseBasic response) {
            // Cleared first so the user can submit again or press back, whatever the outcome.
            setPasswordTask = null;
            showLoading(false, false);

            // A null response means no account content or a network failure and gets the generic
            // server-exception toast. A response that did not succeed goes to showServerError.
            if (response != null) {
                if (response.isSucceed()) {
                    // The flag is saved before the next step in both modes. Change mode waits for
                    // the completion dialog to be confirmed before routing.
                    SharePreference.setPasswordSet(getApplicationContext(), true);
                    if (changePassword == true) {
                        showCompleteDialog();
                    } else {
                        routeByAccountState(phoneNo);
                    }
                } else {
                    showServerError(response);
                }
            } else {
                Toast.makeText(PasswordActivity.this, R.string.msg_server_exception, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            setPasswordTask = null;
        }
    }

    /**
     * Confirming dismisses the dialog and routes with phoneNo, the same step setup mode takes
     * right after success.
     */
    private void showCompleteDialog() {
        completeDialog = new ErrorDialog(this, getString(R.string.complete_change_password_title),
                getString(R.string.complete_change_password_content));
        completeDialog.setOnClickListener(new ConfirmListener() {
            @Override
            public void onConfirm() {
                completeDialog.dismiss();
                routeByAccountState(phoneNo);
            }
        });
        completeDialog.setButtonText(getString(R.string.action_done));
        completeDialog.show();
    }

    /**
     * Maps errcode 300 and 401 to their own fixed toast texts; any other code falls back to the
     * unknown-error text.
     */
    private void showServerError(ResponseBasic response) {
        if (response.errcode == 300) {
            Toast.makeText(this, "token_invalid", Toast.LENGTH_LONG).show();
        } else if (response.errcode == 401) {
            Toast.makeText(this, "userid_inexistent", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Unknown error", Toast.LENGTH_LONG).show();
        }
    }
}
