package com.ralsavik.tcmmodule.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.ralsavik.tcmmodule.models.SharePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The log-in and log-out state kept on the Android account of the app's type. */
@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {

    @Test
    public void logInKeepsTheUserOnTheAccountAndLogOutEndsIt() {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager manager = AccountManager.get(context);
        Account account = new Account("user-1", "com.ralsavik.tcm.authaccount");
        manager.addAccountExplicitly(account, null, null);
        manager.setAuthToken(account, "com.ralsavik.tcm.authtoken", "token-1");

        AccountHelper.login(context, "user-1", "0912345678");
        SharePreference.setLoginState(context, true);

        assertTrue(AccountHelper.isLoggedIn(context));
        assertEquals(account, AccountHelper.getCurrentAccount(context));
        assertEquals("0912345678", AccountHelper.getPhoneNo(context));
        assertEquals("token-1", AccountHelper.getAuthToken(context));

        AccountHelper.logout(context);
        assertFalse(AccountHelper.isLoggedIn(context));
    }

    @Test
    public void aLoggedInStateWithoutAnAccountCountsAsLoggedOut() {
        Context context = RuntimeEnvironment.getApplication();
        SharePreference.setLoginState(context, true);
        assertFalse(AccountHelper.isLoggedIn(context));
        assertFalse(SharePreference.getLoginState(context));
    }
}
