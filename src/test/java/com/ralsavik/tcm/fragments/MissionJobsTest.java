/*
 * Runs the mission, points and levels, lottery and shipping, and news flows from the app's splash
 * screen under Robolectric, against a StubServer whose schedule, news and lottery support each
 * test sets. The @Before registers and logs in a user whose profile and agreement are complete,
 * with a device MAC and Bluetooth on. newProcess resets the static caches and throttles that would
 * otherwise carry over between tests. Band wear, ECG minutes and questionnaires are written into
 * the content database as the app's services would, and syncs are then run by hand through
 * SystemSync. Each test waits with await, which idles the main looper until a condition holds, and
 * moves between screens with open and returnResult.
 */
package com.ralsavik.tcm.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.QuestionnaireActivity;
import com.ralsavik.tcm.QuestionnairePage;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.SystemSync;
import com.ralsavik.tcm.activities.lottery.Lottery1Activity;
import com.ralsavik.tcm.activities.lottery.Lottery2Activity;
import com.ralsavik.tcm.activities.lottery.Lottery3Activity;
import com.ralsavik.tcm.activities.lottery.LotteryShippingActivity;
import com.ralsavik.tcm.activities.news.NewsActivity;
import com.ralsavik.tcm.activities.news.NewsDetailActivity;
import com.ralsavik.tcm.activities.tasks.TaskHistoryActivity;
import com.ralsavik.tcm.notifications.NotificationService;
import com.ralsavik.tcm.StartActivity;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.BaseSyncService;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.managers.TcmSyncAdapter;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.task.QuestionnaireData;
import com.ralsavik.tcmmodule.models.task.TaskEcgIndex;
import com.ralsavik.tcmmodule.models.task.TaskHwwearIndex;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.GetPointLevelTask;
import com.ralsavik.tcmmodule.network.ServerApiBase;
import com.ralsavik.tcmmodule.network.ServerApiLottery;
import com.ralsavik.tcmmodule.network.models.AccountContent;
import com.ralsavik.tcmmodule.network.models.RespShippingInfo;
import com.ralsavik.tcmmodule.network.UpdateNewsIndexTask;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.provider.TcmDatabaseHelper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import me.crosswall.lib.coverflow.core.PagerContainer;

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

