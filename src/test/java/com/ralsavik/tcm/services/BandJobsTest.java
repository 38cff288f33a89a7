package com.ralsavik.tcm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralsavik.tcm.LiveEcgActivity;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.StartActivity;
import com.ralsavik.tcm.activities.more.DisconnectX1Activity;
import com.ralsavik.tcm.activities.more.SettingDeviceActivity;
import com.ralsavik.tcm.activities.pairing.DisclaimerActivity;
import com.ralsavik.tcm.activities.pairing.Pairing1Activity;
import com.ralsavik.tcm.activities.pairing.Pairing2Activity;
import com.ralsavik.tcm.activities.pairing.Pairing3Activity;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.ServerApiBase;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.provider.TcmDatabaseHelper;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.band.Band;
import stub.server.StubServer;

/** The band jobs (J11, J12, J14, J16) through the app's screens and services, with the band stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class BandJobsTest {
    private static final String PHONE = "0912345678";
    private static final String ADDRESS = "C0:11:22:33:44:55";
    private StubServer server;
    private Application app;
    private String userId;
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();
    private final Map<Activity, Activity> callers = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // each test is a fresh install: the database and analysis buffer the app keeps in statics
        ReflectionHelpers.setStaticField(TcmDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(AnalysisService.class, "rtBuffer", null);
        userId = signedUpUser();
    }

    @After
    public void tearDown() throws InterruptedException {
        // the app's worker threads (analysis, uploads) end before this app and its provider go
        for (int quiet = 0; quiet < 5; quiet = appThreadRunning() ? 0 : quiet + 1) {
            run(200);
            Thread.sleep(20);
        }
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        server.stop();
    }

    /** A new user signed up on the server and set up in the app (profile, agreement). */
    private String signedUpUser() throws Exception {
        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        RespRequestToken token = auth.verifyAndRegister(PHONE, auth.requestVerifyCode(PHONE).code);
        Account account = new Account(token.user_id, "com.ralsavik.tcm.authaccount");
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "com.ralsavik.tcm.authtoken", token.access_token);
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
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.ralsavik.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The app from its launcher activity to the main screen. */
    private MainActivity startApp() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity splash = controller.get();
        screens.put(splash, controller);
        run(5000);
        return next(splash, MainActivity.class);
    }

    /** The screen the given one started, brought to the front as the system does: the given one stops. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        screens.get(from).pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.put(controller.get(), controller);
        callers.put(controller.get(), from);
        return controller.get();
    }

    /** A screen that finished goes; its caller gets its result and comes back to the front. */
    private Activity back(Activity finished) {
        assertTrue(finished.isFinishing());
        Activity caller = callers.get(finished);
        screens.get(finished).pause().stop().destroy();
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        if (!caller.isFinishing()) {
            screens.get(caller).restart().resume();
        }
        return caller;
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Runs the main looper (and so the app's and band's exchanges) for ms of app time. */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs until the condition holds, giving the app's worker threads real time; fails after ms. */
    private static void runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long t = 0; !condition.getAsBoolean(); t += 100) {
            assertTrue("timed out", t < ms);
            run(100);
            Thread.sleep(5);
        }
    }

    /** From the start through the main screen's live area to the pairing screen that searches. */
    private Pairing3Activity pairingScreen() {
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

    /** Clicks the button with the given text in the dialog on screen. */
    private static void pressDialogButton(String label) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !(view instanceof Button) || !label.contentEquals(((Button) view).getText()));
        assertTrue(found.get(0).performClick());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A user whose band was paired before (as aNewUserPairsTheBand leaves it). */
    private Band pairedBand() {
        SharePreference.setBleDevice(app, ADDRESS, "X1 4455", "A1B2C3D4E5F6");
        return new Band(ADDRESS, "X1 4455", "A1B2C3D4E5F6", 17).ownedBy(userId);
    }

    private Cursor query(String table, String where) {
        return app.getContentResolver().query(Uri.parse("content://com.ralsavik.tcmmodule.provider/" + table),
                null, where, null, null);
    }

    private int count(String table, String where) {
        try (Cursor c = query(table, where)) {
            return c.getCount();
        }
    }

    /** The data of the one rawdata record matching where, after its first 12-byte page header. */
    private ByteBuffer raw(String where) {
        try (Cursor c = query("rawdata", where)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            ByteBuffer raw = ByteBuffer.wrap(c.getBlob(c.getColumnIndex("raw")));
            raw.position(12);
            return raw;
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theDeviceServiceReadsTheFlashIntoTheProviderAndHandsItToAnalysis() throws Exception {
        Band band = pairedBand();
        int t0 = (int) (System.currentTimeMillis() / 1000) - 3 * 3600;
        int[] ecg = new int[250 * 20];
        for (int i = 0; i < ecg.length; i++) {
            ecg[i] = (int) (100 * Math.sin(i / 10.0));
        }
        band.flash.recordEcg(t0 + 600, ecg);
        band.flash.button(t0 + 610);
        int[] rr = new int[1500];
        for (int i = 0; i < rr.length; i++) {
            rr[i] = 780 + (i * 37) % 60;
        }
        band.flash.recordRr(t0, 2000, 0, 0, 64, rr);
        byte[] acc = new byte[3 * 20 * 140];
        for (int i = 0; i < acc.length; i += 3) {
            acc[i] = (byte) (i / 3 % 50);
            acc[i + 2] = 64;
        }
        band.flash.recordAcc(t0, acc);

        MainActivity main = startApp();
        // the service drops the saved pages and hands the records to analysis after saving them
        runUntil(() -> count("rawdata", "type=10") == 1 && count("relax_index", null) == 1
                && count("datapages", "ver in (7, 8) or pageindex in (2, 1025)") == 0, 30000);

        assertEquals(17, SharePreference.getDeviceVer(app));
        // the RR record, the ECG after the button press and the accelerometer record, each as made
        assertEquals(rr[0], raw("type=7").getShort() >> 4 & 0xFFF);
        assertEquals(ecg[2106], raw("type=11").getShort());
        ByteBuffer accRecord = raw("type=10");
        for (int i = 0; i < 300; i++) {
            assertEquals(acc[i], accRecord.get());
        }
        assertEquals("the button's ECG read is done", 0, count("read_ecg_index", null));
        assertEquals("pages saved as records are dropped but the last of each", 0,
                count("datapages", "ver in (7, 8) or pageindex in (2, 1025)"));
        assertEquals(1, count("relax_index", null));

        click(main, R.id.main_top_sensors);
        assertEquals("Connected", text(main, R.id.main_device_ecg_stats));
        assertEquals("80%", text(main, R.id.main_device_ecg_battery_percent));
    }

    /** One wearing's RR intervals, enough for the service to read and analyse. */
    private static void wearing(Band band, int startTime) {
        int[] rr = new int[900];
        for (int i = 0; i < rr.length; i++) {
            rr[i] = 780 + (i * 37) % 60;
        }
        band.flash.recordRr(startTime, 2000, 0, 0, 64, rr);
    }

    @Test
    public void theLiveEcgScreenDrawsTheWavePacketsTheBandStreams() throws Exception {
        SharePreference.setEcgEnabled(app, true);
        Band band = pairedBand();
        band.recording = true;
        wearing(band, (int) (System.currentTimeMillis() / 1000) - 3600);
        int[] samples = new int[1000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = i % 200 == 0 ? 1500 : (int) (80 * Math.sin(i / 8.0));
        }
        band.live(samples);

        MainActivity main = startApp();
        runUntil(() -> main.findViewById(R.id.main_live_heart).getVisibility() == View.VISIBLE, 30000);
        click(main, R.id.main_live_heart);
        LiveEcgActivity live = next(main, LiveEcgActivity.class);
        run(1000);

        assertEquals("A1B2C3D4E5F6 ver:17", text(live, R.id.live_device));
        // the view keeps every second sample of the 250 Hz stream
        assertEquals(500, (int) ReflectionHelpers.getField(live.findViewById(R.id.live_ecg), "count"));
        // a beat every 200 samples: 800 ms, 75 bpm
        assertEquals(75, (int) ReflectionHelpers.getField(live.findViewById(R.id.live_heart_text), "targetPosition"));
    }

    @Test
    public void deviceSettingsShowTheFirmwareBadgeSwitchDndAndUnpair() throws Exception {
        server.setFirmwareVersion(18);
        new DataSyncTask(app, AccountHelper.getCurrentAccount(app)).sync((short) 0x200);
        Band band = pairedBand();
        MainActivity main = startApp();
        runUntil(() -> "Connected".equals(text(main, R.id.main_device_ecg_stats)), 10000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_top_ecg_update_notification).getVisibility());

        click(main, R.id.main_top_sensors);
        click(main, R.id.main_device_settings);
        SettingDeviceActivity settings = next(main, SettingDeviceActivity.class);
        run(1000);
        assertEquals("17", text(settings, R.id.setting_device_ver));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_device_update).getVisibility());
        click(settings, R.id.do_not_disturb_switch);
        run(1000);
        assertTrue(band.isDndOn());
        assertTrue(((CompoundButton) settings.findViewById(R.id.do_not_disturb_switch)).isChecked());

        click(settings, R.id.setting_device_disconnect);
        DisconnectX1Activity disconnect = next(settings, DisconnectX1Activity.class);
        run(1000);
        click(disconnect, R.id.disconnect_anyway);
        pressDialogButton(app.getString(R.string.disconnect_x1_disconnect_anyway_dialog_yes));
        run(1000);
        assertEquals(app.getString(R.string.disconnect_x1_disconnect_done), text(ShadowDialog.getLatestDialog(),
                R.id.textview_error_description));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        assertEquals(51, shadowOf(disconnect).getResultCode());
        assertEquals("", SharePreference.getMac(app));
        assertFalse(band.isOwnedBy(userId));
    }

    @Test
    public void aBandAnsweringAnotherOwnersIdIsNotPaired() throws Exception {
        Band band = new Band(ADDRESS, "X1 4455", "A1B2C3D4E5F6", 17).ownedBy("someone-else");
        Pairing3Activity pairing3 = pairingScreen();
        run(21000);

        assertEquals(app.getString(R.string.pairing3_timeout_title),
                text(ShadowDialog.getLatestDialog(), R.id.textview_error_title));
        assertEquals(View.GONE, pairing3.findViewById(R.id.stats_pairing3_success).getVisibility());
        assertEquals("", SharePreference.getMac(app));
        assertTrue(band.isOwnedBy("someone-else"));
    }

    @Test
    public void aNewUserPairsTheBand() throws Exception {
        Band band = new Band(ADDRESS, "X1 4455", "A1B2C3D4E5F6", 17);
        Pairing3Activity pairing3 = pairingScreen();

        runUntil(() -> pairing3.findViewById(R.id.stats_pairing3_confirm).getVisibility() == View.VISIBLE, 5000);
        band.tap();
        runUntil(() -> pairing3.findViewById(R.id.stats_pairing3_success).getVisibility() == View.VISIBLE, 5000);

        assertTrue(band.isOwnedBy(userId));
        assertEquals(ADDRESS, SharePreference.getMac(app));
        assertEquals("X1 4455", SharePreference.getDeviceName(app));
        assertEquals("A1B2C3D4E5F6", SharePreference.getDeviceID(app));
        assertTrue(server.deviceInfo(userId), server.deviceInfo(userId).contains("A1B2C3D4E5F6"));

        // done: back on the main screen, whose device service connects the new band
        click(pairing3, R.id.large_actionable_toast_button);
        Activity screen = pairing3;
        while (!(screen instanceof MainActivity)) {
            screen = back(screen);
        }
        runUntil(() -> SharePreference.getDeviceVer(app) == 17, 10000);
    }
}
