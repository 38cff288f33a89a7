/*
 * Drives the app end to end under Robolectric against a local stub server. Each test stores seven
 * analysed days directly in the content database, then opens the app through the splash screen
 * onto the stats tab and unlocks every view. It then reads figures off the day detail, the share
 * dialog, and the insight, trend and diagram screens. setUp registers a user on the stub server,
 * puts the account and login preferences in place, and fixes the phone's zone and today's
 * midnight. tearDown drains the serial AsyncTask executor before clearing static state that would
 * otherwise leak into the next test. Database and server work runs off the main thread, so the
 * helpers either advance the main looper by fixed times (idle) or poll until a condition holds
 * (await).
 */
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
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralsavik.chart.animation.TimeFormatter;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.StartActivity;
import com.ralsavik.tcm.activities.about.AboutGraphDayViewActivity;
import com.ralsavik.tcm.activities.about.AboutGraphSleepActivity;
import com.ralsavik.tcm.activities.about.AboutInsightActivity;
import com.ralsavik.tcm.activities.diagrams.RelaxDiagramActivity;
import com.ralsavik.tcm.activities.diagrams.SleepDiagramActivity;
import com.ralsavik.tcm.activities.insights.InsightActivity;
import com.ralsavik.tcm.activities.insights.TrendsBodyStateActivity;
import com.ralsavik.tcm.activities.insights.TrendsRestingActivity;
import com.ralsavik.tcm.activities.insights.TrendsSleepActivity;
import com.ralsavik.tcm.views.DateButton;
import com.ralsavik.tcm.views.StatsDetail;
import com.ralsavik.tcmmodule.analysis.SleepStageCodec;
import com.ralsavik.tcmmodule.analysis.models.SleepReport;
import com.ralsavik.tcmmodule.analysis.models.SleepReportContent;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.managers.ViewLevelManager;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;
import com.ralsavik.tcmmodule.models.task.TaskEcgIndex;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.ServerApiBase;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.network.models.UnlockFeatures;
import com.ralsavik.tcmmodule.provider.TcmDatabaseHelper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServer;

/** Daily stats and sharing, and insights, trends and diagrams, over analysed days stored as the analysis stores them. */
@RunWith(RobolectricTestRunner.class)
public class StatsJobsTest {
    /**
     * All times in the test are Unix seconds, so HOUR and DAY are in seconds; they are multiplied
     * by 1000 only where a Calendar or Date needs milliseconds.
     */
    private static final int HOUR = 3600;
    private static final int DAY = 24 * HOUR;

