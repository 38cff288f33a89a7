package com.ralsavik.tcm.activities.more;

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
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.StartActivity;
import com.ralsavik.tcm.activities.dfu.DfuActivity;
import com.ralsavik.tcm.services.AnalysisService;
import com.ralsavik.tcm.services.ServiceHost;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.ServerApiBase;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.provider.TcmDatabaseHelper;

import java.io.File;
import java.io.IOException;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.band.Band;
import stub.server.StubServer;

/** The firmware update of the band (J17) from the app's start, with the server and band stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceHost.class, FirmwareJobsTest.RootDirectory.class},
        instrumentedPackages = "no.nordicsemi.android.dfu.internal")
public class FirmwareJobsTest {
    private static final String ADDRESS = "C0:11:22:33:44:55";
    private StubServer server;
    private Application app;
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // each test is a fresh install: the database and analysis buffer the app keeps in statics
        ReflectionHelpers.setStaticField(TcmDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(AnalysisService.class, "rtBuffer", null);
        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        RespRequestToken token = auth.verifyAndRegister("0912345678", auth.requestVerifyCode("0912345678").code);
        Account account = new Account(token.user_id, "com.ralsavik.tcm.authaccount");
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "com.ralsavik.tcm.authtoken", token.access_token);
        AccountHelper.login(app, token.user_id, "0912345678");
        SharePreference.setPasswordSet(app, true);
        AccountHelper.saveProfile(app, "{\"Name\":\"Lin\"}");
        SharePreference.setAgreementStatus(app, 1);
        SharePreference.setBleDevice(app, ADDRESS, "X1 4455", "A1B2C3D4E5F6");
        new Band(ADDRESS, "X1 4455", "A1B2C3D4E5F6", 17).ownedBy(token.user_id);
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void aNewFirmwareIsDownloadedAndRunThroughTheBandsBootloader() throws Exception {
        server.setFirmwareVersion(160);
        MainActivity main = startApp(); // its sync reads S34 and downloads fw.zip
        runUntil(() -> SharePreference.getLatestFwVer(app) == 160, 60000);
        View badge = main.findViewById(R.id.main_top_ecg_update_notification);
        runUntil(() -> badge.getVisibility() == View.VISIBLE, 20000);

        X1UpdateActivity update = updateScreen(main);
        assertEquals(app.getString(R.string.x1_update_found_content, "160"), text(update, R.id.x1_update_content));
        DfuActivity dfu = startUpdate(update);
        runUntil(() -> app.getString(R.string.dfu_disconnecting).equals(text(dfu, R.id.dfu_action_text)), 60000);
        assertEquals("100%", text(dfu, R.id.dfu_progress_text));
        runUntil(() -> app.getString(R.string.dfu_completed).equals(text(dfu, R.id.dfu_progress_text)), 30000);
        runUntil(dfu::isFinishing, 5000);

        // back on the main screen, the band runs the image it took: its version is the init packet's
        MainActivity after = next(dfu, MainActivity.class);
        runUntil(() -> SharePreference.getDeviceVer(app) == 160, 20000);
        View newBadge = after.findViewById(R.id.main_top_ecg_update_notification);
        runUntil(() -> newBadge.getVisibility() == View.GONE, 5000);
    }

    @Test
    public void whenTheFirmwareCouldNotBeDownloadedTheUpdateFailsWithTheScreensError() throws Exception {
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:1"); // no server: the sync gets no fw.zip
        DfuActivity dfu = startUpdate(updateScreen(startApp()));
        runUntil(() -> app.getString(R.string.dfu_failed).equals(text(dfu, R.id.dfu_action_text)), 20000);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.dfu_loadfile_error)));
        run(500);
        ArrayList<View> retry = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(retry,
                app.getString(R.string.dfu_failed_retry_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, retry.size());
    }

    /** The app from its launcher activity to the main screen. */
    private MainActivity startApp() {
        ActivityController<StartActivity> splash = Robolectric.buildActivity(StartActivity.class).setup();
        screens.put(splash.get(), splash);
        run(5000);
        return next(splash.get(), MainActivity.class);
    }

    /** From the main screen's device popup through the settings to the update screen, which looks for the band. */
    private X1UpdateActivity updateScreen(MainActivity main) throws Exception {
        main.findViewById(R.id.main_top_sensors).performClick();
        main.findViewById(R.id.main_device_settings).performClick();
        SettingDeviceActivity settings = next(main, SettingDeviceActivity.class);
        run(1000);
        settings.findViewById(R.id.setting_device_update).performClick();
        X1UpdateActivity update = next(settings, X1UpdateActivity.class);
        run(3000);
        return update;
    }

    /** Taps update and confirms twice: the band restarts into its bootloader and the DFU screen opens. */
    private DfuActivity startUpdate(X1UpdateActivity update) throws Exception {
        update.findViewById(R.id.x1_update_button).performClick();
        pressDialogButton(app.getString(android.R.string.ok));
        run(500);
        pressDialogButton(app.getString(R.string.x1_update_notification_yes));
        for (int i = 0; i < 50 && shadowOf(update).peekNextStartedActivity() == null; i++) {
            run(100);
        }
        return next(update, DfuActivity.class);
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        screens.get(from).pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs until the condition holds, giving the app's and the DFU service's threads real time. */
    private static void runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long t = 0; !condition.getAsBoolean(); t += 50) {
            assertTrue("timed out", t < ms);
            run(50);
            Thread.sleep(20);
        }
    }

    private static void pressDialogButton(String label) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !(view instanceof TextView) || !label.contentEquals(((TextView) view).getText()));
        assertTrue(found.get(0).performClick());
    }

    /**
     * Test helper: Android runs an app in /, against which the DFU library resolves the names in a
     * firmware zip (and takes the / off again); the JVM here runs in the project's folder.
     */
    @Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
    public static class RootDirectory {
        @Implementation
        protected String validateFilename(String name, String directory) throws IOException {
            return new File("/", name).getCanonicalPath().substring(1);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
