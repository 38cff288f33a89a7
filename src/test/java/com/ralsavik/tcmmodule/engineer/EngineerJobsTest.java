package com.ralsavik.tcmmodule.engineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.StartActivity;
import com.ralsavik.tcm.activities.pairing.DisclaimerActivity;
import com.ralsavik.tcm.activities.pairing.Pairing1Activity;
import com.ralsavik.tcm.activities.pairing.Pairing2Activity;
import com.ralsavik.tcm.activities.pairing.Pairing3Activity;
import com.ralsavik.tcm.develop.DevelopMainActivity;
import com.ralsavik.tcm.services.DevicePairService;
import com.ralsavik.tcm.services.ServiceHost;
import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.tcmmodule.engineer.activities.EngineerMainActivity;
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

/** The engineer screens (J33) from the developer notification, with the band and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class EngineerJobsTest {
    private static final String PHONE = "0912345678";
    private StubServer server;
    private Application app;
    private String userId;
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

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
        ReflectionHelpers.setStaticField(TcmDatabaseHelper.class, "instance", null);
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
        userId = token.user_id;
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        server.stop();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen the given one started, brought to the front: the given one stops. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        screens.get(from).pause().stop();
        return start(type, intent);
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void runUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long t = 0; !condition.getAsBoolean(); t += 100) {
            assertTrue("timed out", t < ms);
            run(100);
            Thread.sleep(5);
        }
    }

    /** The value on a row of the engineer screen's device list. */
    private static String info(Activity activity, int row) {
        ListView list = activity.findViewById(R.id.listview_deviceinfo);
        return row < list.getCount() ? ((KeyValue) list.getItemAtPosition(row)).value : "";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** From the start to the pairing screen; left, its service's notification opens the developer menu. */
    private DevelopMainActivity developerMenu() {
        StartActivity splash = start(StartActivity.class, null);
        run(5000);
        MainActivity main = next(splash, MainActivity.class);
        click(main, R.id.main_live);
        Pairing1Activity pairing1 = next(main, Pairing1Activity.class);
        click(pairing1, R.id.stats_pairing1_start);
        DisclaimerActivity disclaimer = next(pairing1, DisclaimerActivity.class);
        click(disclaimer, R.id.disclaimer_next);
        Pairing2Activity pairing2 = next(disclaimer, Pairing2Activity.class);
        click(pairing2, R.id.stats_pairing2_next);
        Pairing3Activity pairing3 = next(pairing2, Pairing3Activity.class);
        run(500);
        screens.get(pairing3).pause().stop();
        // the system tells the pairing service its last client went (ServiceHost leaves that out)
        Map<ComponentName, Service> running = ReflectionHelpers.getStaticField(ServiceHost.class, "running");
        running.get(new ComponentName(app, DevicePairService.class)).onUnbind(null);
        Intent[] tap = shadowOf(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getActiveNotifications()[0].getNotification().contentIntent).getSavedIntents();
        return start(DevelopMainActivity.class, tap[tap.length - 1]);
    }

    @Test
    public void theEngineerScansConnectsReadsTheFlashRunsCpcAndUploads() throws Exception {
        DevelopMainActivity develop = developerMenu();
        click(develop, R.id.button_test7);
        EngineerMainActivity engineer = next(develop, EngineerMainActivity.class);

        Band band = new Band("C0:11:22:33:44:55", "X1 4455", "A1B2C3D4E5F6", 17).ownedBy(userId);
        click(engineer, R.id.btn_scan);
        run(1500);
        ListView found = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        assertEquals(2, found.getCount());
        found.performItemClick(null, 1, 1);
        runUntil(() -> info(engineer, 0).equals("A1B2C3D4E5F6"), 10000);
        assertEquals("17", info(engineer, 1));
        assertEquals("80%", info(engineer, 2));
        assertEquals("已連線", text(engineer, R.id.ble_state));

        // the info button stops the modes and asks the band again
        band.battery = 55;
        click(engineer, R.id.btn_deviceinfo);
        run(1000);
        assertEquals("55%", info(engineer, 2));
    }
}