/** Missions, points and levels, lottery and shipping, news, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MissionJobsTest {
    static {
        // As on a phone, Retrofit hands its callbacks to the main thread (its Android platform).
        System.setProperty("java.vm.name", "Dalvik");
    }

    /**
     * Registered anew for each test against the fresh server.
     */
    private static final String PHONE = "0912345678";
    /**
     * Seconds in a day, since the task records and period bounds here are handled in epoch
     * seconds.
     */
    private static final int DAY = 24 * 3600;
    /** A profile with every field the missions ask for filled in. */
    public static final String COMPLETE_PROFILE = "{\"Name\":\"Lin\",\"Sex\":\"F\",\"DoB\":\"1990-01-01\",\"Residence\":\"Taipei\","
            + "\"Height\":\"160\",\"Weight\":\"50\",\"SleepTime\":\"23:00\",\"WakeupTime\":\"7:00\","
            + "\"Food_Allergy\":\"no\",\"General_Allergy\":\"no\",\"Chronic_Illness\":\"no\"}";
    /**
     * Robolectric's application; SharePreference, AccountHelper and the content database all write
     * through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private String userId;

    /**
     * Each test starts as a fresh install with a logged-in user whose profile is complete and
     * agreement status set, so the splash routes straight to the main screen.
     */
    @Before
    public void signedUpUser() throws Exception {
        newProcess();
        server = StubServer.start(0);
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        RespRequestToken token = auth.verifyAndRegister(PHONE, auth.requestVerifyCode(PHONE).code);
        userId = token.user_id;
        Account account = new Account(userId, "com.ralsavik.tcm.authaccount");
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "com.ralsavik.tcm.authtoken", token.access_token);
        AccountHelper.login(app, userId, PHONE);
        SharePreference.setLoginState(app, true);
        SharePreference.setPasswordSet(app, true);
        AccountHelper.saveProfile(app, COMPLETE_PROFILE);
        SharePreference.setAgreementStatus(app, 1);
        // The same MAC is written into the ECG records that storeWearAndEcg stores.
        SharePreference.setMac(app, "AA:BB:CC:DD:EE:01");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * The app's static state is reset again after the test, so tasks still queued do not run into
     * the next test.
     */
    @After
    public void stopServer() throws Exception {
        newProcess();
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        server.stop();
    }

    /**
     * The task tab first counts down to a programme start two days away. With the start moved
     * eight days back, mission 2 is completed from stored records, the history shows its minutes,
     * and its end schedules the next reminder.
     */
    @Test
    public void missionsCountDownBeginAndCompleteFromTheStoredRecords() throws Exception {
        LocalDate today = LocalDate.now();
        server.setMissionSchedule(today.plusDays(2), 7);
        MainActivity main = startApp();
        main.findViewById(R.id.main_tab_task).performClick();
        View startup = main.findViewById(R.id.task_startup);
        await(() -> startup.findViewById(R.id.startup_countdown).getVisibility() == View.VISIBLE);
        // Whole days and the remaining hours until the start: at 10:00 today, 38 hours remain,
        // giving days 1 and hours 14, shown as "1 14".
        Duration left = Duration.between(LocalDateTime.now(), today.plusDays(2).atStartOfDay());
        assertEquals(left.toDays() + " " + left.toHours() % 24, text(startup.findViewById(R.id.startup_days)) + " " + text(startup.findViewById(R.id.startup_hours)));

        // the programme began 8 days ago: mission 1 is over, mission 2 runs for 6 more days
        server.setMissionSchedule(today.minusDays(8), 7);
        // Leaving the task tab means beginMissions enters it again after the schedule change.
        main.findViewById(R.id.main_tab_stats).performClick();
        beginMissions(main);
        completeMission2(main);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.task_completed_title) != null);
        assertEquals("Mission 2 completed!", text(ShadowDialog.getLatestDialog().findViewById(R.id.task_completed_title)));
        // Skip moves the completion dialog on to its subtitle with the multiplier; next then
        // closes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.task_completed_skip).performClick();
        assertEquals("Your point multiplier is now x1", text(ShadowDialog.getLatestDialog().findViewById(R.id.task_completed_subtitle)));
        ShadowDialog.getLatestDialog().findViewById(R.id.task_completed_next).performClick();

        // the server counts the synced records: the history shows mission 2 done
        main.findViewById(R.id.current_title_archive).performClick();
        TaskHistoryActivity history = open(main, TaskHistoryActivity.class);
        ExpandableListView missions = (ExpandableListView) history.findViewById(R.id.task_history_expandable_listview);
        await(() -> missions.getExpandableListAdapter() != null);
        View mission2 = missions.getExpandableListAdapter().getChildView(1, 0, true, null, missions);
        // These are the 4320 band minutes and 960 ECG minutes completeMission2 stored, counted by
        // the server after the sync.
        assertEquals("4320 960", text(mission2.findViewById(R.id.task_history_child_band_time)) + " " + text(mission2.findViewById(R.id.task_history_child_ecg_time)));
        assertEquals(1, AccountHelper.getTaskOverview(app).completeTaskCount);

        // the reminder of the next mission comes when mission 2 ends
        Intent reminder;
        // Started services are drained until the NotificationService start appears; earlier
        // service starts are skipped.
        do {
            reminder = shadowOf(app).getNextStartedService();
        } while (!reminder.getComponent().getClassName().equals(NotificationService.class.getName()));
        // The reminder carries the end of period 2 in milliseconds.
        assertEquals(TaskProgress.getPeriodBoundsMillis(2)[1], reminder.getLongExtra("current_task_end_time", 0));
        Robolectric.buildService(NotificationService.class, reminder).create().startCommand(0, 1);
        // The looper clock is moved to one minute before that end: nothing is posted yet. 61
        // seconds more passes the end and the reminder appears.
        idle(TaskProgress.getPeriodBoundsMillis(2)[1] - System.currentTimeMillis() - 60000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        idle(61000);
        assertEquals("Current mission", shadowOf(notifications).getNotification(1140).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Three news items from the server are listed with the newest marked unread. Reading it clears
     * its mark and the hints. After a restart, a fourth item is fetched and announced in a
     * notification.
     */
    @Test
    public void newsAreListedReadAndAnnounced() throws Exception {
        MainActivity main = startApp();
        await(() -> main.findViewById(R.id.main_tab_update_news).getVisibility() == View.VISIBLE);   // 2.5 s after the start
        assertEquals(3, ProviderQueries.getNewsList(app).size());
        main.findViewById(R.id.main_tab_tcm).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tcm_title_news_hint).getVisibility());
        main.findViewById(R.id.tcm_title_news).performClick();
        NewsActivity list = open(main, NewsActivity.class);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.news_recycler_view);
        View newest = rows.getChildAt(0);
        assertEquals("Mission 1 results are in", text(newest.findViewById(R.id.news_title)));
        // The newest item is dated yesterday, shown in the "EEE, d MMM yyyy" format of the
        // device's default locale.
        assertEquals(new SimpleDateFormat("EEE, d MMM yyyy").format(java.sql.Date.valueOf(LocalDate.now().minusDays(1))),
                text(newest.findViewById(R.id.news_date)));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.news_unread).getVisibility());
        newest.performClick();
        NewsDetailActivity detail = open(list, NewsDetailActivity.class);
        await(() -> text(detail, R.id.news_detail_content).length() > 0);
        assertEquals("See the lab page for how everyone did in the first mission.", text(detail, R.id.news_detail_content));
        assertEquals("Dr. Wang", text(detail, R.id.news_detail_author_name));
        detail.finish();
        list.finish();
        // Hands the main screen the result of the closed list, as returning from it would; this is
        // when the hints are expected to go.
        shadowOf(main).receiveResult(list.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, main.findViewById(R.id.tcm_title_news_hint).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_tab_update_news).getVisibility());
        main.findViewById(R.id.tcm_title_news).performClick();
        rows = (RecyclerView) open(main, NewsActivity.class).findViewById(R.id.news_recycler_view);
        // Only the item that was opened loses its unread mark; the next one keeps it.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.news_unread).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.news_unread).getVisibility());

        // opened again later, after more news was published: the newest is announced
        server.addNews("Mission 2 has begun", "Wear the band for three days.");
        // appEnds resets the news throttle, so the restarted app fetches the index again and finds
        // the fourth item.
        appEnds();
        MainActivity again = startApp();
        await(() -> ProviderQueries.getNewsList(app).size() == 4);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getNotification(1142) != null);
        assertEquals("Mission 2 has begun", shadowOf(notifications).getNotification(1142).extras.getString(Notification.EXTRA_TEXT));
        again.findViewById(R.id.main_tab_tcm).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.tcm_title_news_hint).getVisibility());
    }

    /**
     * With missions begun, the character starts at level 1 with nothing earned. Completing mission
     * 2 raises it to level 3 with 318 points. The achievement, flask, lab and prize pages then
     * show what the server computed.
     */
    @Test
    public void pointsLevelsAchievementsAndLabFollowTheMissions() throws Exception {
        installHuaweiApps();   // the kit's band is set up too
        MainActivity main = startApp();
        beginMissions(main);
        main.findViewById(R.id.main_tab_tcm).performClick();
        // tcm_startup has to be dismissed before the character figures are shown.
        main.findViewById(R.id.tcm_startup_go).performClick();
        await(() -> main.findViewById(R.id.tcm_startup).getVisibility() == View.GONE);
        showTcm(main);
        assertEquals("Level 1\nNewcomer 0 0 0", text(main, R.id.tcm_character_title) + " " + text(main, R.id.tcm_character_points)
                + " " + text(main, R.id.tcm_character_achievements) + " " + text(main, R.id.tcm_character_tasks));
        assertEquals(View.VISIBLE, main.findViewById(R.id.flasks_tab_content_empty).getVisibility());

        // a minute later (the total points are asked at most once a minute) mission 2 is complete
        ReflectionHelpers.setStaticField(GetPointLevelTask.class, "_lastUpdateTaskInfoTime", 0);
        main.findViewById(R.id.main_tab_task).performClick();
        completeMission2(main);
        // The level-up banner appears when the new total is fetched after the completed mission.
        await(() -> text(main, R.id.main_level_level).equals("Level 3"));
        assertEquals("Level up! Explorer", text(main, R.id.main_level_up_title) + " " + text(main, R.id.main_level_title));
        main.findViewById(R.id.main_level_ok).performClick();

        showTcm(main);
        assertEquals("Level 3\nExplorer 318 4 1 Multiplier x1", text(main, R.id.tcm_character_title) + " " + text(main, R.id.tcm_character_points)
                + " " + text(main, R.id.tcm_character_achievements) + " " + text(main, R.id.tcm_character_tasks) + " " + text(main, R.id.tcm_character_multiplier));
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.flasks_tab_recycler_view)).getAdapter().getItemCount());
        // The achievement dialog left open carries the title of the earned achievement, read from
        // the dialog's own titleView field.
        assertEquals("First heartbeat", text((View) ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "titleView")));
        main.findViewById(R.id.achievement_tab_layout).performClick();
        ExpandableListView column2 = (ExpandableListView) main.findViewById(R.id.achievement_expandable_listView_column_2);
        assertEquals("Mission accomplished", text(column2.getExpandableListAdapter().getGroupView(1, false, null, column2).findViewById(R.id.achievement_title)));

        main.findViewById(R.id.tcm_pager_index_2).performClick();   // the lab page of mission 2
        await(() -> text(main, R.id.tcm_progress_points).equals("318 points"));
        assertEquals("Rank 1 1 research heroes 1 wearing a band 1 wearing an X1", text(main, R.id.tcm_progress_ranking) + " "
                + text(main, R.id.tcm_progress_completed) + " " + text(main, R.id.tcm_progress_band) + " " + text(main, R.id.tcm_progress_ecg));
        ((PagerContainer) main.findViewById(R.id.tcm_progress_tasks_scroll)).getViewPager().setCurrentItem(0);   // mission 1
        await(() -> text(main, R.id.tcm_progress_completed).equals("0 completed"));
        assertEquals("Mission 1 completed 0 points", text(main, R.id.tcm_progress_mission_text) + " " + text(main, R.id.tcm_progress_points));
        main.findViewById(R.id.tcm_pager_index_3).performClick();   // no prizes yet
        assertEquals(View.VISIBLE, main.findViewById(R.id.tcm_prizes_empty).getVisibility());
    }

    /**
     * A synced mission 1 opens a draw of three chances on the next start. Three cards are picked
     * and two of them win gifts. The shipping details entered are checked, then stored locally as
     * JSON and on the server.
     */
    @Test
    public void aCompletedMissionEarnsDrawsAndThePrizeIsShippedToTheSavedAddress() throws Exception {
        beginMissions(startApp());
        // Mission 1's records and questionnaire are stored and synced before the app ends, so the
        // restart finds the draw open.
        completedMission1();
        appEnds();
        MainActivity main = startApp();   // opened again the next day
        await(() -> main.findViewById(R.id.main_tab_update_task).getVisibility() == View.VISIBLE);   // mission 1's draw is open
        main.findViewById(R.id.main_tab_task).performClick();
        Lottery1Activity start = open(main, Lottery1Activity.class);   // it opens by itself, once
        assertEquals(View.VISIBLE, main.findViewById(R.id.task_lottery).getVisibility());
        await(() -> start.findViewById(R.id.lottery_startup_draw).isEnabled());
        assertEquals("You have 3 chances", text(start, R.id.lottery_startup_count));
        start.findViewById(R.id.lottery_startup_draw).performClick();

        Lottery2Activity pick = open(start, Lottery2Activity.class);
        assertEquals("Pick 3 cards", text(pick, R.id.lottery2_title));
        for (int card : new int[] {R.id.lottery2_card_2, R.id.lottery2_card_5, R.id.lottery2_card_9}) {
            pick.findViewById(card).performClick();
        }
        pick.findViewById(R.id.lottery2_flip).performClick();   // the draw
        Lottery3Activity reveal = open(pick, Lottery3Activity.class);
        // The reveal plays for 2.5 s of looper time before its result fields are read.
        idle(2500);
        // giftFlags holds one flag per card; a sum of 2 means two of the picked cards won.
        assertEquals(2, IntStream.of((int[]) ReflectionHelpers.getField(reveal, "giftFlags")).sum());
        assertNotNull(ReflectionHelpers.getField(reveal.findViewById(R.id.lottery3_card_3), "backDrawable"));
        // The reveal's result goes to the pick screen and then the pick screen's result to the
        // start screen, the order they were opened in reverse.
        returnResult(pick, reveal);
        returnResult(start, pick);
        await(() -> start.findViewById(R.id.lottery_win).getVisibility() == View.VISIBLE);
        RecyclerView gifts = (RecyclerView) start.findViewById(R.id.lottery_win_items);
        assertEquals("Red envelope 10 CNY, Spare band strap", text(gifts.getChildAt(0).findViewById(R.id.gift_title)) + ", "
                + text(gifts.getChildAt(1).findViewById(R.id.gift_title)));
        // the strap has no bundled icon: it shows the one downloaded with the overview, in its colour
        ImageView strapIcon = gifts.getChildAt(1).findViewById(R.id.gift_icon);
        // The top-left pixel must have the colour given with the downloaded icon.
        assertEquals(0xff50e3c2, ((BitmapDrawable) strapIcon.getDrawable()).getBitmap().getPixel(0, 0));

        start.findViewById(R.id.lottery_win_shipping_confirm).performClick();
        LotteryShippingActivity ship = open(start, LotteryShippingActivity.class);
        ship.findViewById(R.id.lottery_shipping_confirm).performClick();
        // Confirming with both fields empty shows the error and stays open.
        assertEquals(View.VISIBLE, ship.findViewById(R.id.lottery_shipping_error).getVisibility());   // both are needed
        assertFalse(text(ship, R.id.lottery_shipping_error).isEmpty());
        ((EditText) ship.findViewById(R.id.lottery_alipay_account)).setText("12 Harbour Road, Keelung");
        ((EditText) ship.findViewById(R.id.lottery_alipay_name)).setText("Lin");
        ship.findViewById(R.id.lottery_shipping_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // The confirm dialog's button sends the details; the screen finishes once they are saved.
        await(ship::isFinishing);
        returnResult(start, ship);
        assertTrue(start.isFinishing());
        // The fields left unfilled are stored as empty strings.
        assertEquals("{\"name\":\"Lin\",\"address\":\"12 Harbour Road, Keelung\",\"phone\":\"\",\"wechat_id\":\"\"}", AccountHelper.getShippingInfo(app));
        RespShippingInfo saved = new ServerApiLottery(AccountHelper.getAuthToken(app)).getShippingInfoSync(new AccountContent(userId));
        assertEquals("Lin, 12 Harbour Road, Keelung", saved.name + ", " + saved.user_address);
    }

    /**
     * With the lottery turned off on the server for this user, a completed mission must neither
     * show the draw on the task tab nor open it by itself.
     */
    @Test
    public void anAccountTheLotteryDoesNotSupportIsOfferedNoDraw() throws Exception {
        server.setLotterySupported(userId, false);
        beginMissions(startApp());
        completedMission1();
        appEnds();
        MainActivity main = startApp();
        await(() -> !SharePreference.getLotterySupported(app));   // the lottery chances answer 806
        main.findViewById(R.id.main_tab_task).performClick();
        // A second of looper time lets the task tab settle before the lottery view is checked.
        idle(1000);
        assertEquals(View.GONE, main.findViewById(R.id.task_lottery).getVisibility());
        assertFalse(SharePreference.getLotteryNotification(app));   // the draw did not open by itself
    }

    /**
     * With the schedule started 140 days ago, the app must show the extra task with the server's
     * goals, and the task overview must hold its progress.
     */
    @Test
    public void afterTheLastMissionTheExtraTaskIsTheServers() throws Exception {
        server.setMissionSchedule(LocalDate.now().minusDays(140), 7);   // all 19 missions are over
        MainActivity main = startApp();
        beginMissions(main);
        await(() -> main.findViewById(R.id.task_x).getVisibility() == View.VISIBLE);   // the server time puts now after the last period, and the extra task shows
        // The meters' goal notes are read from their private noteText fields.
        assertEquals("Goal: 24 h", ReflectionHelpers.getField(main.findViewById(R.id.task_x_mission1_meter), "noteText"));
        assertEquals("Goal: 8 h", ReflectionHelpers.getField(main.findViewById(R.id.task_x_mission2_meter), "noteText"));
        main.findViewById(R.id.current_title_archive).performClick();
        open(main, TaskHistoryActivity.class);
        await(() -> AccountHelper.getTaskOverview(app) != null);
        assertNotNull(AccountHelper.getTaskOverview(app).getExtraProgress());
    }

    /**
     * The mission meter drawn into a bitmap once laid out; the test passes as long as drawing does
     * not throw.
     */
    @Test
    public void theMissionMetersDrawOnTheTaskTab() throws Exception {
        MainActivity main = startApp();
        beginMissions(main);
        View meter = main.findViewById(R.id.task_mission1_meter);   // task.xml gives it no titles
        await(() -> meter.getWidth() > 0);
        meter.draw(new Canvas(Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Mission 1, done before: its band and ECG time and its questionnaire, stored as the app stored them then, and synced. */
    private void completedMission1() throws Exception {
        storeWearAndEcg(1, 4320, 960);
        long answered = TaskProgress.getPeriodBoundsMillis(1)[0] / 1000 + DAY;
        QuestionnaireData quest = new Gson().fromJson("{\"timestamp\":" + answered + ",\"task_id\":1,\"date\":\"" + LocalDate.now().minusDays(7) + "\",\"quest_id\":\"PittsburghSleepQualityIndex\","
                + "\"answers\":{\"id\":\"PittsburghSleepQualityIndex\",\"answers\":[]},\"attribute\":{\"required_type\":1}}", QuestionnaireData.class);
        ContentDbHelper.insertQuestionnaire(app, quest);
        AccountHelper.updateQuestionnaireTimestamp(app, quest.timestamp);
        TcmSyncAdapter.requestSync(app);
        runRequestedSync();
    }

    /** The TCM tab shown afresh: it loads its figures 0.8 s later. */
    private static void showTcm(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.main_tab_stats).performClick();
        main.findViewById(R.id.main_tab_tcm).performClick();
        idle(3000);
    }

    // ---- driving the app

    /** Each test is a fresh install: the app ends, and what it stored goes. */
    private void newProcess() throws InterruptedException {
        appEnds();
        TaskProgress.clearPeriods(app);
        ReflectionHelpers.setStaticField(TcmDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(BaseSyncService.class, "syncAdapter", null);
    }

    /** The app's process ends once its tasks are done: its throttles start again at 0. */
    private static void appEnds() throws InterruptedException {
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await(20, TimeUnit.SECONDS);
        ReflectionHelpers.setStaticField(UpdateNewsIndexTask.class, "_lastUpdateTime", 0);
        ReflectionHelpers.setStaticField(GetPointLevelTask.class, "_lastUpdateTaskInfoTime", 0);
        ReflectionHelpers.setStaticField(MainActivity.class, "lastSyncTime", 0);
    }

    /**
     * 5 s of looper time lets the splash finish its delayed routing before the started screen is
     * taken.
     */
    private MainActivity startApp() throws InterruptedException {
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle(5000);
        return open(splash, MainActivity.class);
    }

    /** The next screen that the given one starts (the system's permission screens aside), of the type. */
    private static <T extends Activity> T open(Activity from, Class<T> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next[0]).setup().get();
        idle(0);
        return activity;
    }

    /** Hands a finished screen's result to the screen that started it. */
    private static void returnResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(0);
    }

    private static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Registers a launcher activity for each of the two packages, so the package manager reports
     * them installed.
     */
    private void installHuaweiApps() {
        for (String app : new String[] {"com.huawei.bone", "com.huawei.health"}) {
            ComponentName launcher = new ComponentName(app, app + ".Launcher");
            shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(launcher);
            shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(launcher,
                    new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        }
    }

    /** The task tab's go button, once the server's countdown has run out. */
    private static void beginMissions(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.main_tab_task).performClick();
        View startup = main.findViewById(R.id.task_startup);
        View go = startup.findViewById(R.id.task_startup_go);
        await(go::hasOnClickListeners);
        go.performClick();
        await(() -> startup.getVisibility() == View.GONE);
    }

    /** Mission 2's band and ECG time as the band and analysis services store them, then its questionnaire. */
    private void completeMission2(MainActivity main) throws Exception {
        storeWearAndEcg(2, 4320, 960);
        main.findViewById(R.id.task_mission3_start).performClick();
        answerQuestionnaire(main);
    }

    /** A mission's band wear and ECG minutes, stored as the Huawei band and the ECG analysis store them. */
    private void storeWearAndEcg(int mission, int bandMinutes, int ecgMinutes) {
        int start = (int) (TaskProgress.getPeriodBoundsMillis(mission)[0] / 1000);
        TaskHwwearIndex wear = new TaskHwwearIndex(mission, start, start + 3 * DAY, bandMinutes);
        ContentDbHelper.saveHwwearIndex(app, wear);
        AccountHelper.updateTaskHwwearIndexTimestamp(app, wear.timestamp);
        TaskEcgIndex ecg = new TaskEcgIndex(mission, "AA:BB:CC:DD:EE:01", "2024-01-01", ecgMinutes, start + 3600);
        ContentDbHelper.insertTaskEcgIndex(app, ecg);
        AccountHelper.updateTaskEcgIndexTimestamp(app, ecg.timestamp);
    }

    /** The questionnaire the screen opened, answered in its page as index.html does, and the screen closed. */
    private void answerQuestionnaire(MainActivity main) throws Exception {
        QuestionnaireActivity quest = open(main, QuestionnaireActivity.class);
        quest.findViewById(R.id.questionnaire_intro_start).performClick();
        Object android = shadowOf((WebView) quest.findViewById(R.id.questionnaire_content)).getJavascriptInterface("android");
        QuestionnairePage.answerFirstOptions(android);
        await(() -> quest.findViewById(R.id.questionnaire_final_layout).getVisibility() == View.VISIBLE);
        runRequestedSync();
        QuestionnairePage.js(android, "requireExit", false);
        shadowOf(main).receiveResult(quest.getIntent(), shadowOf(quest).getResultCode(), shadowOf(quest).getResultIntent());
        idle(0);
    }

    /** Runs the sync the app requested as the system does: binds the sync service and starts its adapter. */
    private void runRequestedSync() throws Exception {
        await(() -> !DataSyncTask.isSyncing());
        Account account = AccountHelper.getCurrentAccount(app);
        SystemSync.takeRequest(account);
        CountDownLatch done = SystemSync.start(account);
        await(() -> done.getCount() == 0);
    }

    /**
     * Moves the main looper's clock by the given time, running every task that falls due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while the app's background work goes on, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 400);
            Thread.sleep(25);
            idle(100);
        }
    }
}
