/*
 * Drives the app end to end under Robolectric. A local StubServer stands in for the backend, and
 * FakeWear is bound in place of the wear app's service. Each test walks real activities through
 * Screen, idle and await until the server holds what the app should have uploaded. setUp registers
 * a user and fills the account and preferences so the app starts logged in. tearDown waits for
 * queued AsyncTasks and clears static state before the server stops. Times are Unix seconds
 * counted from local midnight by today(), stepped with HOUR and DAY.
 */
package com.ralsavik.tcm.hwawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.StartActivity;
import com.ralsavik.tcm.activities.pairing.DisclaimerActivity;
import com.ralsavik.tcm.activities.pairing.Pairing1Activity;
import com.ralsavik.tcm.activities.pairing.Pairing2Activity;
import com.ralsavik.tcm.activities.pairing.Pairing3Activity;
import com.ralsavik.tcm.develop.DevelopMainActivity;
import com.ralsavik.tcm.device.DeviceSettingActivity;
import com.ralsavik.tcm.fragments.MissionJobsTest;
import com.ralsavik.tcm.hwawei.pairing.HuaweiAuthActivity;
import com.ralsavik.tcm.hwawei.pairing.HuaweiSetup1Activity;
import com.ralsavik.tcm.hwawei.pairing.HuaweiSetup2Activity;
import com.ralsavik.tcm.hwawei.pairing.HuaweiSetup3Activity;
import com.ralsavik.tcm.hwawei.pairing.HuaweiSetup4Activity;
import com.ralsavik.tcm.hwawei.pairing.HuaweiStartupActivity;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.services.BandService;
import com.ralsavik.tcm.services.DevicePairService;
import com.ralsavik.tcm.services.ServiceHost;
import com.ralsavik.tcmmodule.analysis.models.SleepReport;
import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.managers.TcmSyncAdapter;
import com.ralsavik.tcmmodule.models.task.TaskHwwearIndex;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.provider.TcmDatabaseHelper;
import com.ralsavik.tcmmodule.provider.sleepstate.BandSleepStateCursor;
import com.ralsavik.tcmmodule.provider.sleepstate.BandSleepStateSelection;
import com.ralsavik.tcmmodule.network.ServerApiBase;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.models.RespHwToken;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.wear.service.aidl.CommandCallback;
import com.wear.service.aidl.DataCallback;
import com.wearable.sdk.callback.ScanCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServer;

/** Band setup and Huawei sign-in, and band data collection, with the wear app's service faked. */
@RunWith(RobolectricTestRunner.class)
public class HuaweiJobsTest {
    private static final String PHONE = "0912345678";
    /**
     * Scope the stubbed sign-in grants along with the profile scope; the refusal test leaves it
     * out.
     */
    private static final String HR_SCOPE = "https://www.huawei.com/health/health.hr.readonly";
    /**
     * Redirect the sign-in page's WebViewClient is handed, with the authorization code appended as
     * a query parameter, to finish a sign-in.
     */
    private static final String REDIRECT = "http://redirect.example/SleepServer/oauth_redirect";