    private StubServer server;
    private Application app;
    private String userId;
    private String authToken;
    /**
     * Unix seconds of local midnight starting the current day, in the zone setUp chose; every
     * stored day lies a whole number of DAYs before it.
     */
    private int today;
    /**
     * Captured when the instance is built, before setUp changes the default, so tearDown can
     * restore the zone the runner started with.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // The phone is at UTC+0 (London in winter; Reykjavik all year, with no clock change to
        // move the test's days off midnight): records keep their zone as a quarter-hour offset
        // east of UTC, 0 here, and the stats calendar must still count them.
        useZone(TimeZone.getTimeZone("Atlantic/Reykjavik"));
        // The port the stub reports is passed to the app through ServerApiBase's server property,
        // so every later API call, including mirroredUnlocks, reaches this stub.
        server = StubServer.start(0);
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        // The code from requestVerifyCode goes straight into verifyAndRegister, so the user now
        // exists on the stub. Its user id and access token are reused for the account and for
        // direct API reads.
        RespRequestToken token = auth.verifyAndRegister("0912345678", auth.requestVerifyCode("0912345678").code);
        userId = token.user_id;
        authToken = token.access_token;
        // The account gets the server token in AccountManager, alongside AccountHelper's login, so
        // the app finds a signed-in user holding a valid token.
        Account account = new Account(userId, "com.ralsavik.tcm.authaccount");
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "com.ralsavik.tcm.authtoken", authToken);
        AccountHelper.login(app, userId, "0912345678");
        // These preferences mark login, password, agreement, kit mode and a paired device;
        // startApp then asserts that the splash screen moves on to MainActivity.
        SharePreference.setLoginState(app, true);
        SharePreference.setPasswordSet(app, true);
        AccountHelper.saveProfile(app, "{\"Name\":\"Lin\",\"Sex\":\"F\"}");
        SharePreference.setAgreementStatus(app, 1);
        SharePreference.setKitMode(app, 1);
        SharePreference.setMac(app, "AA:BB:CC:DD:EE:01");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Calendar.getInstance uses the zone set above. Milliseconds are left unset but dropped by
        // the division, so at UTC+0 the result is always an exact multiple of 86400.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        today = (int) (day.getTimeInMillis() / 1000);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Queues a countdown behind whatever the serial executor still holds and waits for it, up
        // to ten seconds, so pending database writes finish before the helper singleton is
        // dropped.
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await(10, TimeUnit.SECONDS);
        TaskProgress.clearPeriods(app);
        // These statics outlive a test (database helper, the stats fragment's selected date and
        // stats, the view-level flags), so they are reset for the next test to start clean.
        ReflectionHelpers.setStaticField(TcmDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(StatsFragment.class, "selectedDate", null);
        ReflectionHelpers.setStaticField(StatsFragment.class, "selectedStats", null);
        ViewLevelManager.riViewUnlocked = ViewLevelManager.riViewMaxed = ViewLevelManager.sleepUnlocked = false;
        // Restoring the zone also clears TimeFormatter's cached formats again, so later tests do
        // not format times with this test's zone.
        useZone(zone);
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void dailyStatsShowEachDaysOwnFiguresAndShareThem() throws Exception {
        MainActivity main = startStats();

        // Day -1 holds six hours from 10:00 at relax value 70 and a night starting at midnight.
        // That gives 6 h worn, 70% relaxed and 0:00 - 8:00 for its 480 one-minute codes. Its
        // quality of 61 reads as Moderate.
        StatsDetail lastNight = showDay(main, today - DAY);
        assertEquals("Resting heart rate: 64bpm", text(lastNight, R.id.stats_detail_relaxation_info_resthr));
        assertEquals("Active 30% · Relaxed 70%", text(lastNight, R.id.stats_detail_body_state));
        assertEquals("6 h 0 min", text(lastNight, R.id.stats_detail_body_worn_time));
        assertEquals("0:00 - 8:00", text(lastNight, R.id.stats_detail_sleep_time_period));
        assertEquals("0min\n(8%)", text(lastNight, R.id.stats_detail_sleep_stage_wake));
        assertPosture(lastNight.findViewById(R.id.stats_detail_sleep_posture1), "Left side", 62);
        assertEquals("Moderate", text(lastNight, R.id.stats_detail_sleep_score));
        // Item 1 is the second entry in the share dialog's list; its subject is Body state.
        Intent send = share(main, 1);
        assertEquals("Body state", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The stream is a file URI; decoding its bytes to a bitmap of positive width proves a real
        // image was written.
        File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        byte[] lastNightImage = Files.readAllBytes(image.toPath());
        assertTrue(BitmapFactory.decodeByteArray(lastNightImage, 0, lastNightImage.length).getWidth() > 0);

        // Day -3 holds eight hours from 09:00 at relax value 40 and a night starting at sleepHour
        // -1, that is 23:00 the evening before, hence 23:00 - 7:00. Its quality of 82 reads as
        // Good.
        StatsDetail earlier = showDay(main, today - 3 * DAY);
        assertEquals("Resting heart rate: 58bpm", text(earlier, R.id.stats_detail_relaxation_info_resthr));
        assertEquals("Active 60% · Relaxed 40%", text(earlier, R.id.stats_detail_body_state));
        assertEquals("8 h 0 min", text(earlier, R.id.stats_detail_body_worn_time));
        assertEquals("23:00 - 7:00", text(earlier, R.id.stats_detail_sleep_time_period));
        assertEquals("0min\n(2%)", text(earlier, R.id.stats_detail_sleep_stage_wake));
        assertPosture(earlier.findViewById(R.id.stats_detail_sleep_posture1), "Face up", 41);
        assertEquals("Good", text(earlier, R.id.stats_detail_sleep_score));
        // Sharing the same item again writes to the same file path. The bytes must differ from day
        // -1's, so the image is drawn for the day shown.
        share(main, 1);
        assertTrue(!Arrays.equals(lastNightImage, Files.readAllBytes(image.toPath())));

        // Day -4 was stored without stages, so it has no sleep report. The sleep block is hidden
        // and the no-sleep notice shown, while body state still comes from its relax index at 30.
        StatsDetail noSleep = showDay(main, today - 4 * DAY);
        assertEquals(View.VISIBLE, noSleep.findViewById(R.id.stats_detail_no_sleep).getVisibility());
        assertEquals(View.GONE, noSleep.findViewById(R.id.stats_detail_sleeps).getVisibility());
        assertEquals("Active 70% · Relaxed 30%", text(noSleep, R.id.stats_detail_body_state));
    }

    @Test
    public void insightsTrendsAndDiagramsFollowTheStoredDays() throws Exception {
        MainActivity main = startStats();
        StatsDetail lastNight = showDay(main, today - DAY);
        // Each diagram opens its own activity. await waits for the loading view to go, since the
        // data loads off the main thread.
        lastNight.findViewById(R.id.stats_detail_relaxation_diagram).performClick();
        RelaxDiagramActivity relax = open(RelaxDiagramActivity.class);
        await(() -> relax.findViewById(R.id.relax_diagram_loading).getVisibility() == View.GONE);
        assertEquals("Resting heart rate: 64 bpm", text(relax, R.id.relax_diagram_resting));
        relax.findViewById(R.id.toolbar_title_info).performClick();
        open(AboutGraphDayViewActivity.class);
        lastNight.findViewById(R.id.stats_detail_sleep_diagram).performClick();
        SleepDiagramActivity sleep = open(SleepDiagramActivity.class);
        await(() -> sleep.findViewById(R.id.sleep_diagram_loading).getVisibility() == View.GONE);
        // Day -1's night starts at sleepHour 0, so the sleep chart must start at that day's
        // midnight in milliseconds.
        assertEquals((today - DAY) * 1000L, (long) ReflectionHelpers.getField(sleep.findViewById(R.id.sleep_diagram), "startMillis"));
        sleep.findViewById(R.id.toolbar_graph_sleep_info).performClick();
        open(AboutGraphSleepActivity.class);

        // The stats tab is left and entered again, with a second of looper time, before the trend
        // title is tapped.
        main.findViewById(R.id.main_tab_task).performClick();
        main.findViewById(R.id.main_tab_stats).performClick();
        idle(1);
        main.findViewById(R.id.stats_title_trend).performClick();
        InsightActivity insight = open(InsightActivity.class);
        await(() -> insight.findViewById(R.id.insight_content).getVisibility() == View.VISIBLE);
        // The body-state share is weighted by hours. Six days of 8 h give relax values summing to
        // 270, plus 6 h at 70: (8×270 + 6×70)/54 = 47.8, shown as 47, with Active taking the rest,
        // 53. Worn time is 6×8 + 6 = 54 h.
        assertEquals("Active 53% · Relaxed 47%", text(insight, R.id.insight_body_state));
        assertEquals("54 h 0 min", text(insight, R.id.insight_body_worn_time));
        assertEquals(58, (int) ReflectionHelpers.getField(insight.findViewById(R.id.insight_resting_progress), "targetPosition"));
        // The six nights with reports have qualities 70, 80, 74, 82, 76 and 61. They sum to 443,
        // and 443/6 = 73.8 is shown as 73.
        assertEquals("Your sleep quality is Good, with an average score of 73.", text(insight, R.id.insight_sleep_section_1));
        // Five nights start at 23:00 and one at 0:00, averaging 50 minutes before midnight, so
        // 23:10; each night lasts 480 minutes.
        assertEquals("You usually sleep 23:10-7:10, about 8 hours a night.", text(insight, R.id.insight_sleep_section_2));
        assertPosture(insight.findViewById(R.id.insight_sleep_posture1), "Left side", 36);
        insight.findViewById(R.id.insight_about).performClick();
        open(AboutInsightActivity.class);

        insight.findViewById(R.id.insight_relax_history).performClick();
        ViewGroup bodyDays = (ViewGroup) open(TrendsBodyStateActivity.class).findViewById(R.id.trends_body_items);
        // The list holds one child beyond the seven stored days.
        assertEquals(1 + 7, bodyDays.getChildCount());
        // Child 1 carries relax 70, which is day -1's value, so the rows run newest first.
        assertEquals(70, (int) ReflectionHelpers.getField(bodyDays.getChildAt(1).findViewById(R.id.trends_body_item_relax), "targetPosition"));
        insight.findViewById(R.id.insight_resting_history).performClick();
        // Seven points for seven days. The point for day -4, which has no sleep report, repeats
        // the day before's 61.
        assertEquals("57 59 61 61 58 60 64", fields(open(TrendsRestingActivity.class).findViewById(R.id.trends_resting_chat), "points", "bpm"));
        insight.findViewById(R.id.insight_sleep_history).performClick();
        View sleeps = open(TrendsSleepActivity.class).findViewById(R.id.trends_sleep_chat);
        // Only nights with a sleep report appear, so day -4 has no entry and there are six.
        assertEquals("70 80 74 82 76 61", fields(sleeps, "entries", "score"));
        assertEquals("480 480 480 480 480 480", fields(sleeps, "entries", "duration"));
    }

    /** Shares the chosen item of the day shown; returns the intent handed to the chooser. */
    private Intent share(MainActivity main, int item) {
        // The share title opens a dialog. Each idle lets the dialog lay out its list, or take the
        // selection, before the next tap.
        main.findViewById(R.id.stats_title_share).performClick();
        idle(1);
        RecyclerView items = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.sharing_choose_recycler_view);
        items.getChildAt(item).findViewById(R.id.share_stats_image_view).performClick();
        idle(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.sharing_dialog_share).performClick();
        // The app wraps its send intent in a system chooser; the inner ACTION_SEND intent carries
        // the subject and image stream checked by callers.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    // ---- the stored days and the app's screens ----------------------------------------------

