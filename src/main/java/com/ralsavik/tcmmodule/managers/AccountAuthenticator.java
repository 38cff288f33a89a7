/*
 * Answers AccountManager for the app's account type. Adding an account, or asking for a token when
 * none is stored, both return an Intent to an app screen, built by intentResult. That Intent
 * carries the AccountAuthenticatorResponse so the screen can reply. A stored token is returned
 * directly, and the remaining operations return null, report no features, or throw.
 */
package com.ralsavik.tcmmodule.managers;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Authenticator of the account type "com.ralsavik.tcm.authaccount". Tokens are the ones the log-in
 * screens store with setAuthToken; without one the caller gets an Intent to the log-in screen.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    // The screens live in the app layer, so they are named by class name.
    private static final String SIGNUP_ACTIVITY = "com.ralsavik.tcm.activities.authorization.SignupActivity";
    private static final String LOGIN_ACTIVITY = "com.ralsavik.tcm.activities.authorization.Login2Activity";

    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    /**
     * Called after the terms are accepted: the sign-up screen adds the account.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // Passes 0, so no flags are added; the intent goes back in the bundle for the caller to
        // start.
        return intentResult(SIGNUP_ACTIVITY, response, 0);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    /**
     * The syncs ask for a token after invalidating the old one and start the returned Intent from
     * a non-activity context, hence the new task.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // peekAuthToken reads the cached token without going through an authenticator, so this
        // lookup cannot call back into getAuthToken.
        String authToken = AccountManager.get(context).peekAuthToken(account, authTokenType);
        if (authToken == null) {
            return intentResult(LOGIN_ACTIVITY, response, Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle result = new Bundle();
        // Account name, type and token under the AccountManager keys form the bundle
        // AccountManager expects as a token result.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The label is the token type itself, untranslated.
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Always answers false, whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    private Bundle intentResult(String activityClass, AccountAuthenticatorResponse response, int flags) {
        Intent intent = new Intent();
        intent.setClassName(context, activityClass);
        // The response travels in the intent so the started screen can send its result back to
        // AccountManager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.addFlags(flags);
        Bundle bundle = new Bundle();
        // Stored under KEY_INTENT, which tells AccountManager to start the screen instead of
        // treating the bundle as a final result.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
