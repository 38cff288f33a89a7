/*
 * Runs the app update flow and the in-app guides from the launcher screen against a StubServer on
 * a free local port. Before each test the server is started, its address goes into the system
 * property the server API reads, AsyncTasks are made to run inline, and a user is registered
 * through the real authentication calls and logged in. The tests then drive screens through small
 * helpers. openNext polls the main looper for the next started activity and builds it.
 * returnResult feeds a finished screen's result code and data back to its parent. After each test
 * the property is cleared and the server stopped, so later test classes do not reach a dead port.
 */
package com.ralsavik.tcm.activities.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.StartActivity;
import com.ralsavik.tcm.activities.DownloadUpdateActivity;
import com.ralsavik.tcm.activities.how.How1Activity;
import com.ralsavik.tcm.activities.how.How2Activity;
import com.ralsavik.tcm.activities.how.How3Activity;
import com.ralsavik.tcm.activities.how.How4Activity;
import com.ralsavik.tcm.activities.how.How5Activity;
import com.ralsavik.tcm.activities.more.devicetutorial.DeviceTutorialActivity;
import com.ralsavik.tcm.activities.more.devicetutorial.LightCodeTutorialActivity;
import com.ralsavik.tcm.activities.more.devicetutorial.OtherScenarioTutorialActivity;
import com.ralsavik.tcm.activities.more.devicetutorial.SoundTutorialActivity;
import com.ralsavik.tcm.activities.more.devicetutorial.WarningActivity;
import com.ralsavik.tcm.activities.observation.JournalActivity;
import com.ralsavik.tcm.services.RtMonitorService;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.StubServer;