    /**
     * Seven analysed days, stored as the analysis stores them (relax index, task ECG index, sleep
     * report), after which it updates the view levels. The night before day -4 has no sleep.
     */
    private void storeDays() {
        // Columns are day midnight, start hour, hours worn, heart rate, relax value, sleep start
        // hour, stages, resting rate, quality and postures. A sleepHour of -1 means 23:00 the
        // evening before.
        String slept = "W5,L120,D90,L120,R60,L80,W5";
        String postures = "U200,L150,R130";
        storeDay(today - 7 * DAY, 9, 8, 68, 45, -1, slept, 57, 70, postures);
        storeDay(today - 6 * DAY, 9, 8, 68, 55, -1, slept, 59, 80, postures);
        storeDay(today - 5 * DAY, 9, 8, 68, 50, -1, slept, 61, 74, postures);
        // Null stages store the relax index and task index but no sleep report; sleepHour and the
        // zeros after it are then unused.
        storeDay(today - 4 * DAY, 9, 8, 66, 30, 0, null, 0, 0, null);
        storeDay(today - 3 * DAY, 9, 8, 70, 40, -1, slept, 58, 82, postures);
        storeDay(today - 2 * DAY, 9, 8, 72, 50, -1, slept, 60, 76, postures);
        storeDay(today - DAY, 10, 6, 85, 70, 0, "W10,L200,D30,L150,R60,W30", 64, 61, "D100,L300,R80");
        // The view levels are recomputed only after all seven days are in, so they see the whole
        // stored history.
        ViewLevelManager.updateRiViewLevel(app);
        ViewLevelManager.updateSleepViewLevel(app);
    }

