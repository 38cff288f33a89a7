/*
 * Checks where the splash screen sends the user, depending on the account and preference state
 * saved before it starts. nextAfterSplash builds StartActivity, runs the main looper's delayed
 * work and returns the Intent it started. The second test saves the state of a fully set-up user
 * first. It then builds MainActivity from the returned Intent to check that the four tabs are
 * shown.
 */
package com.ralsavik.tcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash routes a new user to the tutorial and a set-up user to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private static Intent nextAfterSplash() {
        // setup() runs create, start and resume, so the splash has already posted its delayed
        // routing when the looper is idled.
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Five seconds of looper time lets the splash's timed hand-off fire; a longer delay in the
        // app would leave no started activity, and the callers would fail on null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void aNewUserGoesToTheTutorial() {
        assertEquals(TutorialActivity.class.getName(), nextAfterSplash().getComponent().getClassName());
    }

    @Test
    public void aUserWithProfileAndAgreementGoesToTheMainScreenWithFourTabs() {
        Context context = RuntimeEnvironment.getApplication();
        // The account type has to match the one the app uses, or the app does not find the
        // account.
        Account account = new Account("user-1", "com.ralsavik.tcm.authaccount");
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        AccountHelper.login(context, "user-1", "0912345678");
        SharePreference.setLoginState(context, true);
        SharePreference.setPasswordSet(context, true);
        AccountHelper.saveProfile(context, "{\"Name\":\"Lin\",\"Sex\":\"F\"}");
        // Each of these saved values is part of the state the splash checks before choosing the
        // main screen; leaving one out changes the route.
        SharePreference.setAgreementStatus(context, 1);

        Intent next = nextAfterSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The splash's own Intent is passed, so any extras it set reach MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (int tab : new int[] {R.id.main_tab_stats, R.id.main_tab_task, R.id.main_tab_tcm, R.id.main_tab_more}) {
            assertTrue(main.findViewById(tab).getVisibility() == View.VISIBLE);
        }
    }
}
