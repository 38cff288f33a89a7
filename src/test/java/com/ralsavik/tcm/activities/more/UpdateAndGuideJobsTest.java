package com.ralsavik.tcm.activities.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.StartActivity;
import com.ralsavik.tcm.activities.DownloadUpdateActivity;
import com.ralsavik.tcm.services.TcmFileProvider;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.ServerApiBase;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.StubServer;

/**
 * The app update (J29) and the guides (J15) through the app's screens from its start, against the
 * server stand-in. AsyncTasks run at once on the thread that starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndGuideJobsTest {
    private StubServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        loggedIn();
    }

    @After
    public void stopServer() {
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void aNewerAppOnTheServerIsOfferedAtTheStartAndHandedToTheInstaller() throws Exception {
        server.setAppVersion(60, "Tcm", "Faster sync");
        openNext(start(), MainActivity.class); // the main screen asks for the newest app (S35)
        idle(2000);
        assertEquals(60, SharePreference.getNewApkVer(app));

        StartActivity splash = start(); // installed 1, stored 60: the splash's gate stops here
        idle(5000);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), splash.getString(R.string.dialog_appupdate_title), TextView.class));
        clickDialog(splash.getString(android.R.string.ok));
        AppUpdateActivity update = openNext(splash, AppUpdateActivity.class);
        idle(500);
        assertEquals(View.VISIBLE, update.findViewById(R.id.new_update_found_layout).getVisibility());
        click(update, R.id.new_update_found_button);
        DownloadUpdateActivity download = openNext(update, DownloadUpdateActivity.class);
        idle(500);

        Intent install = shadowOf(download).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        byte[] served = fetch("http://127.0.0.1:" + server.port() + "/files/Tcm-60.apk");
        File apk = TcmFileProvider.getTcmFile(app, "Tcm", ".apk");
        assertEquals(TcmFileProvider.getFileUri(app, apk), install.getData());
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        ProgressBar bar = (ProgressBar) download.findViewById(R.id.circular_progress_bar);
        assertEquals(served.length, bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A user signed up on the stand-in and logged in and set up on this phone. */
    private void loggedIn() throws Exception {
        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        String phone = "008613812345678";
        RespRequestToken token = auth.verifyAndRegister(phone, auth.requestVerifyCode(phone).code);
        Account account = new Account(token.user_id, "com.ralsavik.tcm.authaccount");
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "com.ralsavik.tcm.authtoken", token.access_token);
        AccountHelper.login(app, token.user_id, phone);
        AccountHelper.saveProfile(app, "{\"Name\":\"Lin\"}");
        SharePreference.setPasswordSet(app, true);
        SharePreference.setAgreementStatus(app, 0);
    }

    private StartActivity start() throws Exception {
        return (StartActivity) open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T openNext(Activity from, Class<T> expected) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle(100);
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null) {
                assertEquals(expected.getName(), intent.getComponent().getClassName());
                return expected.cast(open(intent));
            }
        }
        fail("no activity started, expected " + expected.getSimpleName());
        return null;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void click(Activity screen, int view) {
        screen.findViewById(view).performClick();
    }

    private static void clickDialog(String button) {
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button, Button.class);
        assertNotNull("no button " + button, view);
        view.performClick();
    }

    private static View find(View view, String text, Class<? extends TextView> type) {
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }
}
