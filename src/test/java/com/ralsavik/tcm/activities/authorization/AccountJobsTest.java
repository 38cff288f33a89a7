/*
 * Drives the account flows through the app's own screens under Robolectric, with the app's API
 * client pointed at a StubServer started for each test. Each test opens activities in the order
 * the app starts them, types into fields and clicks views and dialog buttons found by their text.
 * Afterwards it checks both the device state (AccountManager, AccountHelper, SharePreference) and
 * how the server answers a fresh log-in. The SystemAccounts shadow, turned on per test with
 * Config, passes token and add-account calls to the app's authenticator service, which is bound
 * through bind. The server property and the AsyncTask executor are set before any screen opens.
 */
package com.ralsavik.tcm.activities.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.StartActivity;
import com.ralsavik.tcm.TutorialActivity;
import com.ralsavik.tcm.activities.more.AccountSettingsActivity;
import com.ralsavik.tcm.activities.profile.AgreementActivity;
import com.ralsavik.tcm.activities.profile.BasicProfileActivity;
import com.ralsavik.tcm.activities.profile.MoreProfileActivity;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.userprofile.Profile;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.ServerApiBase;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.util.Encryptor;
import com.ralsavik.tcmmodule.util.Hasher;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServer;

/**
 * The account jobs through the app's screens from its start, against the server stand-in: sign up
 * by SMS code (also through the terms), log in (also by code without a password), forgot and
 * change password, change phone, log out (also when the server refuses the token during a sync),
 * and the messages of the checks the screens make. AsyncTasks run at once on the thread that
 * starts them; the tests run the main looper's timers.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Must match the account type the app registers, or peekAuthToken and the app look at
     * different accounts.
     */
    private static final String TYPE = "com.ralsavik.tcm.authaccount";
    private static final String TOKEN_TYPE = "com.ralsavik.tcm.authtoken";
    /** Typed with the spinner's first country (+86); the app sends it prefixed. */
    private static final String PHONE = "13812345678";
    /**
     * The phone as the server stores it; the server's lookups (lastCode, userIdForPhone) and
     * direct log-ins use this form, while the screens are typed with PHONE.
     */
    private static final String SENT = "0086" + PHONE;
    private static final String PASSWORD = "secret12";

    /**
     * A new server for every test, so users and codes never carry over between tests.
     */
    private StubServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with port().
        server = StubServer.start(0);
        // Must be set before any ServerApiBase client is used, since that is where the app reads
        // the server address.
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AccountHelper.logout(app); // the sandbox keeps the app's statics (the profile flag) between tests
    }

    @After
    public void stopServer() {
        // Cleared so later tests are not sent to a server that has been stopped.
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void signUpByCodeFromTheLogInScreen() throws Exception {
        Login2Activity login = logInScreenFromTheStart();
        type(login, R.id.phoneno, PHONE);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.btn_submit);
        // The unknown phone brings up a dialog; its button is found by the sign-up title text.
        clickDialog(login.getString(R.string.title_sign_up));
        click(openNext(SignupActivity.class), R.id.phone_sign_up_btn);
        VerifyActivity verify = openNext(VerifyActivity.class);
        // The verify screen arrives with the code already filled in, so the test only checks that
        // it equals the server's latest code for SENT.
        assertEquals(server.lastCode(SENT), text(verify, R.id.edittext_verifycode));
        click(verify, R.id.btn_submit);
        setPassword(openNext(PasswordActivity.class), PASSWORD);
        assertNext(BasicProfileActivity.class);

        assertEquals(server.userIdForPhone(SENT), SharePreference.getCurrentUser(app));
        assertNotNull(AccountHelper.getAuthToken(app));
        // A direct log-in proves the password reached the server, not just the device.
        assertEquals(200, logIn(SENT, PASSWORD));
    }

    @Test
    @Config(shadows = SystemAccounts.class)
    public void signUpThroughTheTerms() throws Exception {
        // The shadow's addAccount calls this authenticator, so it must be set before the
        // tutorial's sign-up button is clicked.
        SystemAccounts.authenticator = IAccountAuthenticator.Stub.asInterface(bind(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        TermsAndConditionsActivity terms = tutorialLastPage(R.id.auth_login1_signup, TermsAndConditionsActivity.class);
        Button accept = (Button) terms.findViewById(R.id.terms_accept_button);
        // The accept button stays off until the terms have been scrolled to the end.
        assertFalse("not read yet", accept.isEnabled());
        ScrollView text = (ScrollView) terms.findViewById(R.id.terms_scrollview);
        // Scrolling by the full child height goes past the end; ScrollView clamps it to the
        // bottom.
        text.scrollTo(0, text.getChildAt(0).getHeight());
        assertTrue("the terms scroll", text.getScrollY() > 0);
        // the next frame tells the scroll listeners; Robolectric draws none
        ReflectionHelpers.callInstanceMethod(text.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertTrue("read to the end", accept.isEnabled());
        accept.performClick();
        openNext(SignupActivity.class);
    }

    @Test
    public void logInByCodeWhenNoPasswordIsSet() throws Exception {
        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        // signed up by code and left without a password: log-in answers 406
        String userId = auth.verifyAndRegister(SENT, auth.requestVerifyCode(SENT).code).user_id;
        Login2Activity login = logInScreenFromTheStart();
        type(login, R.id.phoneno, PHONE);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.btn_submit);
        // The dialog offers to log in by code instead; "yes" opens the verify screen, where the
        // code is typed by hand.
        clickDialog(login.getString(R.string.text_yes));
        VerifyActivity verify = openNext(VerifyActivity.class);
        type(verify, R.id.edittext_verifycode, server.lastCode(SENT));
        click(verify, R.id.btn_submit);
        setPassword(openNext(PasswordActivity.class), PASSWORD);
        assertNext(BasicProfileActivity.class);

        // The user id the server gave at registration must be the one the app now treats as
        // current.
        assertEquals(userId, SharePreference.getCurrentUser(app));
        assertEquals(200, logIn(SENT, PASSWORD));
    }

    @Test
    public void logInOnAFreshInstall() throws Exception {
        // Nothing is saved on the device, so only the server knows this user.
        String userId = registered().user_id;
        Login2Activity login = logInScreenFromTheStart();
        type(login, R.id.phoneno, PHONE);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.btn_submit);

        // A log-in with a stored profile skips the profile screens and opens the agreement with
        // START_TO_AGREE set.
        assertTrue(assertNext(AgreementActivity.class).getBooleanExtra("START_TO_AGREE", false));
        assertNotNull(AccountManager.get(app).peekAuthToken(new Account(userId, TYPE), TOKEN_TYPE));
        assertEquals(SENT, AccountHelper.getPhoneNo(app));
        // The name comes from the profile that registered() sent, which shows the app fetched it
        // from the server.
        assertEquals("Lin", SharePreference.getUserName(app));
        assertTrue(SharePreference.getPasswordSet(app));
    }

    @Test
    public void forgotPasswordFromTheLogInScreen() throws Exception {
        registered();
        Login2Activity login = logInScreenFromTheStart();
        type(login, R.id.phoneno, PHONE);
        click(login, R.id.textView_nopassword);
        ForgetPwActivity forget = openNext(ForgetPwActivity.class);
        // The typed phone is carried to this screen without the country prefix.
        assertEquals(PHONE, text(forget, R.id.phoneno));
        click(forget, R.id.btn_submit);
        VerifyActivity verify = openNext(VerifyActivity.class);
        idle(61000); // the resend countdown; the app fills in the code resend brings and submits it
        click(verify, R.id.verify_resend);
        setPassword(openNext(PasswordActivity.class), "newpass1");
        assertNext(AgreementActivity.class);

        assertEquals(200, logIn(SENT, "newpass1"));
        // After the reset the old password is refused (408), which shows the server replaced it.
        assertEquals(408, logIn(SENT, PASSWORD));
    }

    @Test
    public void changePasswordFromAccountSettings() throws Exception {
        loggedIn();
        // Changing the password first asks for the current one on VerifyPasswordActivity.
        click(accountSettingsFromTheStart(), R.id.account_settings_password);
        VerifyPasswordActivity verify = openNext(VerifyPasswordActivity.class);
        type(verify, R.id.verify_enter_password, PASSWORD);
        click(verify, R.id.verify_password_next);
        PasswordActivity password = openNext(PasswordActivity.class);
        setPassword(password, "newpass1");
        // The final step is confirmed in a dialog, and only then does the main screen open.
        clickDialog(password.getString(R.string.action_done));
        assertNext(MainActivity.class);

        assertEquals(200, logIn(SENT, "newpass1"));
        assertEquals(408, logIn(SENT, PASSWORD));
    }

    @Test
    public void changePhoneFromAccountSettings() throws Exception {
        String userId = loggedIn();
        click(accountSettingsFromTheStart(), R.id.account_settings_phone);
        VerifyPasswordActivity verify = openNext(VerifyPasswordActivity.class);
        type(verify, R.id.verify_enter_password, PASSWORD);
        click(verify, R.id.verify_password_next);
        ChangePhoneNumberActivity change = openNext(ChangePhoneNumberActivity.class);
        type(change, R.id.phoneno, "13987654321");
        click(change, R.id.change_phone_verification_code);
        VerifyActivity code = openNext(VerifyActivity.class);
        // No code is typed; the test submits the one the screen fills in itself.
        click(code, R.id.btn_submit);
        clickDialog(code.getString(R.string.action_done));
        assertNext(MainActivity.class);

        // The new number is stored with the same "0086" prefix that SENT carries.
        assertEquals("008613987654321", AccountHelper.getPhoneNo(app));
        assertEquals(userId, server.userIdForPhone("008613987654321"));
        assertEquals(200, logIn("008613987654321", PASSWORD));
        // The old number no longer maps to a user, so logging in with it fails (401).
        assertEquals(401, logIn(SENT, PASSWORD));
    }

    @Test
    public void logOutFromAccountSettings() throws Exception {
        loggedIn();
        AccountSettingsActivity settings = accountSettingsFromTheStart();
        click(settings, R.id.account_settings_logout);
        clickDialog(settings.getString(R.string.logout_dialog_yes_button));
        // Logging out restarts at the splash, which then sends a user who is no longer logged in
        // to the tutorial.
        openNext(StartActivity.class);

        assertFalse(AccountHelper.isLoggedIn(app));
        assertNext(TutorialActivity.class);
    }

    @Test
    @Config(shadows = SystemAccounts.class)
    public void aTokenTheServerRefusesDuringASyncLogsOutThroughTheAuthenticator() throws Exception {
        String userId = loggedIn();
        Account account = new Account(userId, TYPE);
        // Every token the server issued for this user is now refused, so the first call the sync
        // makes fails.
        server.invalidateTokens(userId);
        // The system runs the sync adapter the app declares, and asks its authenticator for tokens.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The calls below must look as if they come from the system, which holds the
        // account-manager permission.
        shadowOf(app).grantPermissions(Process.myPid(), Process.SYSTEM_UID, "android.permission.ACCOUNT_MANAGER");
        SystemAccounts.authenticator = IAccountAuthenticator.Stub.asInterface(bind(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        CountDownLatch done = new CountDownLatch(1);
        // The sync adapter is bound from the app's manifest like the authenticator, and its finish
        // callback opens the latch.
        ISyncAdapter.Stub.asInterface(bind("android.content.SyncAdapter")).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                done.countDown();
            }
        }, "com.ralsavik.tcmmodule.provider", account, new Bundle());
        // The sync runs off the main thread and posts its work to the main looper, so the loop
        // idles the looper while it waits; 3000 rounds of 10 ms bound the wait.
        for (int i = 0; !done.await(10, TimeUnit.MILLISECONDS); i++) {
            assertTrue("sync still running", i < 3000);
            idle(10);
        }
        // Restores the app's own uid, so the screens below do not run as the system.
        ShadowBinder.setCallingUid(Process.myUid());

        assertFalse(AccountHelper.isLoggedIn(app));
        // The refused token must also be gone from AccountManager's cache, not only from the app's
        // flags.
        assertNull(AccountManager.get(app).peekAuthToken(account, TOKEN_TYPE));
        // Losing the token ends on the log-in screen, which the loop above has already started.
        Login2Activity login = openNext(Login2Activity.class);
        type(login, R.id.phoneno, PHONE);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.btn_submit);
        assertNext(AgreementActivity.class);
        String token = AccountManager.get(app).peekAuthToken(account, TOKEN_TYPE);
        assertNotNull(token);
        // answer holds the authenticator's last onResult, so after the new log-in it must carry
        // the new token and no longer the log-in Intent.
        assertEquals("the authenticator gets the new token", token, SystemAccounts.answer.getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void theChecksShowTheirMessages() throws Exception {
        registered();
        Login2Activity login = logInScreenFromTheStart();
        // Submitting with an empty phone gives the required-field error before any server call.
        click(login, R.id.btn_submit);
        assertError(login, R.id.phoneno, R.string.error_field_required);
        type(login, R.id.phoneno, "12345");
        click(login, R.id.btn_submit);
        assertError(login, R.id.phoneno, R.string.error_format);
        type(login, R.id.phoneno, PHONE);
        type(login, R.id.password, "wrong-password");
        click(login, R.id.btn_submit);
        assertDialogShows(login.getString(R.string.error_login_failed_description));

        // Opened directly with the extra the flows pass, so the error checks skip the earlier
        // screens.
        VerifyActivity verify = open(new Intent(app, VerifyActivity.class).putExtra("PhoneNo", SENT));
        // A code is requested through the API so the server has one on record to compare against.
        new ServerApiAuthenticate().requestVerifyCode(SENT);
        // Picks a guess that is sure to differ from the real code: "4321" when the code is "1234",
        // and "1234" otherwise.
        type(verify, R.id.edittext_verifycode, server.lastCode(SENT).equals("1234") ? "4321" : "1234");
        click(verify, R.id.btn_submit);
        assertDialogShows(verify.getString(R.string.error_wrong_code_description));

        PasswordActivity password = open(new Intent(app, PasswordActivity.class).putExtra("PhoneNo", SENT));
        // A three-letter password fails the length or format check; a value like PASSWORD passes
        // it.
        setPassword(password, "abc");
        assertError(password, R.id.password1, R.string.error_invalid_password);
        type(password, R.id.password1, PASSWORD);
        type(password, R.id.password2, PASSWORD + "x");
        click(password, R.id.btn_submit);
        assertError(password, R.id.password2, R.string.error_pw_not_match);
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A user the stand-in knows, signed up by code with a password and a profile, as the app sends them. */
    private RespRequestToken registered() throws Exception {
        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        // A user who signs up by code gets a token with both a user id and an access token.
        RespRequestToken token = auth.verifyAndRegister(SENT, auth.requestVerifyCode(SENT).code);
        // Later calls on this client are authorized with the new access token.
        auth.setToken(token.access_token);
        AccountContent account = new AccountContent(token.user_id);
        // The password is hashed and then encrypted with a fresh key before it is sent, the same
        // way the app sends it.
        auth.setPassword(account, Encryptor.encrypt(Hasher.hash(PASSWORD), Encryptor.generateKey(8)));
        ServerApiSyncData sync = new ServerApiSyncData();
        sync.setToken(token.access_token);
        Profile profile = new Profile();
        profile.Name = "Lin";
        sync.setProfile(account, profile);
        // Nothing is stored on the device; loggedIn adds the device side.
        return token;
    }

    /** That user logged in and set up on this phone, as the log-in screens leave it. */
    private String loggedIn() throws Exception {
        RespRequestToken token = registered();
        Account account = new Account(token.user_id, TYPE);
        // The account has to exist before a token can be cached for it.
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, TOKEN_TYPE, token.access_token);
        // Saves the current user and phone the way a finished log-in does; the profile, password
        // flag and agreement status then match what the screens leave behind.
        AccountHelper.login(app, token.user_id, SENT);
        AccountHelper.saveProfile(app, "{\"Name\":\"Lin\"}");
        SharePreference.setPasswordSet(app, true);
        SharePreference.setAgreementStatus(app, 0);
        return token.user_id;
    }

    /** The stand-in's answer to a log-in as the log-in screen sends it. */
    private static int logIn(String phone, String password) throws Exception {
        // Goes around the screens and returns only the server's errcode; the password is hashed
        // the way the log-in screen hashes it.
        return new ServerApiAuthenticate().login(phone, Hasher.hash(password)).errcode;
    }

    /** Splash, tutorial (swiped to its log-in page), log-in screen. */
    private Login2Activity logInScreenFromTheStart() throws Exception {
        return tutorialLastPage(R.id.auth_login1_login2, Login2Activity.class);
    }

    /** Splash, tutorial swiped to its log-in page, where a tap on the button opens the next screen. */
    private <T extends Activity> T tutorialLastPage(int button, Class<T> next) throws Exception {
        // The launch Intent opens the splash, so the real routing from the start is exercised.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        TutorialActivity tutorial = openNext(TutorialActivity.class);
        ((ViewPager) tutorial.findViewById(R.id.tutorial_viewpager)).setCurrentItem(3);
        click(tutorial, button);
        return openNext(next);
    }

    /** Splash, main screen, More, the profile header, the "account settings" row. */
    private AccountSettingsActivity accountSettingsFromTheStart() throws Exception {
        // Granted beforehand, so the main screen finds these permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        MainActivity main = openNext(MainActivity.class);
        click(main, R.id.main_tab_more);
        // Gives the tab switch time to run its posted work before the header is clicked.
        idle(500);
        click(main, R.id.more_header);
        MoreProfileActivity profile = openNext(MoreProfileActivity.class);
        ListView rows = (ListView) profile.findViewById(R.id.listview_profile_navigator);
        // The account settings row is taken to be the last row; the text check stops the test if
        // the rows change.
        int row = rows.getCount() - 1;
        assertEquals(profile.getString(R.string.setting_app_account_settings), rows.getItemAtPosition(row));
        // getChildAt(row) matches the position only while the list shows rows from position 0.
        rows.performItemClick(rows.getChildAt(row), row, row);
        return openNext(AccountSettingsActivity.class);
    }

    private static void setPassword(PasswordActivity screen, String password) {
        type(screen, R.id.password1, password);
        type(screen, R.id.password2, password);
        click(screen, R.id.btn_submit);
    }

    /** Binds the service the app declares for a system action, as the system does. */
    private IBinder bind(String action) throws Exception {
        // Limiting the Intent to the app's package ensures only the app's own service is resolved.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        // resolveService returns null when the app declares no service for the action, and this
        // line then fails.
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        // The service is created with the same Intent and asked for its binder, as the system
        // binds it.
        return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get().onBind(intent);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws Exception {
        // The Intent must name a class explicitly; an implicit Intent fails here.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() brings the activity to resumed, and the Intent is passed so its extras reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void idle(long millis) {
        // Moves the looper's clock forward, running every task and timer that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (timers, the tasks' results) until the app starts an activity. */
    private Intent assertNext(Class<? extends Activity> expected) {
        // Waits up to 200 rounds of 100 ms (20 s of looper time) for an activity to start.
        for (int i = 0; i < 200; i++) {
            idle(100);
            // Takes the oldest started Intent off the app's queue, so each call checks the next
            // activity in order.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                // An Intent without a component is compared by its text, so the failure message
                // shows what was started.
                assertEquals(expected.getName(), String.valueOf(intent.getComponent() == null ? intent : intent.getComponent().getClassName()));
                return intent;
            }
        }
        fail("no activity started, expected " + expected.getSimpleName());
        // Never reached, since fail throws; it is there only so the method compiles.
        return null;
    }

    private <T extends Activity> T openNext(Class<T> expected) throws Exception {
        return open(assertNext(expected));
    }

    /**
     * Throws if the id is missing from the screen or is not an EditText.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static String text(Activity screen, int field) {
        return ((TextView) screen.findViewById(field)).getText().toString();
    }

    private static void click(Activity screen, int view) {
        screen.findViewById(view).performClick();
    }

    private static void assertError(Activity screen, int field, int message) {
        // The check runs on the main looper, so the error may appear only after one second of
        // idling.
        idle(1000);
        CharSequence error = ((EditText) screen.findViewById(field)).getError();
        // Compares as strings, treating a missing error as null.
        assertEquals(screen.getString(message), error == null ? null : error.toString());
    }

    private static void assertDialogShows(String text) {
        idle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be showing and have a TextView whose text is exactly the given text.
        assertTrue("shown: " + text, dialog.isShowing() && find(dialog.getWindow().getDecorView(), text, TextView.class) != null);
        // Dismissed so it does not stay on screen over the following steps.
        dialog.dismiss();
    }

    private static void clickDialog(String button) {
        idle(1000);
        // Buttons are matched by their exact label text, taken from the app's string resources.
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button, Button.class);
        assertNotNull("no button " + button, view);
        view.performClick();
    }

    private static View find(View view, String text, Class<? extends TextView> type) {
        // contentEquals compares characters, so styled text (a Spanned) matches plain text with
        // the same characters.
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first search that returns the first match found; a view that is not a group has no
        // children, so the loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The part of the system's account manager that Robolectric leaves out: a token missing from
     * the cache is asked of the app's authenticator, and its answer (a token, or an Intent to a
     * log-in screen) is the future's result. The authenticator's later answers replace it. Adding
     * an account from an activity asks the authenticator too, which the system calls as itself,
     * and the activity starts the Intent it answers with.
     */
    @Implements(AccountManager.class)
    public static class SystemAccounts extends ShadowAccountManager {
        /**
         * Static because Robolectric creates the shadow itself; each test must set it before a
         * call reaches the shadow.
         */
        static IAccountAuthenticator authenticator;
        /**
         * Written by every onResult, so it always holds the authenticator's latest answer.
         */
        static Bundle answer;

        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> getAuthToken(Account account, String type, Bundle options,
                boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
            // A cached token goes through Robolectric's usual path, and the authenticator is not
            // asked.
            if (peekAuthToken(account, type) != null) {
                return super.getAuthToken(account, type, options, notifyAuthFailure, callback, handler);
            }
            try {
                // A null options bundle becomes an empty one before it reaches the authenticator.
                authenticator.getAuthToken(answering(), account, type, options == null ? new Bundle() : options);
            } catch (RemoteException e) {
                // A binder failure is turned into an AssertionError, so it fails the test.
                throw new AssertionError(e);
            }
            // The future reads answer each time getResult is called, so what it returns depends on
            // whether the authenticator has answered by then.
            return answered();
        }

        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> addAccount(String type, String tokenType, String[] features,
                Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            // The authenticator checks that the system is calling, so the uid is the system's only
            // while it runs and is restored in finally.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Process.myPid(), Process.SYSTEM_UID,
                    "android.permission.ACCOUNT_MANAGER");
            try {
                authenticator.addAccount(answering(), type, tokenType, features, options == null ? new Bundle() : options);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            } finally {
                ShadowBinder.setCallingUid(Process.myUid());
            }
            // The authenticator must already have answered with an Intent under KEY_INTENT;
            // otherwise this line throws.
            activity.startActivity((Intent) answer.getParcelable(AccountManager.KEY_INTENT));
            return answered();
        }

        /** The response the authenticator answers to, kept as the answer. */
        private static IAccountAuthenticatorResponse answering() {
            return new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    answer = result;
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int code, String message) {
                    // An error from the authenticator fails the test on the spot.
                    throw new AssertionError(message);
                }
            };
        }

        private static AccountManagerFuture<Bundle> answered() {
            // The future is never cancelled and is always done, because answer is filled in before
            // it is handed out.
            return new AccountManagerFuture<Bundle>() {
                @Override
                public boolean cancel(boolean interrupt) {
                    return false;
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public boolean isDone() {
                    return true;
                }

                @Override
                public Bundle getResult() {
                    return answer;
                }

                @Override
                public Bundle getResult(long timeout, TimeUnit unit) {
                    return answer;
                }
            };
        }
    }
}