    /** Sets the phone's zone; the app's date formats, kept across screens, take it up afresh. */
    private static void useZone(TimeZone zone) {
        TimeZone.setDefault(zone);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(TimeFormatter.class, "formats")).clear();
    }

    /** A relax index over [from, from + hours) and the night's sleep report, starting at sleepHour (from midnight). */
    private void storeDay(int midnight, int from, int hours, int hr, int relax, int sleepHour, String stages,
                          int restHr, float quality, String postures) {
        // Twelve values per hour, so eight hours give 96 heart rates and 96 relax values, each
        // filled with one constant.
        byte[] hrs = new byte[hours * 12];
        byte[] ris = new byte[hours * 12];
        Arrays.fill(hrs, (byte) hr);
        Arrays.fill(ris, (byte) relax);
        // The date string is the local calendar day of the midnight; it keys both the relax index
        // and the sleep report.
        String date = day(midnight);
        int start = midnight + from * HOUR;
        // The current time serves as the creation time of both the relax index and the sleep
        // report.
        int now = (int) (System.currentTimeMillis() / 1000);
        ContentDbHelper.insertRelaxIndex(app, new RelaxIndex(now, date, date, start, start + hours * HOUR, 5,
                Base64.encodeToString(hrs, Base64.NO_WRAP), ris));
        // With no stages, codes is empty, so the task index length below reduces to the worn
        // minutes alone.
        int[] codes = stages == null ? new int[0] : SleepStageCodec.decode(stages);
        // The length counts worn minutes plus one per stage code; for example, 8 h and 480 codes
        // give 480 + 480 = 960.
        ContentDbHelper.insertTaskEcgIndex(app, new TaskEcgIndex(0, "AA:BB:CC:DD:EE:01", date, hours * 60 + codes.length, start));
        if (stages == null) return;
        // sleepHour is relative to midnight, so -1 lands at 23:00 on the previous calendar day.
        int asleep = midnight + sleepHour * HOUR;
        // The report end is start plus one minute per code, matching the 480-minute durations the
        // trend chart expects.
        SleepReportContent report = new SleepReportContent(now, date, asleep, asleep + codes.length * 60,
                new SleepReport(90, quality, 5, asleep, 12, 92, codes.length, 90, 250, 60, 3), stages, restHr);
        report.setPostures(postures);
        ContentDbHelper.insertSleepReport(app, report);
    }

    /**
     * Stores the days, then opens the app on the stats tab as a new user: the startup panel, the
     * unlock notice, and a tap on every row of the day and night groups that offers an unlock.
     */
    private MainActivity startStats() throws Exception {
        // The days are stored before the app starts, so the first stats load already sees them.
        storeDays();
        MainActivity main = startApp();
        // The startup panel and the unlock-notice dialog must be dismissed in this order before
        // the list responds.
        main.findViewById(R.id.stats_startup_go).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();
        idle(1);
        ExpandableListView groups = (ExpandableListView) main.findViewById(R.id.stats_expandable_list_view);
        // Only groups 0 and 1, the day and night groups, are walked. Each row is tapped, then the
        // test waits until the server holds the same levels the preferences now show.
        for (int g = 0; g < 2; g++) {
            groups.expandGroup(g);
            for (int i = 0; i < groups.getExpandableListAdapter().getChildrenCount(g); i++) {
                groups.getExpandableListAdapter().getChildView(g, i, false, null, groups).performClick();
                // Built after the tap from local preferences; the report level is fixed at 1 and
                // the RI and sleep levels are read back.
                String unlocked = "1 " + SharePreference.getRiViewUnlock(app) + " " + SharePreference.getSleepViewUnlock(app);
                await(() -> mirroredUnlocks().equals(unlocked));
            }
        }
        // After every row is tapped, the server must hold report level 1 and level 3 for both
        // views.
        assertEquals("1 3 3", mirroredUnlocks());
        return main;
    }

    /** The unlock levels the server holds for the user: report, RI view, sleep view. */
    private String mirroredUnlocks() {
        // Reads the unlock levels straight from the stub server with the user's token, bypassing
        // the app.
        ServerApiSyncData api = new ServerApiSyncData();
        api.setToken(authToken);
        try {
            UnlockFeatures f = api.getUnlockFeatures(userId).unlock_features;
            return f.report_unlocked + " " + f.ri_unlocked + " " + f.sleep_unlocked;
        } catch (java.io.IOException e) {
            // The checked exception is rethrown unchecked so the method can be called inside a
            // BooleanSupplier.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Taps the day's date button and returns the detail it shows. */
    private StatsDetail showDay(MainActivity main, int midnight) throws InterruptedException {
        ViewGroup dates = (ViewGroup) main.findViewById(R.id.stats_data_dates);
        ViewGroup content = (ViewGroup) main.findViewById(R.id.stats_data_content);
        // The last child of the content area is the detail currently shown. Its replacement is how
        // the test knows the tapped day has loaded.
        View old = content.getChildAt(content.getChildCount() - 1);
        for (int i = 0; i < dates.getChildCount(); i++) {
            View button = dates.getChildAt(i);
            // Buttons are matched by the Calendar in their tag, in milliseconds. If none matches,
            // nothing is clicked and the await below times out.
            if (button instanceof DateButton && ((Calendar) button.getTag()).getTimeInMillis() == midnight * 1000L) {
                button.performClick();
            }
        }
        await(() -> content.getChildAt(content.getChildCount() - 1) != old);
        return (StatsDetail) content.getChildAt(content.getChildCount() - 1);
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View screen, int id) {
        View v = screen.findViewById(id);
        // For a container id, the text is read from its last child, where the value sits after any
        // label.
        if (v instanceof ViewGroup) v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
        return ((TextView) v).getText().toString();
    }

    /** One field of each point a chart was given, in order. */
    private static String fields(View chart, String list, String field) {
        StringBuilder values = new StringBuilder();
        // Reads the chart's private list and the named field of each element, joined with single
        // spaces in list order.
        for (Object point : (List<?>) ReflectionHelpers.getField(chart, list)) {
            values.append(values.length() == 0 ? "" : " ").append((Object) ReflectionHelpers.getField(point, field));
        }
        return values.toString();
    }

    /** The largest posture and the share (percent) its chart was given. */
    private static void assertPosture(View first, String name, int percent) {
        assertEquals(name, text(first, R.id.stats_detail_sleep_posture_title));
        // The percentage is checked as the target position given to the posture's progress view,
        // not as rendered text.
        assertEquals(percent, (int) ReflectionHelpers.getField(first.findViewById(R.id.stats_detail_sleep_posture_text), "targetPosition"));
    }

    private static String day(int time) {
        // SimpleDateFormat uses the current default zone, so a local midnight always formats as
        // its own calendar day.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time * 1000L));
    }

    private MainActivity startApp() {
        // The splash screen is given five seconds of looper time before the intent it started is
        // read.
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle(5);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Opens the next screen of the given type that the app started. */
    private <T extends Activity> T open(Class<T> type) {
        // Runs pending main-thread work first, then drops started intents of other types until one
        // for the requested activity is found.
        idle(0);
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(type.getName()));
        // A null intent here means every started activity has been consumed without finding the
        // requested type.
        assertTrue(type.getSimpleName() + " started", next != null);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock by the given time and runs everything due within it;
        // zero runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Allows at most 400 rounds of 25 ms real sleep plus 100 ms of looper time, about ten
        // seconds of wall time and forty of app time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
