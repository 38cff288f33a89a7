package com.ralsavik.tcm.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.StartActivity;
import com.ralsavik.tcmmodule.analysis.SleepStageCodec;
import com.ralsavik.tcmmodule.analysis.models.SleepReport;
import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.managers.ViewLevelManager;
import com.ralsavik.tcmmodule.models.task.TaskEcgIndex;
import com.ralsavik.tcm.views.DateButton;
import android.widget.ExpandableListView;
import org.robolectric.shadows.ShadowDialog;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.ServerApiBase;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.models.UnlockFeatures;
import com.ralsavik.tcm.views.StatsDetail;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.provider.TcmDatabaseHelper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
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
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServer;

/** J20 (daily stats and sharing) and J22 (insights, trends and diagrams) over analysed days stored as the analysis stores them. */
@RunWith(RobolectricTestRunner.class)
public class StatsJobsTest {
    private static final int HOUR = 3600;
    private static final int DAY = 24 * HOUR;

    private StubServer server;
    private Application app;
    private String userId;
    private String authToken;
    private int today;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        server = StubServer.start(0);
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        RespRequestToken token = auth.verifyAndRegister("0912345678", auth.requestVerifyCode("0912345678").code);
        userId = token.user_id;
        authToken = token.access_token;
        Account account = new Account(userId, "com.ralsavik.tcm.authaccount");
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "com.ralsavik.tcm.authtoken", authToken);
        AccountHelper.login(app, userId, "0912345678");
        SharePreference.setLoginState(app, true);
        SharePreference.setPasswordSet(app, true);
        AccountHelper.saveProfile(app, "{\"Name\":\"Lin\",\"Sex\":\"F\"}");
        SharePreference.setAgreementStatus(app, 1);
        SharePreference.setKitMode(app, 1);
        SharePreference.setMac(app, "AA:BB:CC:DD:EE:01");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        today = (int) (day.getTimeInMillis() / 1000);
    }

    @After
    public void tearDown() throws InterruptedException {
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await(10, TimeUnit.SECONDS);
        TaskProgress.clearPeriods(app);
        ReflectionHelpers.setStaticField(TcmDatabaseHelper.class, "instance", null);
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void dailyStatsShowEachDaysOwnFigures() throws Exception {
        storeDays();
        MainActivity main = startStats();
        unlockEveryView(main);

        StatsDetail lastNight = showDay(main, today - DAY);
        assertEquals("Resting heart rate: 64bpm", text(lastNight, R.id.stats_detail_relaxation_info_resthr));
        assertEquals("Active 30% · Relaxed 70%", text(lastNight, R.id.stats_detail_body_state));
        assertEquals("6 h 0 min", text(lastNight, R.id.stats_detail_body_worn_time));
        assertEquals("0:00 - 8:00", text(lastNight, R.id.stats_detail_sleep_time_period));
        assertEquals("0min\n(8%)", text(lastNight, R.id.stats_detail_sleep_stage_wake));
        assertPosture(lastNight, "Left side", 62);
        assertEquals("Moderate", text(lastNight, R.id.stats_detail_sleep_score));

        StatsDetail earlier = showDay(main, today - 3 * DAY);
        assertEquals("Resting heart rate: 58bpm", text(earlier, R.id.stats_detail_relaxation_info_resthr));
        assertEquals("Active 60% · Relaxed 40%", text(earlier, R.id.stats_detail_body_state));
        assertEquals("8 h 0 min", text(earlier, R.id.stats_detail_body_worn_time));
        assertEquals("23:00 - 7:00", text(earlier, R.id.stats_detail_sleep_time_period));
        assertEquals("0min\n(2%)", text(earlier, R.id.stats_detail_sleep_stage_wake));
        assertPosture(earlier, "Face up", 41);
        assertEquals("Good", text(earlier, R.id.stats_detail_sleep_score));

        StatsDetail noSleep = showDay(main, today - 4 * DAY);
        assertEquals(View.VISIBLE, noSleep.findViewById(R.id.stats_detail_no_sleep).getVisibility());
        assertEquals(View.GONE, noSleep.findViewById(R.id.stats_detail_sleeps).getVisibility());
        assertEquals("Active 70% · Relaxed 30%", text(noSleep, R.id.stats_detail_body_state));
    }

    @Test
    public void sharingDrawsTheChosenStatsIntoAnImageForTheShareIntent() throws Exception {
        storeDays();
        MainActivity main = startStats();
        unlockEveryView(main);
        showDay(main, today - DAY);
        Intent send = share(main, 1);
        assertEquals("Body state", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] lastNight = Files.readAllBytes(new File(image.getPath()).toPath());
        Bitmap png = BitmapFactory.decodeByteArray(lastNight, 0, lastNight.length);
        assertTrue(png.getWidth() > 0 && png.getHeight() > 0);

        showDay(main, today - 3 * DAY);
        share(main, 1);
        assertTrue(!Arrays.equals(lastNight, Files.readAllBytes(new File(image.getPath()).toPath())));
    }

    /** Shares the chosen item of the day shown; returns the intent handed to the chooser. */
    private Intent share(MainActivity main, int item) {
        main.findViewById(R.id.stats_title_share).performClick();
        idle(1);
        RecyclerView items = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.sharing_choose_recycler_view);
        items.getChildAt(item).findViewById(R.id.share_stats_image_view).performClick();
        idle(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.sharing_dialog_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    // ---- the stored days and the stats screen -----------------------------------------------

    /**
     * Four analysed days, stored as the analysis stores them (relax index, task ECG index, sleep
     * report), after which it updates the view levels: the oldest day has no sleep.
     */
    private void storeDays() {
        storeDay(today - 4 * DAY, 9, 8, 66, 30, 0, null, 0, 0, null);
        storeDay(today - 3 * DAY, 9, 8, 70, 40, -1, "W5,L120,D90,L120,R60,L80,W5", 58, 82, "U200,L150,R130");
        storeDay(today - 2 * DAY, 9, 8, 72, 50, -1, "W5,L120,D90,L120,R60,L80,W5", 60, 76, "U200,L150,R130");
        storeDay(today - DAY, 10, 6, 85, 70, 0, "W10,L200,D30,L150,R60,W30", 64, 61, "D100,L300,R80");
        ViewLevelManager.updateRiViewLevel(app);
        ViewLevelManager.updateSleepViewLevel(app);
    }

    /** A relax index over [from, from + hours) and the night's sleep report, starting at sleepHour (from midnight). */
    private void storeDay(int midnight, int from, int hours, int hr, int relax, int sleepHour, String stages,
                          int restHr, float quality, String postures) {
        byte[] hrs = new byte[hours * 12];
        byte[] ris = new byte[hours * 12];
        Arrays.fill(hrs, (byte) hr);
        Arrays.fill(ris, (byte) relax);
        String date = day(midnight);
        int start = midnight + from * HOUR;
        int now = (int) (System.currentTimeMillis() / 1000);
        ContentDbHelper.insertRelaxIndex(app, new RelaxIndex(now, date, date, start, start + hours * HOUR, 5,
                Base64.encodeToString(hrs, Base64.NO_WRAP), ris));
        int[] codes = stages == null ? new int[0] : SleepStageCodec.decode(stages);
        ContentDbHelper.insertTaskEcgIndex(app, new TaskEcgIndex(0, "AA:BB:CC:DD:EE:01", date, hours * 60 + codes.length, start));
        if (stages == null) return;
        int asleep = midnight + sleepHour * HOUR;
        SleepReportContent report = new SleepReportContent(now, date, asleep, asleep + codes.length * 60,
                new SleepReport(90, quality, 5, asleep, 12, 92, codes.length, 90, 250, 60, 3), stages, restHr);
        report.setPostures(postures);
        ContentDbHelper.insertSleepReport(app, report);
    }

    /** Opens the app on the stats tab as a new user: the startup panel, then the unlock notice. */
    private MainActivity startStats() throws InterruptedException {
        MainActivity main = startApp();
        main.findViewById(R.id.stats_startup_go).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        idle(1);
        return main;
    }

    /** Taps every row of the day and night groups that offers an unlock, as the levels allow. */
    private void unlockEveryView(MainActivity main) throws Exception {
        ExpandableListView groups = (ExpandableListView) main.findViewById(R.id.stats_expandable_list_view);
        for (int g = 0; g < 2; g++) {
            groups.expandGroup(g);
            for (int i = 0; i < groups.getExpandableListAdapter().getChildrenCount(g); i++) {
                groups.getExpandableListAdapter().getChildView(g, i, false, null, groups).performClick();
                String unlocked = "1 " + SharePreference.getRiViewUnlock(app) + " " + SharePreference.getSleepViewUnlock(app);
                await(() -> mirroredUnlocks().equals(unlocked));
            }
        }
        assertEquals("1 3 3", mirroredUnlocks());
    }

    /** The unlock levels the server holds for the user (S12): report, RI view, sleep view. */
    private String mirroredUnlocks() {
        ServerApiSyncData api = new ServerApiSyncData();
        api.setToken(authToken);
        try {
            UnlockFeatures f = api.getUnlockFeatures(userId).unlock_features;
            return f.report_unlocked + " " + f.ri_unlocked + " " + f.sleep_unlocked;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Taps the day's date button and returns the detail it shows. */
    private StatsDetail showDay(MainActivity main, int midnight) throws InterruptedException {
        ViewGroup dates = (ViewGroup) main.findViewById(R.id.stats_data_dates);
        ViewGroup content = (ViewGroup) main.findViewById(R.id.stats_data_content);
        View old = content.getChildAt(content.getChildCount() - 1);
        for (int i = 0; i < dates.getChildCount(); i++) {
            View button = dates.getChildAt(i);
            if (button instanceof DateButton && ((Calendar) button.getTag()).getTimeInMillis() == midnight * 1000L) {
                button.performClick();
            }
        }
        await(() -> content.getChildAt(content.getChildCount() - 1) != old);
        return (StatsDetail) content.getChildAt(content.getChildCount() - 1);
    }

    private static String text(View screen, int id) {
        View v = screen.findViewById(id);
        if (v instanceof ViewGroup) v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
        return ((TextView) v).getText().toString();
    }

    /** The largest posture and the share (percent) its chart was given. */
    private static void assertPosture(View screen, String name, int percent) {
        View first = screen.findViewById(R.id.stats_detail_sleep_posture1);
        assertEquals(name, text(first, R.id.stats_detail_sleep_posture_title));
        assertEquals(percent, (int) ReflectionHelpers.getField(first.findViewById(R.id.stats_detail_sleep_posture_text), "targetPosition"));
    }

    private static String day(int time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time * 1000L));
    }

    private MainActivity startApp() {
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle(5);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
