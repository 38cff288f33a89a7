/*
 * Sets up each Robolectric test as a fresh install. It starts a local server and points the app at
 * it through a system property, switches on Bluetooth, permissions and location, clears the app's
 * static database and analysis buffer, and registers and logs in a user. Screens are driven by
 * hand: show builds an activity from the intent its caller started and stops the caller, recording
 * both in screens and callers. back uses those two maps to destroy a finished screen, hand its
 * result to its caller and resume the caller. run only advances the main looper's clock, while
 * runUntil and tearDown also sleep so the app's own threads get real time.
 */
package com.ralsavik.tcm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.StartActivity;
import com.ralsavik.tcm.activities.pairing.DisclaimerActivity;
import com.ralsavik.tcm.activities.pairing.Pairing1Activity;
import com.ralsavik.tcm.activities.pairing.Pairing2Activity;
import com.ralsavik.tcm.activities.pairing.Pairing3Activity;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.ServerApiBase;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.provider.TcmDatabaseHelper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stub.band.Band;
import stub.server.StubServer;

/**
 * Test helper for the job tests with the band: a fresh install whose user signed up on the server
 * stand-in, Bluetooth on, and the app's screens brought to the front as the system does.
 */
public abstract class BandJobsBase {
    protected static final String PHONE = "0912345678";
    protected static final String ADDRESS = "C0:11:22:33:44:55";
    protected StubServer server;
    protected Application app;
    protected String userId;
    /**
     * Every activity built by startApp or show, mapped to its controller so later steps can pause,
     * stop, restart or destroy it; entries are never removed.
     */
    protected final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();
    /**
     * Each screen shown by show, mapped to the screen it came from (null for none); back reads it
     * to find where the result goes.
     */
    protected final Map<Activity, Activity> callers = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // Set before signedUpUser at the end of setUp, whose calls go to the server this property
        // names.
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        // All three switches are set before any activity starts, so every screen finds Bluetooth,
        // permissions and location already on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // each test is a fresh install: the database and analysis buffer the app keeps in statics
        ReflectionHelpers.setStaticField(TcmDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(AnalysisService.class, "rtBuffer", null);
        // Runs last, after the statics are cleared and the server address is set.
        userId = signedUpUser();
    }

    @After
    public void tearDown() throws InterruptedException {
        // the app's worker threads (analysis, uploads) end before this app and its provider go
        for (int quiet = 0; quiet < 5; quiet = appThreadRunning() ? 0 : quiet + 1) {
            run(200);
            Thread.sleep(20);
        }
        // The property is cleared and the server stopped only once the threads have settled, so
        // late work still finds both in place.
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        server.stop();
    }