/**
 * The app update and the guides through the app's screens from its start, against the
 * server stand-in. AsyncTasks run at once on the thread that starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndGuideJobsTest {
    /**
     * Started anew for each test on port 0, so the operating system picks a free port, which is
     * then read back through port().
     */
    private StubServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        // The server must be running before loggedIn, which registers the user over the network.
        server = StubServer.start(0);
        // The app's API classes take their host from this property, so it must be set before any
        // request, including the registration in loggedIn below.
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        // With the executor replaced by Runnable::run, doInBackground runs at once on the caller,
        // so results are in place when execute returns rather than after a later looper step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted up front so the app does not stop on permission prompts, which the tests never
        // answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        loggedIn();
    }

    @After
    public void stopServer() {
        // Cleared before stopping the server so no later test inherits this port.
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void aNewerAppOnTheServerIsOfferedAtTheStartAndHandedToTheInstaller() throws Exception {
        // The server now reports version 60 with the given name and note; the file it serves for
        // download is named from these values, as fetch below shows with Tcm-60.apk.
        server.setAppVersion(60, "Tcm", "Faster sync");
        // This first run only needs the main screen to query the server; the check below reads
        // what it stored.
        openNext(start(), MainActivity.class); // the main screen asks for the newest app
        idle(2000);
        assertEquals(60, SharePreference.getNewApkVer(app));

        // A second launch: now the stored newer version makes the splash show the update dialog
        // instead of moving on.
        StartActivity splash = start(); // installed 1, stored 60: the splash's gate stops here
        idle(5000);
        // find walks the latest dialog's views for a TextView whose text equals the title exactly,
        // so a title shown only as part of another text would fail this.
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), splash.getString(R.string.dialog_appupdate_title), TextView.class));
        clickDialog(splash.getString(android.R.string.ok));
        AppUpdateActivity update = openNext(splash, AppUpdateActivity.class);
        idle(500);
        assertEquals(View.VISIBLE, update.findViewById(R.id.new_update_found_layout).getVisibility());
        click(update, R.id.new_update_found_button);
        DownloadUpdateActivity download = openNext(update, DownloadUpdateActivity.class);
        idle(500);

        // The download screen starts the installer for a result; taking it with
        // getNextStartedActivityForResult also confirms it was started that way and not with
        // startActivity.
        Intent install = shadowOf(download).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The bytes are fetched straight from the server so the saved file can be compared with
        // exactly what was served.
        byte[] served = fetch("http://127.0.0.1:" + server.port() + "/files/Tcm-60.apk");
        File apk = TcmFileProvider.getTcmFile(app, "Tcm", ".apk");
        // The installer must get the file provider's URI for the saved file, not a file path.
        assertEquals(TcmFileProvider.getFileUri(app, apk), install.getData());
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        ProgressBar bar = (ProgressBar) download.findViewById(R.id.circular_progress_bar);
        // The progress bar's maximum is the byte count, so a finished download leaves progress
        // equal to maximum.
        assertEquals(served.length, bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
    }

    @Test
    public void theGuidesOpenFromMoreWithTheirAnimationsAndTheirResultsLeadOn() throws Exception {
        // With frames paused, the guide steps' endless animations cannot keep the looper busy, so
        // idle calls return.
        ShadowChoreographer.setPaused(true); // frames (the steps' looping animations) run only as the test's clock moves
        // How5 binds to this service, so a real instance is built and its binder registered for
        // this exact intent; bindService with it then connects to that binder.
        Intent monitor = new Intent(app, RtMonitorService.class); // the band's service runs (How5 binds to it)
        IBinder binder = Robolectric.buildService(RtMonitorService.class, monitor).create().get().onBind(monitor);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(monitor, monitor.getComponent(), binder);
        MainActivity main = openNext(start(), MainActivity.class);
        click(main, R.id.main_tab_more);
        idle(500);
        click(main, R.id.more_tutorial_device);
        DeviceTutorialActivity device = openNext(main, DeviceTutorialActivity.class);
        ListView topics = (ListView) device.findViewById(R.id.list_view_device_tutorial);
        // Each topic must open its screen, and where a list id is given, that list must have rows;
        // 0 skips the list check for screens without one.
        assertListOpens(device, topics, R.string.device_tutorial_light_code, LightCodeTutorialActivity.class, R.id.light_code_listview);
        assertListOpens(device, topics, R.string.device_tutorial_sound, SoundTutorialActivity.class, R.id.sound_listview);
        assertListOpens(device, topics, R.string.device_tutorial_other_scenario, OtherScenarioTutorialActivity.class, R.id.other_scenario_listview);
        assertListOpens(device, topics, R.string.device_tutorial_warning, WarningActivity.class, 0);

        // Wearing guide: How1 (after its warning) to How5, each step with its animation.
        How1Activity how1 = (How1Activity) assertListOpens(device, topics, R.string.device_tutorial_wear_x1, How1Activity.class, 0);
        // Next first shows a warning dialog, and only its OK button starts How2.
        click(how1, R.id.how1_next);
        clickDialog(how1.getString(R.string.how1_warning_ok));
        Activity how2 = openNext(how1, How2Activity.class);
        assertAnimationLoads(how2);
        click(how2, R.id.how2_light);
        idle(500);
        // The light button opens a dialog; it is taken as the latest one and must close through
        // its own close button.
        Dialog light = ShadowDialog.getLatestDialog();
        assertTrue(light.isShowing());
        light.findViewById(R.id.fragment_light_close).performClick();
        assertFalse(light.isShowing());
        click(how2, R.id.how2_next);
        Activity how3 = openNext(how2, How3Activity.class);
        assertAnimationLoads(how3);
        how3.onBackPressed(); // 100: one step back, How2 stays
        // How3 went back, so How2 must stay open when it receives the result.
        returnResult(how3, how2);
        assertFalse(how2.isFinishing());
        click(how2, R.id.how2_next);
        how3 = openNext(how2, How3Activity.class);
        click(how3, R.id.how3_next);
        Activity how4 = openNext(how3, How4Activity.class);
        assertAnimationLoads(how4);
        click(how4, R.id.how4_next);
        Activity how5 = openNext(how4, How5Activity.class);
        assertAnimationLoads(how5);
        // From here each step's result is passed down the chain in order, How5 to How1, and each
        // must be finishing when it hands its result on.
        click(how5, R.id.how5_next); // RESULT_OK closes every step
        returnResult(how5, how4);
        returnResult(how4, how3);
        returnResult(how3, how2);
        returnResult(how2, how1);
        assertTrue(how1.isFinishing());
        // The RESULT_OK from How5 reaches How1 through every step and ends as How1's own result.
        assertEquals(Activity.RESULT_OK, shadowOf(how1).getResultCode());

        // App tutorial: its result codes switch the main screen's page or open the journal.
        assertAppTutorialLeads(main, R.string.app_tutorial_mission, 1);
        assertAppTutorialLeads(main, R.string.app_tutorial_lab, 2);
        assertAppTutorialLeads(main, R.string.app_tutorial_journal, 0);
        assertEquals(JournalActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A user signed up on the stand-in and logged in and set up on this phone. */
    private void loggedIn() throws Exception {
        // The code from requestVerifyCode is fed straight back into verifyAndRegister, so the user
        // exists on the server and the returned token is valid for later calls.
        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        String phone = "008613812345678";
        RespRequestToken token = auth.verifyAndRegister(phone, auth.requestVerifyCode(phone).code);
        // The account and auth token are stored in AccountManager under the app's account and
        // token type strings, where the app looks up the current user.
        Account account = new Account(token.user_id, "com.ralsavik.tcm.authaccount");
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "com.ralsavik.tcm.authtoken", token.access_token);
        AccountHelper.login(app, token.user_id, phone);
        AccountHelper.saveProfile(app, "{\"Name\":\"Lin\"}");
        SharePreference.setPasswordSet(app, true);
        // With the password and agreement state already set, the start screen goes on without
        // asking for them.
        SharePreference.setAgreementStatus(app, 0);
    }

    /** Taps the row that reads the given text. */
    private static void pick(Activity screen, ListView list, int text) {
        // Compares the label with each adapter item by equals, so the adapter's items must be the
        // plain strings; the row index is passed as both position and id.
        for (int row = 0; row < list.getCount(); row++) {
            if (screen.getString(text).equals(list.getItemAtPosition(row))) {
                list.performItemClick(list.getChildAt(row), row, row);
                return;
            }
        }
        // Reached only when no row matched, so a missing topic fails with its text.
        fail("no row " + screen.getString(text));
    }

    private Activity assertListOpens(Activity screen, ListView list, int topic, Class<? extends Activity> expected, int listId) throws Exception {
        pick(screen, list, topic);
        Activity opened = openNext(screen, expected);
        // A listId of 0 skips the list check; otherwise the opened screen's list must have at
        // least one row.
        assertTrue(listId == 0 || ((ListView) opened.findViewById(listId)).getCount() > 0);
        return opened;
    }

    private void assertAppTutorialLeads(MainActivity main, int item, int page) throws Exception {
        // The More tab is tapped on each call because the previous tutorial result may have
        // switched the main screen to another page.
        click(main, R.id.main_tab_more);
        idle(500);
        click(main, R.id.more_tutorial_app);
        Activity tutorial = openNext(main, AppTutorialActivity.class);
        pick(tutorial, (ListView) tutorial.findViewById(R.id.list_view_app_tutorial), item);
        // The result switches the page synchronously in onActivityResult, so the page can be read
        // right after.
        returnResult(tutorial, main);
        assertEquals(page, ((ViewPager) main.findViewById(R.id.main_container)).getCurrentItem());
    }

    /** The animation the step names is parsed from its asset (Lottie loads it off the main thread). */
    private static void assertAnimationLoads(Activity step) throws Exception {
        LottieAnimationView view = (LottieAnimationView) step.findViewById(R.id.animation_view);
        // Up to 100 passes of a 20 ms real sleep plus 20 ms of looper time, about 2 s, for the
        // background parse to post its composition back.
        for (int i = 0; i < 100 && view.getComposition() == null; i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertNotNull(view.getComposition());
    }

    /** A finished screen hands its result to the one that started it. */
    private static void returnResult(Activity finished, Activity parent) {
        assertTrue(finished.isFinishing());
        // A fresh intent for the finished screen's class, built so the parent's record of the
        // activity it started can be matched.
        Intent request = new Intent(parent, finished.getClass());
        shadowOf(parent).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private StartActivity start() throws Exception {
        // The package's launch intent names the launcher activity, which here is cast to
        // StartActivity, so a change of launcher breaks this cast.
        return (StartActivity) open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static Activity open(Intent intent) throws Exception {
        // The activity class is taken from the intent's component, so the intent must name an
        // explicit class.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T openNext(Activity from, Class<T> expected) throws Exception {
        // Advances the main looper by up to 100 steps of 100 ms, 10 s in all; the first started
        // activity found must be the expected class or the test fails there.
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
        // Moves the paused main looper's clock forward by millis and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void click(Activity screen, int view) {
        screen.findViewById(view).performClick();
    }

    private static void clickDialog(String button) {
        // Only Button views count, and their text must match exactly.
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button, Button.class);
        assertNotNull("no button " + button, view);
        view.performClick();
    }

    private static View find(View view, String text, Class<? extends TextView> type) {
        // Depth-first search from view: a node matches only if it is of the given type and its
        // text equals text exactly; the first match found is returned, or null.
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
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        }
    }
}
