package com.ralsavik.tcm.activities.authorization;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.util.ErrorDialog;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.userprofile.ProfilePhoto;
import com.ralsavik.tcmmodule.network.ServerApiProfilePhoto;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.RespGetPhoto;
import com.ralsavik.tcmmodule.network.models.RespGetTutorial;
import com.ralsavik.tcmmodule.network.models.RespSignature;
import com.ralsavik.tcmmodule.network.models.RespSyncStates;
import com.ralsavik.tcmmodule.network.models.RespUnlockFeatures;
import com.ralsavik.tcmmodule.network.models.ResponseBasic;
import com.ralsavik.tcmmodule.util.FileUtils;

import java.io.IOException;

/**
 * Base of the log-in screens. Like android.accounts.AccountAuthenticatorActivity, it takes the
 * AccountAuthenticatorResponse the AccountAuthenticator puts in the intent and, on finish, hands
 * it the result set with setAccountAuthenticatorResult, or "canceled" when none was set. It also
 * runs the set-up of a freshly logged-in account (InitAccountTask).
 */
public abstract class AuthenticatorBaseActivity extends AuthBaseActivity {

    private AccountAuthenticatorResponse authenticatorResponse = null;
    private Bundle resultBundle = null;

    /** Set when the user has acted; a pending scroll started by touchListener is then skipped. */
    protected boolean actionTriggered = false;
    /** The country codes of the spinner, key = code, value = name. */
    protected KeyValue[] countries;
    /** The progress indicator and the form switched by setInputsEnabled. */
    protected View progressView;
    protected View loginForm;
    /** The running account set-up; null while idle. */
    protected InitAccountTask initTask = null;

    /** Like focusScrollListener, paired with actionTriggered. */
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                actionTriggered = false;
                if (scrollView != null) {
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!actionTriggered) {
                                scrollView.scrollTo(0, scrollView.getBottom());
                            }
                        }
                    }, 300);
                }
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countries = devices;

        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (authenticatorResponse != null) {
            authenticatorResponse.onRequestContinued();
        }
    }

    /**
     * The result handed to the AccountAuthenticatorResponse when this activity finishes (account
     * name, type and token).
     */
    protected void setAccountAuthenticatorResult(Bundle result) {
        resultBundle = result;
    }

    @Override
    public void finish() {
        if (authenticatorResponse != null) {
            if (resultBundle != null) {
                authenticatorResponse.onResult(resultBundle);
            } else {
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            authenticatorResponse = null;
        }
        super.finish();
    }

    protected void setupActionBar(int titleId, int homeIconId, boolean showHome) {
        setLoginActionBar(titleId, homeIconId, showHome);
    }

    protected void setFieldError(EditText field, int messageId) {
        showEditTextError(field, messageId);
    }

    protected void clearFocus(EditText field) {
        field.clearFocus();
    }

    /**
     * Switches progressView and loginForm as showLoading does busyView and formView: true
     * (a request is running) shows the progress and takes the form and its inputs away, false
     * gives them back.
     */
    protected void setInputsEnabled(boolean busy, boolean animate) {
        switchViews(progressView, loginForm, busy, animate);
    }

    /** The account is logged in and set up: goes on to whatever the account still needs. */
    protected void finishLogin(String phoneNo) {
        routeByAccountState(phoneNo);
    }

    /** A message dialog with one button that closes it. */
    protected void showProgressDialog(String title, String message) {
        ErrorDialog dialog = new ErrorDialog(this, title, message);
        dialog.show();
    }

    /** The number has no account: offers to sign up with it. */
    protected void showUnregisteredPhone(final String phoneNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_notice);
        builder.setMessage("This phone number is not registered yet.");
        builder.setPositiveButton(R.string.title_sign_up, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(AuthenticatorBaseActivity.this, SignupActivity.class);
                intent.putExtra("PhoneNo", phoneNo);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.text_back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /** Whether InitAccountTask may go on after the account's sync-state query. */
    protected boolean isValidResponse(ResponseBasic response) {
        return response.isSucceed();
    }

    /**
     * The outcome of InitAccountTask: the profile reply (412 when the account has no profile
     * yet), or the reply that stopped the set-up. Screens that run the task override this.
     */
    protected void onAccountInitialized(ResponseBasic response) {
    }

    /**
     * Sets up the account that has just logged in (its token is already stored): makes it the
     * current user with its phone number, stores the server's sync timestamps, tutorial state,
     * unlocked features, photo and signed consent, then asks for the profile. The result goes to
     * onAccountInitialized; null (no reply) shows the server-exception toast.
     */
    protected class InitAccountTask extends AsyncTask<Void, Void, ResponseBasic> {
        private final String userId;
        private final String phoneNo;
        private final Context context = getApplicationContext();

        public InitAccountTask(String userId, String phoneNo) {
            this.userId = userId;
            this.phoneNo = phoneNo;
        }

        @Override
        protected ResponseBasic doInBackground(Void... params) {
            AccountHelper.login(context, userId, phoneNo);

            ServerApiSyncData api = new ServerApiSyncData();
            api.setToken(AccountHelper.getAuthToken(context));
            try {
                ResponseBasic states = api.querySyncStates(new AccountContent(userId));
                if (states == null || !isValidResponse(states)) {
                    return states;
                }
                if (states instanceof RespSyncStates) {
                    AccountHelper.saveSyncStates(context, ((RespSyncStates) states).syncstates_timestamp);
                }

                RespGetTutorial tutorial = api.getTutorial(userId);
                if (tutorial != null && tutorial.isSucceed()) {
                    SharePreference.setTutorial(context, tutorial);
                    AccountHelper.setSignature(context, tutorial.signature);
                }

                RespUnlockFeatures unlock = api.getUnlockFeatures(userId);
                if (unlock != null && unlock.isSucceed() && unlock.unlock_features != null) {
                    SharePreference.setUnlockFeatures(context, unlock.unlock_features);
                }

                // The photo and the signed consent the account already has come back with it.
                ServerApiProfilePhoto photoApi = new ServerApiProfilePhoto();
                photoApi.setToken(AccountHelper.getAuthToken(context));
                RespGetPhoto photo = photoApi.getPhoto(new AccountContent(userId));
                if (photo != null && photo.isSucceed()) {
                    ProfilePhoto.saveBase64RawToFile(context, photo.photo64);
                }
                RespSignature signature = api.getSignature(userId);
                if (signature != null && signature.isSucceed()) {
                    FileUtils.writeTextFile(context, "signature.svg", signature.signature);
                    SharePreference.setAgreementStatus(context, 0);
                }

                return api.requestProfile(new AccountContent(userId));
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ResponseBasic response) {
            initTask = null;
            // The screens show their progress through one of the two view pairs.
            showLoading(false, false);
            setInputsEnabled(false, true);
            if (response != null) {
                onAccountInitialized(response);
            } else {
                Toast.makeText(AuthenticatorBaseActivity.this, R.string.msg_server_exception, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            initTask = null;
        }
    }
}
