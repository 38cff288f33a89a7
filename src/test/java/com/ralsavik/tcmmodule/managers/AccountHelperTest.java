/*
 * Checks that a stored logged-in flag does not count without an Android account of the app's type,
 * and that after isLoggedIn the stored flag reads false as well.
 */
package com.ralsavik.tcmmodule.managers;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.ralsavik.tcmmodule.models.SharePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The log-in state kept on the Android account of the app's type. */
@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {

    @Test
    public void aLoggedInStateWithoutAnAccountCountsAsLoggedOut() {
        Context context = RuntimeEnvironment.getApplication();
        SharePreference.setLoginState(context, true);
        assertFalse(AccountHelper.isLoggedIn(context));
        assertFalse(SharePreference.getLoginState(context));
    }
}