    /** A new user signed up on the server and set up in the app (profile, agreement). */
    private String signedUpUser() throws Exception {
        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        // The verify code comes back from the server's own response and is passed straight to
        // verifyAndRegister, which returns the user id and access token.
        RespRequestToken token = auth.verifyAndRegister(PHONE, auth.requestVerifyCode(PHONE).code);
        Account account = new Account(token.user_id, "com.ralsavik.tcm.authaccount");
        // The account is added with no password, and the token is stored under the token type
        // named here.
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "com.ralsavik.tcm.authtoken", token.access_token);
        // Login state, password flag, profile and agreement status 1 are all saved, as the
        // helper's doc says, for a user already set up in the app.
        AccountHelper.login(app, token.user_id, PHONE);
        SharePreference.setLoginState(app, true);
        SharePreference.setPasswordSet(app, true);
        AccountHelper.saveProfile(app, "{\"Name\":\"Lin\",\"Sex\":\"F\"}");
        SharePreference.setAgreementStatus(app, 1);
        return token.user_id;
    }

    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // The calling thread is skipped because its own stack holds this test class, which
                // is under the same package prefix and would otherwise always match.
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.ralsavik.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A user whose band was paired before (as aNewUserPairsTheBand leaves it). */
    protected Band pairedBand() {
        // The same address, name and ID go into preferences and into the Band. The Band's 17 is
        // the version the tests later read back through getDeviceVer and in the live screen's
        // label.
        SharePreference.setBleDevice(app, ADDRESS, "X1 4455", "A1B2C3D4E5F6");
        return new Band(ADDRESS, "X1 4455", "A1B2C3D4E5F6", 17).ownedBy(userId);
    }

    protected Cursor query(String table, String where) {
        // Only a selection is passed, with no projection, arguments or sort order; the caller must
        // close the cursor, as count does.
        return app.getContentResolver().query(Uri.parse("content://com.ralsavik.tcmmodule.provider/" + table),
                null, where, null, null);
    }

    protected int count(String table, String where) {
        try (Cursor c = query(table, where)) {
            return c.getCount();
        }
    }

    /** One wearing's RR intervals, enough for the service to read and analyse. */
    protected static void wearing(Band band, int startTime) {
        int[] rr = new int[900];
        for (int i = 0; i < rr.length; i++) {
            // (i * 37) % 60 stays in 0..59, so the intervals range over 780..839 ms. For example,
            // i = 1 gives 817 and i = 2 gives 794.
            rr[i] = 780 + (i * 37) % 60;
        }
        band.flash.recordRr(startTime, 2000, 0, 0, 64, rr);
    }

    /** The app from its launcher activity to the main screen. */
    protected MainActivity startApp() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity splash = controller.get();
        screens.put(splash, controller);
        // setup() took the launcher through create, start and resume; 5 s of looper time then lets
        // it start the next screen, which next collects.
        run(5000);
        return next(splash, MainActivity.class);
    }

    /** From the start through the main screen's live area to the pairing screen that searches. */
    protected Pairing3Activity pairingScreen() {
        MainActivity main = startApp();
        click(main, R.id.main_live);
        Pairing1Activity pairing1 = next(main, Pairing1Activity.class);
        click(pairing1, R.id.stats_pairing1_start);
        DisclaimerActivity disclaimer = next(pairing1, DisclaimerActivity.class);
        click(disclaimer, R.id.disclaimer_next);
        Pairing2Activity pairing2 = next(disclaimer, Pairing2Activity.class);
        click(pairing2, R.id.stats_pairing2_next);
        return next(pairing2, Pairing3Activity.class);
    }

    /** The screen the intent starts, brought to the front over from (null: none), which stops. */
    protected <T extends Activity> T show(Activity from, Intent intent, Class<T> type) {
        // Fails before anything is built if the intent targets a different class from the one
        // expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        if (from != null) {
            // The previous screen is paused and stopped before the new one is set up.
            screens.get(from).pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.put(controller.get(), controller);
        callers.put(controller.get(), from);
        return controller.get();
    }

    /** The screen the given one started, brought to the front as the system does: the given one stops. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the screen's started queue, so each started
        // screen can be followed once.
        return show(from, shadowOf(from).getNextStartedActivity(), type);
    }

    /** A screen that finished goes; its caller gets its result and comes back to the front. */
    protected Activity back(Activity finished) {
        // Only a screen that called finish can be taken back. Its controller runs pause, stop and
        // destroy before the caller gets the result.
        assertTrue(finished.isFinishing());
        Activity caller = callers.get(finished);
        screens.get(finished).pause().stop().destroy();
        // The finished screen's own starting intent goes with the result, so the caller's result
        // is matched to that request.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // A caller that finished itself on getting the result is not resumed;
        // aNewUserPairsTheBand's loop goes back through it in turn.
        if (!caller.isFinishing()) {
            screens.get(caller).restart().resume();
        }
        return caller;
    }

    protected static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so a click that does
        // nothing fails the test.
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Runs the main looper (and so the app's and band's exchanges) for ms of app time. */
    protected static void run(long ms) {
        // Advances the main looper's clock by ms and runs every task due in that time, without any
        // real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs until the condition holds, giving the app's worker threads real time; fails after ms. */
    protected static void runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        // The condition is checked first, so one that already holds returns at once. Each pass
        // adds 100 ms of looper time and 5 ms of sleep; with ms = 5000 there are 50 passes before
        // t reaches 5000 and the test fails.
        for (long t = 0; !condition.getAsBoolean(); t += 100) {
            assertTrue("timed out", t < ms);
            run(100);
            Thread.sleep(5);
        }
    }

    protected static String text(Activity activity, int id) {
        // The view must be a TextView, or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