    private StubServer server;
    private Application app;
    /**
     * One FakeWear per test instance, so heart-rate, sleep and device data added by one test never
     * reach another; setUp binds it for the wear service component.
     */
    private final FakeWear wear = new FakeWear();
    private String userId;
    private String authToken;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the real port is read back through server.port(), which then goes
        // into the system property the API classes read for their server address.
        server = StubServer.start(0);
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        // Registering wear for this component makes the app's bindService for the wear app's
        // service reach the fake.
        ComponentName wearService = new ComponentName("com.huawei.bone", "com.huawei.hwcommonservice.HWWearCommonService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(wearService), wearService, wear);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        // The verify code is requested and fed straight back, which registers the user on the stub
        // server and yields the id and access token that hwToken and hwwear later use to read back
        // what the app uploaded.
        RespRequestToken token = auth.verifyAndRegister(PHONE, auth.requestVerifyCode(PHONE).code);
        userId = token.user_id;
        authToken = token.access_token;
        // The account and its auth token are put in the AccountManager; the sync adapter tests
        // later pass this account, fetched through AccountHelper.getCurrentAccount, to
        // onPerformSync.
        Account account = new Account(userId, "com.ralsavik.tcm.authaccount");
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "com.ralsavik.tcm.authtoken", authToken);
        // Login, password, profile and agreement are marked done, so StartActivity leads to
        // MainActivity as startApp asserts; kit mode 2 is kept unless a test sets 3.
        AccountHelper.login(app, userId, PHONE);
        SharePreference.setLoginState(app, true);
        SharePreference.setPasswordSet(app, true);
        AccountHelper.saveProfile(app, MissionJobsTest.COMPLETE_PROFILE);
        SharePreference.setAgreementStatus(app, 1);
        SharePreference.setKitMode(app, 2);
    }

    /** Lets the app's tasks end, then drops what the app keeps in statics, so later tests start afresh. */
    @After
    public void tearDown() throws InterruptedException {
        // SERIAL_EXECUTOR runs tasks one after another, so this countdown only runs once every
        // AsyncTask queued before it has finished; the wait is capped at 10 seconds and its result
        // is not checked.
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await(10, TimeUnit.SECONDS);
        // Task periods, the database helper singleton and BandService's static lastWearQueryTime
        // outlive the test in this process; resetting them gives the next test a fresh database
        // and a zeroed query time.
        TaskProgress.clearPeriods(app);
        ReflectionHelpers.setStaticField(TcmDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(BandService.class, "lastWearQueryTime", 0L);
        // Cleared before the server stops, so no later test picks up this server's port.
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void bandSetupSignsInAndHandsTheTokenToTheServer() throws Exception {
        // Runs under the zh-rCN qualifier, the path that opens the web sign-in;
        // outsideChinaSetupSendsTheSimTokenWithoutSignIn runs without it and gets no sign-in page.
        Screen<DeviceSettingActivity> settings = setUpTheBand(startApp());

        String huaweiToken = AccountHelper.getHuaweiToken(app);
        // The stored token must be 32 characters long and equal to the one the server received.
        assertEquals(32, huaweiToken.length());
        assertEquals(huaweiToken, hwToken().hwtoken.at);
        assertEquals(View.VISIBLE, settings.view(R.id.setup_completed_huawei).getVisibility());
    }

    @Test
    @Config(qualifiers = "zh-rCN", shadows = ServiceHost.class)
    public void theDeveloperMenuRefreshesTheExpiredTokenAndSyncsTheCloudWearTime() throws Exception {
        Screen<MainActivity> main = startApp();
        Screen<DeviceSettingActivity> settings = setUpTheBand(main);
        settings.activity.finish();
        settings.returnTo(main);
        String signedIn = AccountHelper.getHuaweiToken(app);
        // the missions begin; yesterday the band sent eight hours of heart rate to Huawei's cloud
        main.click(R.id.main_tab_task);
        // The start button gets its listener only after background loading, so the test waits for
        // the listener before clicking, then waits for the startup panel to go away.
        await(main.view(R.id.task_startup_go)::hasOnClickListeners);
        main.click(R.id.task_startup_go);
        await(() -> main.view(R.id.task_startup).getVisibility() == View.GONE);
        int yesterday = today() - DAY;
        // Readings every 600 seconds from 09:00 to 17:00 yesterday are put in the stub server's
        // cloud heart-rate store in milliseconds: 49 points spanning 480 minutes, the wear time
        // asserted below.
        for (int t = yesterday + 9 * HOUR; t <= yesterday + 17 * HOUR; t += 600) server.huaweiHeartRate(t * 1000L, 70);

        // an hour later the token has expired; the pairing screen, left, has its service's
        // notification open the developer menu
        server.setTimeOffset(HOUR);
        // The pairing flow is walked to Pairing3, which is then only paused and stopped, as when
        // the user leaves it.
        main.click(R.id.main_live);
        Screen<Pairing1Activity> pairing1 = main.next(Pairing1Activity.class);
        pairing1.click(R.id.stats_pairing1_start);
        Screen<DisclaimerActivity> disclaimer = pairing1.next(DisclaimerActivity.class);
        disclaimer.click(R.id.disclaimer_next);
        Screen<Pairing2Activity> pairing2 = disclaimer.next(Pairing2Activity.class);
        pairing2.click(R.id.stats_pairing2_next);
        pairing2.next(Pairing3Activity.class).controller.pause().stop();
        ServiceHost.lastUnbind(DevicePairService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 199's content intent is read back; its last saved intent is the activity a
        // tap shows on top, so DevelopMainActivity is built from it.
        Intent[] tapped = shadowOf(shadowOf(notifications).getNotification(199).contentIntent).getSavedIntents();
        Screen<DevelopMainActivity> develop = new Screen<>(tapped[tapped.length - 1],
                Robolectric.buildActivity(DevelopMainActivity.class, tapped[tapped.length - 1]).setup());

        develop.click(R.id.button_test4);
        // Waits until the server holds a wear index and the sync has stopped, so the token checks
        // below see the final value.
        await(() -> hwwear().length > 0 && !DataSyncTask.isSyncing());
        TaskHwwearIndex uploaded = hwwear()[0];
        // Yesterday's 09:00 to 17:00 readings give 480 minutes, with start and end at the first
        // and last reading's time in seconds.
        assertEquals(8 * 60, uploaded.wear_time);
        assertEquals(yesterday + 9 * HOUR, uploaded.start_time);
        assertEquals(yesterday + 17 * HOUR, uploaded.end_time);
        String refreshed = AccountHelper.getHuaweiToken(app);
        // After the clock moved an hour, the token must have changed, and the server must hold the
        // new one.
        assertNotEquals(signedIn, refreshed);
        assertEquals(refreshed, hwToken().hwtoken.at);
    }

    /** From the main screen: the device setting's Huawei band setup with the sign-in, back to the setting. */
    private Screen<DeviceSettingActivity> setUpTheBand(Screen<MainActivity> main) throws Exception {
        // The whole setup chain is walked; each next() asserts which screen opened and moves the
        // current one to the background.
        main.click(R.id.main_top_sensors);
        main.click(R.id.button_device_setup_start);
        Screen<DeviceSettingActivity> settings = main.next(DeviceSettingActivity.class);
        settings.click(R.id.device_start_huawei);
        Screen<HuaweiStartupActivity> startup = settings.next(HuaweiStartupActivity.class);
        startup.click(R.id.huawei_startup_start);

        Screen<HuaweiSetup1Activity> apps = startup.next(HuaweiSetup1Activity.class);
        // Before installHuaweiApps the install button is visible and Next is disabled; the pause
        // and resume afterwards let the screen check again, and one second of looper time lets it
        // update.
        assertEquals(View.VISIBLE, apps.view(R.id.huawei_apps_bone_install).getVisibility());
        assertTrue(!apps.view(R.id.huawei_apps_next).isEnabled());
        installHuaweiApps();
        apps.controller.pause().resume();
        idle(1);
        apps.click(R.id.huawei_apps_next);

        Screen<HuaweiSetup2Activity> link = apps.next(HuaweiSetup2Activity.class);
        idle(1);
        link.click(R.id.huawei_bone_next);
        Screen<HuaweiSetup3Activity> hr = link.next(HuaweiSetup3Activity.class);
        // Five seconds of looper time pass before Next is tapped, here and on the following
        // screen.
        idle(5);
        hr.click(R.id.huawei_hr_next);
        Screen<HuaweiSetup4Activity> health = hr.next(HuaweiSetup4Activity.class);
        idle(5);
        health.click(R.id.huawei_health_next);

        Screen<HuaweiAuthActivity> signIn = health.next(HuaweiAuthActivity.class);
        WebView page = (WebView) signIn.view(R.id.huawei_auth_web);
        // The sign-in page must have been loaded from the authorize endpoint before the redirect
        // is handed to it.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://login.cloud.huawei.com/oauth2/v2/authorize?"));
        String code = server.huaweiSignIn("https://www.huawei.com/health/profile.readonly " + HR_SCOPE);
        // Handing the redirect with the stub server's code to the page's WebViewClient is how the
        // app receives the code, as when the page navigates there.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, REDIRECT + "?authorization_code=" + code);
        // The activity finishes only after its work with the code is done, so await polls for it
        // instead of a single idle.
        await(() -> signIn.activity.isFinishing());

        // Results flow back in the reverse of the opening order; each returnTo needs the screen
        // above to be finished already, and the final done click is what finishes the health
        // screen.
        signIn.returnTo(health);
        health.click(R.id.huawei_final_done);
        health.returnTo(hr);
        hr.returnTo(link);
        link.returnTo(apps);
        apps.returnTo(startup);
        startup.returnTo(settings);
        return settings;
    }

    @Test
    public void outsideChinaSetupSendsTheSimTokenWithoutSignIn() throws Exception {
        // Built directly with a null intent, so this screen cannot be handed to returnTo; without
        // the zh-rCN qualifier the step after it has no sign-in.
        Screen<HuaweiSetup3Activity> hr = new Screen<>(null, Robolectric.buildActivity(HuaweiSetup3Activity.class).setup());
        idle(5);
        hr.click(R.id.huawei_hr_next);
        // The next screen starts only after background work, so the test polls for a started
        // activity before calling next.
        await(() -> shadowOf(hr.activity).peekNextStartedActivity() != null);

        Screen<HuaweiSetup4Activity> health = hr.next(HuaweiSetup4Activity.class);
        assertEquals(View.VISIBLE, health.view(R.id.huawei_health_success).getVisibility());
        // The literal token "sim" is stored locally and sent to the server.
        assertEquals("sim", AccountHelper.getHuaweiToken(app));
        assertEquals("sim", hwToken().hwtoken.at);
    }

    @Test
    public void aBandTheWearAppDoesNotHaveConnectedKeepsTheSetupWaiting() {
        // Editing the connection status inside the device JSON before the screen starts changes
        // only what the fake reports; the setup keeps Next disabled and shows the device note.
        wear.device = wear.device.replace("\"mConnectionStatus\":2", "\"mConnectionStatus\":3");
        Screen<HuaweiSetup2Activity> link = new Screen<>(null, Robolectric.buildActivity(HuaweiSetup2Activity.class).setup());
        idle(1);
        assertTrue(!link.view(R.id.huawei_bone_next).isEnabled());
        assertEquals(app.getString(R.string.huawei_device_note), ((TextView) link.view(R.id.huawei_bone_note)).getText().toString());
    }

    @Test
    public void aSignInWithoutTheHeartRateScopeIsRefused() throws Exception {
        Screen<HuaweiAuthActivity> signIn = new Screen<>(null, Robolectric.buildActivity(HuaweiAuthActivity.class).setup());
        WebView page = (WebView) signIn.view(R.id.huawei_auth_web);
        // Only the profile scope is granted, without HR_SCOPE.
        String code = server.huaweiSignIn("https://www.huawei.com/health/profile.readonly");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, REDIRECT + "?authorization_code=" + code);
        await(() -> ShadowToast.getLatestToast() != null);

        // The exact toast text is expected, the activity stays open and the sign-in page is loaded
        // again.
        assertEquals("授權不完整，請至少授權讀取心率資料，才能順利進行任務", ShadowToast.getTextOfLatestToast());
        assertTrue(!signIn.activity.isFinishing());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://login.cloud.huawei.com/oauth2/v2/authorize?"));
        // Nothing is stored locally, and the server answers 404 for the user's token, so no token
        // reached it.
        assertEquals("", AccountHelper.getHuaweiToken(app));
        assertEquals(404, hwToken().errcode);
    }

    @Test
    public void bandDataIsReadStoredAndUploaded() throws Exception {
        // Unlike setUp, kit mode 3 is set, the task is marked started and the wear apps are
        // installed before the app runs.
        SharePreference.setKitMode(app, 3);
        SharePreference.setTaskStartup(app, true);
        installHuaweiApps();
        int today = today();
        // Two days ago 09:00 to 17:00 at 68 bpm gives 49 readings and 480 minutes; yesterday 09:00
        // to 13:00 at 72 bpm gives 25 readings and 240 minutes; together they make the 720 minutes
        // asserted below.
        for (int t = today - 2 * DAY + 9 * HOUR; t <= today - 2 * DAY + 17 * HOUR; t += 600) wear.heartRate(t, 68);
        for (int t = today - DAY + 9 * HOUR; t <= today - DAY + 13 * HOUR; t += 600) wear.heartRate(t, 72);
        // The night two days ago: the service asks for one day of sleep RR at a time, in windows
        // ending at noon, and before noon it steps two days at a time, so last night may be left.
        int asleep = today - 2 * DAY - HOUR;
        // asleep is 23:00 on the evening before that day; the first state lasts 3 hours with RR
        // 900 and 950, and the second lasts 5 more hours with 1000, 980 and 1010, so the night
        // spans 8 hours.
        wear.sleep(asleep, asleep + 3 * HOUR, 2, 900, 950);
        wear.sleep(asleep + 3 * HOUR, asleep + 8 * HOUR, 1, 1000, 980, 1010);
        ContentDbHelper.insertSleepReport(app, new SleepReportContent(asleep, day(today - 2 * DAY), asleep + 1200,
                asleep + 8 * HOUR - 1200, new SleepReport(90, 80, 5, asleep, 20, 90, 420, 90, 250, 80, 3), "L84", 58));

        // BandService is created and registered before the app starts, so the main screen's bind
        // reaches this instance.
        startBandServiceAsTheSystemDoes();
        Screen<MainActivity> main = startApp();
        // Waits for a stored raw row, a finished sync and a wear index on the server.
        await(() -> rows("rawdata") > 0 && !DataSyncTask.isSyncing() && hwwear().length > 0);

        // The percentage comes from mBatteryLevel in FakeWear's device JSON.
        assertEquals("80%", ((TextView) main.view(R.id.main_device_band_battery_percent)).getText().toString());
        TaskHwwearIndex uploaded = hwwear()[0];
        // Starts at the first reading two days ago and ends at yesterday's last one.
        assertEquals(8 * 60 + 4 * 60, uploaded.wear_time);
        assertEquals(today - 2 * DAY + 9 * HOUR, uploaded.start_time);
        assertEquals(today - DAY + 13 * HOUR, uploaded.end_time);
        // Both sleep states end up in a single stored row covering the night from 23:00 to 07:00.
        BandSleepStateCursor night = new BandSleepStateSelection().query(app.getContentResolver(), null);
        assertEquals(1, night.getCount());
        night.moveToFirst();
        assertEquals(asleep, night.getStartTime());
        assertEquals(asleep + 8 * HOUR, night.getEndTime());
        night.close();
        assertEquals(1, rows("rawdata"));

        // The sync adapter is run directly on the test thread, so the raw row is on the server
        // when it returns.
        new TcmSyncAdapter(app, true).onPerformSync(AccountHelper.getCurrentAccount(app), new Bundle(),
                "com.ralsavik.tcmmodule.provider", null, new SyncResult());
        List<String> raw = server.rawUploads(userId);
        assertEquals(1, raw.size());
        assertTrue(raw.get(0), raw.get(0).contains("\"device_id\":\"AA:BB:CC:DD:EE:FF\""));
        // Each state adds 9 status bytes (two 4-byte times and a 1-byte state), and the five RR
        // values add 2 bytes each, so 8 + 2×9 + 5×2 = 36 bytes are expected.
        assertTrue(raw.get(0), raw.get(0).contains("\"raw_bytes\":" + (8 + 2 * 9 + 5 * 2)));
    }

    @Test
    public void aDayWithoutTheBandKeepsTheWearTimeOfTheDayAfter() throws Exception {
        SharePreference.setKitMode(app, 3);
        SharePreference.setTaskStartup(app, true);
        installHuaweiApps();
        int today = today();
        // worn three days ago, left off the day after, worn again yesterday
        for (int t = today - 3 * DAY + 9 * HOUR; t <= today - 3 * DAY + 17 * HOUR; t += 600) wear.heartRate(t, 68);
        for (int t = today - DAY + 9 * HOUR; t <= today - DAY + 13 * HOUR; t += 600) wear.heartRate(t, 72);

        startBandServiceAsTheSystemDoes();
        startApp();
        await(() -> hwwear().length > 0 && !DataSyncTask.isSyncing());

        TaskHwwearIndex uploaded = hwwear()[0];
        assertEquals(8 * 60 + 4 * 60, uploaded.wear_time);
        assertEquals(today - DAY + 13 * HOUR, uploaded.end_time);
    }

    // ---- driving the app --------------------------------------------------------------------

    /** One screen the app opened, with the intent that opened it. */
    private static final class Screen<T extends Activity> {
        /**
         * The intent that started this screen, which returnTo needs to match the caller's request;
         * it is null for screens built directly.
         */
        final Intent intent;
        final ActivityController<T> controller;
        final T activity;

        Screen(Intent intent, ActivityController<T> controller) {
            this.intent = intent;
            this.controller = controller;
            this.activity = controller.get();
        }

        View view(int id) {
            return activity.findViewById(id);
        }

        void click(int id) {
            // A zero-second idle runs what the click posted to the main looper without moving the
            // clock.
            view(id).performClick();
            idle(0);
        }

        /** The screen this one opened last; this one goes to the background. */
        <C extends Activity> Screen<C> next(Class<C> type) {
            // Posted work runs first, so a startActivity posted by a click has happened.
            // getNextStartedActivity also removes the intent, so each started activity is taken
            // only once. A wrong or missing activity fails the class-name check.
            idle(0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(type.getName(), next == null ? null : next.getComponent().getClassName());
            Screen<C> screen = new Screen<>(next, Robolectric.buildActivity(type, next).setup());
            // The new screen is created and resumed before this one is paused and stopped.
            controller.pause().stop();
            return screen;
        }

        /** Hands this finished screen's result to the screen that opened it, which comes back. */
        void returnTo(Screen<?> caller) {
            assertTrue(activity.getClass().getSimpleName() + " finished", activity.isFinishing());
            // The caller is restarted, given the result and then resumed; receiveResult uses the
            // intent this screen was started with to find the caller's request code.
            caller.controller.restart();
            shadowOf(caller.activity).receiveResult(intent, shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
            caller.controller.resume();
            idle(0);
        }
    }

    private Screen<MainActivity> startApp() {
        // The splash screen gets five seconds of looper time to run its delayed start and must
        // then have opened MainActivity.
        Screen<StartActivity> splash = new Screen<>(null, Robolectric.buildActivity(StartActivity.class).setup());
        idle(5);
        return splash.next(MainActivity.class);
    }

    private static void idle(int seconds) {
        // Advances the paused main looper by this much virtual time, running everything due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper while background work (tasks, syncs) goes on, until the condition holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 2400 rounds of 25 ms real sleep, which lets background threads progress, plus
        // 100 ms of looper time: about a minute of real time and 240 virtual seconds before "timed
        // out" fails.
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Seconds, the unit of the app's timestamps and of FakeWear's times.
     */
    private static final int HOUR = 3600;
    private static final int DAY = 24 * HOUR;

    /** Local midnight today, in seconds. */
    private static int today() {
        // Milliseconds are not cleared, but the integer division by 1000 drops them, so the result
        // is midnight's exact second.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        return (int) (day.getTimeInMillis() / 1000);
    }

    private static String day(int time) {
        // Date string in the default time zone, the form given to insertSleepReport.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time * 1000L));
    }

    private int rows(String table) {
        // Row count of a provider table, queried by its path; the cursor is closed before
        // returning.
        Cursor c = app.getContentResolver().query(
                Uri.parse("content://com.ralsavik.tcmmodule.provider/" + table), null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The Huawei token the server holds for the user. */
    private RespHwToken hwToken() throws IOException {
        // Uses the user's access token from setUp, so it reads what the app's uploads left on the
        // server.
        ServerApiSyncData api = new ServerApiSyncData();
        api.setToken(authToken);
        return api.getHwToken(userId);
    }

    /** The band wear indexes the server holds for the user. */
    private TaskHwwearIndex[] hwwear() {
        ServerApiSyncData api = new ServerApiSyncData();
        api.setToken(authToken);
        try {
            // A null array becomes an empty one, so hwwear().length can be polled before any
            // upload; IOException is wrapped because BooleanSupplier cannot throw it.
            TaskHwwearIndex[] all = api.downloadTaskHwwearIndex(userId, "0").task_hwwearindex;
            return all == null ? new TaskHwwearIndex[0] : all;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Android creates BandService for the activity that binds it. */
    private void startBandServiceAsTheSystemDoes() {
        Intent intent = new Intent(app, BandService.class);
        // The service is created and its binder registered for this intent, so every bindService
        // with it gets this same instance.
        IBinder binder = Robolectric.buildService(BandService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** The user installs Huawei Wear and Huawei Health: each gets a launcher activity. */
    private void installHuaweiApps() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Each package gets a launcher activity named pkg + ".Launcher" with a MAIN/LAUNCHER
        // filter, so lookups for a launcher activity of either package find one.
        for (String pkg : new String[] {"com.huawei.bone", "com.huawei.health"}) {
            ComponentName launcher = new ComponentName(pkg, pkg + ".Launcher");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addActivityIfNotPresent(launcher);
            pm.addIntentFilterForActivity(launcher, filter);
        }
    }

    // ---- the Huawei Wear app's service ------------------------------------------------------

    /**
     * The wear app's service as the test feeds it: the band it is linked to (as the SDK's status
     * JSON), heart-rate readings and sleep states with their RR bytes. Each request is answered
     * from what falls in its time span, later on the main thread, as binder callbacks come.
     */
    static final class FakeWear extends com.a.a.b_2.a_2 {
        /**
         * Answer to device queries: mBatteryLevel gives the 80% shown, mDeviceID shows up in the
         * raw upload, and one test edits mConnectionStatus in place before a screen reads it.
         */
        String device = "{\"mBatteryLevel\":80,\"mConnectionStatus\":2,\"mDeviceID\":\"AA:BB:CC:DD:EE:FF\",\"mDeviceType\":8}";
        /**
         * Pairs of {time in seconds, bpm}.
         */
        private final List<int[]> heartRate = new ArrayList<>();
        private final List<int[]> sleep = new ArrayList<>();
        /**
         * Every answer is posted through this handler, so it arrives only when the test runs the
         * main looper.
         */
        private final Handler main = new Handler(Looper.getMainLooper());

        void heartRate(int time, int bpm) {
            heartRate.add(new int[] {time, bpm});
        }

        /** A sleep state over [start, end] (seconds) and the RR intervals (ms) read in it. */
        void sleep(int start, int end, int state, int... rr) {
            // For example, sleep(s, e, 2, 900, 950) stores {s, e, 2, 900, 950}.
            int[] record = new int[3 + rr.length];
            record[0] = start;
            record[1] = end;
            record[2] = state;
            System.arraycopy(rr, 0, record, 3, rr.length);
            sleep.add(record);
        }

        private final com.a.a.a_2.a_3 data = new com.a.a.a_2.a_3() {
            @Override
            public void a(final com.a.a.a.b_2 callback) {
                main.post(() -> {
                    // Scan listeners get the JSON as a scan result; any other callback is taken to
                    // be a CommandCallback.
                    if (callback instanceof ScanCallback.ScanListener) {
                        ((ScanCallback.ScanListener) callback).onScanResult(0, device);
                    } else {
                        result((CommandCallback) callback, device);
                    }
                });
            }

            @Override
            public void a(long startTime, long endTime, final com.a.a.a.b_2 callback) {
                JsonArray points = new JsonArray();
                for (int[] p : heartRate) {
                    // Times are kept in seconds but the window is in milliseconds; the end is
                    // exclusive, so a reading exactly at endTime falls in the next window.
                    if (p[0] * 1000L >= startTime && p[0] * 1000L < endTime) {
                        JsonObject o = new JsonObject();
                        // Each point's "hrp" value reads "time,0,bpm", for example "t,0,68".
                        o.addProperty("hrp", p[0] + ",0," + p[1]);
                        points.add(o);
                    }
                }
                // The array is built now but delivered later on the main thread.
                main.post(() -> result((CommandCallback) callback, points.toString()));
            }

            @Override
            public void a(long startTime, long endTime, final com.a.a.a.a_2 callback) {
                ByteArrayOutputStream status = new ByteArrayOutputStream();
                ByteArrayOutputStream rr = new ByteArrayOutputStream();
                for (int[] s : sleep) {
                    // Only a state's start picks the window, so a state reaching past endTime is
                    // still sent whole.
                    if (s[0] * 1000L >= startTime && s[0] * 1000L < endTime) {
                        // Each state adds 9 bytes to the status stream; its RR values go to a
                        // separate stream, 2 bytes each.
                        write(status, s[0], 4);
                        write(status, s[1], 4);
                        write(status, s[2], 1);
                        for (int i = 3; i < s.length; i++) write(rr, s[i], 2);
                    }
                }
                JsonObject o = new JsonObject();
                // Each stream is sent as a JSON array holding one inner array of byte values.
                o.add("mRRDataContent", chunkOf(rr.toByteArray()));
                o.add("mStatusContent", chunkOf(status.toByteArray()));
                String json = o.toString();
                // Ceiling division into 100-character chunks: 250 characters give count 3, with
                // chunks of 100, 100 and 50.
                int count = (json.length() + 99) / 100;
                main.post(() -> {
                    try {
                        DataCallback data = (DataCallback) callback;
                        // With no state in the window, one onData with code 30005 and empty
                        // content is sent, and the chunk loop is skipped.
                        if (status.size() == 0) {
                            data.onData(30005, 0, 0, "");
                        }
                        for (int i = 0; status.size() > 0 && i < count; i++) {
                            // Each chunk carries the total count and its own index, so the
                            // receiver can join them in order.
                            data.onData(0, count, i, json.substring(i * 100, Math.min(json.length(), i * 100 + 100)));
                        }
                    } catch (RemoteException e) {
                        // A RemoteException fails the test instead of being dropped.
                        throw new AssertionError(e);
                    }
                });
            }

            @Override
            public void b(long startTime, long endTime, com.a.a.a.a_2 callback) {
            }
        };

        @Override
        public IBinder a(String packageName, int version) {
            // The same data binder is returned whatever package name and version are asked for.
            return data;
        }

        private static void write(ByteArrayOutputStream out, int value, int bytes) {
            // Writes the low bytes of value, most significant first: 1000 with 2 bytes gives 0x03
            // then 0xE8, since ByteArrayOutputStream.write keeps only the low 8 bits of each
            // shift.
            for (int i = bytes - 1; i >= 0; i--) out.write(value >>> (8 * i));
        }

        private static JsonArray chunkOf(byte[] bytes) {
            JsonArray chunk = new JsonArray();
            // Bytes are added as signed numbers, so 0xE8 appears as -24.
            for (byte b : bytes) chunk.add(b);
            JsonArray chunks = new JsonArray();
            chunks.add(chunk);
            return chunks;
        }

        private static void result(CommandCallback callback, String json) {
            try {
                callback.onResult(0, json);
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        }
    }
}
