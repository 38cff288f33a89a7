/*
 * Feeds hand-built RR pages through the path RtMonitorService would take. night() builds the raw
 * pages, and store() saves them through ContentDbHelper. analyseStoredPages() reloads them, parses
 * them with DataProcessor and hands the records to a bound AnalysisService until it broadcasts
 * that all analysis is done. The tests then check stored sleep reports and relax indexes, uploads
 * on a local StubServer, and a manual correction of a night made through the stats view's dialogs.
 * Waits run the main looper in short rounds with brief sleeps, because the analysis and uploads
 * run on other threads.
 */
package com.ralsavik.tcm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralsavik.at202.control.DataProcessor;
import com.ralsavik.at202.flash.AccRecord;
import com.ralsavik.at202.flash.DeviceInfo;
import com.ralsavik.at202.flash.EcgRecord;
import com.ralsavik.at202.flash.PageBuffer;
import com.ralsavik.at202.flash.PageList;
import com.ralsavik.at202.flash.RecordHeaderInfo;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.report.DailyReport;
import com.ralsavik.tcm.views.StatsDetail;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.TcmSyncAdapter;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.relaxindex.RelaxIndex;
import com.ralsavik.tcmmodule.network.ServerApiAuthenticate;
import com.ralsavik.tcmmodule.network.ServerApiBase;
import com.ralsavik.tcmmodule.network.ServerApiSyncData;
import com.ralsavik.tcmmodule.network.models.RespRequestToken;
import com.ralsavik.tcmmodule.network.models.SlpReportData;
import com.ralsavik.tcmmodule.provider.TcmDatabaseHelper;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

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

/** Records read from the band turned by AnalysisService into relax indexes and sleep reports. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisJobsTest {
    private static final String PHONE = "0912345678";
    private StubServer server;
    private Application app;
    private String userId;
    private String token;
    /**
     * Set once AnalysisService connects; tearDown uses it to release the static buffer.
     */
    private AnalysisService.LocalBinder analysis;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        ServerApiAuthenticate auth = new ServerApiAuthenticate();
        // Registers a fresh user on the stub server; the id and token are later used to read back
        // uploads.
        RespRequestToken t = auth.verifyAndRegister(PHONE, auth.requestVerifyCode(PHONE).code);
        userId = t.user_id;
        token = t.access_token;
        Account account = new Account(userId, "com.ralsavik.tcm.authaccount");
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "com.ralsavik.tcm.authtoken", token);
        AccountHelper.login(app, userId, PHONE);
        SharePreference.setLoginState(app, true);
        // KitMode 3 (patch and band), as the consent screen leaves it.
        SharePreference.setKitMode(app, 3);
        // The Huawei wear app is not installed: its service cannot be bound.
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.huawei.bone",
                "com.huawei.hwcommonservice.HWWearCommonService"));
        // BandService is created and registered up front, so any bindService for it reaches an
        // instance.
        bindable(BandService.class);
    }

    @After
    public void tearDown() {
        // The buffer is static, as RtMonitorService releases it when it stops.
        if (analysis != null) {
            // Skipped when a test never got as far as binding the service.
            analysis.releaseBuffer();
        }
        // Runs anything still posted before the singleton is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        // The provider's database helper is a process-wide singleton: the next test gets its own.
        ReflectionHelpers.setStaticField(TcmDatabaseHelper.class, "instance", null);
        System.clearProperty(ServerApiBase.SERVER_PROPERTY);
        server.stop();
    }

    /** Creates the service and binds it, so that bindService reaches it as on Android. */
    private <T extends Service> void bindable(Class<T> type) {
        Intent intent = new Intent(app, type);
        // The service goes through onCreate before its binder is registered, so bindService hands
        // back the binder of a created service.
        IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), binder);
    }

    /**
     * RR pages (type 0x07, 4224 bytes, 601 samples of 7 bytes) as the band writes them, for a
     * recording of the given minutes from start; the wearer moves before fallAsleep and after
     * wakeUp (minutes).
     */
    static List<byte[]> night(int start, int minutes, int fallAsleep, int wakeUp) {
        List<byte[]> pages = new ArrayList<>();
        byte[] page = null;
        int n = 0;
        long ms = 0;
        // The loop runs until the summed RR intervals reach the recording length; 480 minutes is
        // 28,800,000 ms.
        for (int i = 0; ms < minutes * 60_000L; i++) {
            // A new page starts for the first sample and after every 601 samples.
            if (page == null || n == 601) {
                page = new byte[4224];
                pages.add(page);
                page[0] = 0x07;
                // The page's start time, start plus the elapsed whole seconds, goes big-endian
                // into bytes 2 to 5.
                int t = start + (int) (ms / 1000);
                page[2] = (byte) (t >>> 24);
                page[3] = (byte) (t >>> 16);
                page[4] = (byte) (t >>> 8);
                page[5] = (byte) t;
                n = 0;
            }
            int minute = (int) (ms / 60_000);
            boolean moving = minute < fallAsleep || minute >= wakeUp;
            // Moving samples run 700 to 730 ms in steps of 5, and still samples run 950 to 1070 ms
            // in steps of 20, cycling every 7 samples.
            int rr = (moving ? 700 : 950) + (i % 7) * (moving ? 5 : 20);
            // While moving, bytes 4 and 5 alternate by ±25 around 2 and 5; while still they stay
            // at 2 and 5.
            int wobble = moving ? (i % 2 == 0 ? 25 : -25) : 0;
            // Samples start at byte 12 and take 7 bytes each; 601 samples end at byte 4219, inside
            // the 4224-byte page.
            int o = 12 + 7 * n;
            // RR is a 12-bit field, with the top 8 bits in the first byte and the low 4 in the
            // high half of the second: 950 (0x3B6) gives 0x3B and 0x60.
            page[o] = (byte) (rr >>> 4);
            page[o + 1] = (byte) ((rr & 0x0F) << 4);
            page[o + 2] = 0x10;
            page[o + 4] = (byte) (2 + wobble);
            page[o + 5] = (byte) (5 - wobble);
            page[o + 6] = (byte) -60;
            n++;
            // Bytes 10 and 11 hold the used length, 12 + 7n, rewritten after every sample, so a
            // partly filled last page still carries its true length.
            int len = 12 + 7 * n;
            page[10] = (byte) (len >>> 8);
            page[11] = (byte) len;
            // Time advances by the RR value itself, so page times and minute boundaries follow the
            // intervals.
            ms += rr;
        }
        return pages;
    }

    /** Stores the pages as RtMonitorService does with each page it reads. */
    private void store(List<byte[]> pages, int firstIndex) {
        for (byte[] bytes : pages) {
            // Each page takes the next index, so callers pick firstIndex to keep nights apart; the
            // tests start the second night at 100, above the roughly fifty pages an 8-hour night
            // fills.
            PageBuffer page = new PageBuffer(firstIndex++);
            page.addPage(0, bytes);
            ContentDbHelper.savePage(app, page);
        }
    }

    private void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The short real sleep lets the analysis and upload threads progress between looper runs.
        Thread.sleep(20);
    }

    /** Waits (running the main looper) for a non-null answer. */
    private <T> T eventually(Callable<T> read) throws Exception {
        T value = read.call();
        // At most 250 rounds, a few seconds; when time runs out, null is returned and the caller's
        // dereference fails.
        for (int i = 0; value == null && i < 250; i++) {
            idle();
            value = read.call();
        }
        return value;
    }

    /** Waits (running the main looper) for a local broadcast. */
    private Intent await(String action, Runnable trigger) throws InterruptedException {
        final Intent[] got = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        };
        // Registered before the trigger runs, so a broadcast sent during the trigger itself is
        // still caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        trigger.run();
        // Up to 3000 rounds, about a minute, before failing on a missing intent.
        for (int i = 0; got[0] == null && i < 3000; i++) {
            idle();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertNotNull(action, got[0]);
        return got[0];
    }

    /**
     * Plays RtMonitorService's part: binds AnalysisService, waits for its buffer, reloads the
     * stored RR pages (loadAllDbRrPagesToBuffer) and hands the parsed records to the binder as its
     * recordParseListener does.
     */
    private void analyseStoredPages() throws InterruptedException {
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                analysis = (AnalysisService.LocalBinder) service;
                analysis.setDataSource(new DeviceInfo("D1", 8));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(app, AnalysisService.class);
        bindable(AnalysisService.class);
        // Started as well as bound; a started service stays up after it is unbound.
        app.startService(intent);
        app.bindService(intent, connection, 0);
        // Records can only be handed over once the service has its buffer; up to 500 rounds are
        // allowed for that.
        for (int i = 0; (analysis == null || !analysis.hasBuffer()) && i < 500; i++) {
            idle();
        }
        final PageList pages = new PageList();
        // Every stored page with an index above 0, which covers both nights since store begins at
        // 1.
        for (PageBuffer page : ProviderQueries.getPagesAfter(app, 0)) {
            pages.addPage(page);
        }
        await("com.kiipo.AnalysisService.ACTION_ALLANALYSCOMPLETE", new Runnable() {
            @Override
            public void run() {
                new DataProcessor(new DataProcessor.Listener() {
                    public void onRead(int start, int end, RecordSession session) {
                        analysis.setNewestRrStartPage(start);
                        analysis.setRrEndPage(end);
                        analysis.addUncompleteRrRec(session);
                    }

                    public void onBlocks(List<RecordSession> blocks) {
                        analysis.addRrRecList(blocks);
                    }

                    public void onCode(int code) {
                        // On code 7 the whole buffer is analysed with the same device info, which
                        // ends in the all-complete broadcast awaited here.
                        if (code == 7) {
                            analysis.analyseBufferWith(new DeviceInfo("D1", 8), true);
                        }
                    }

                    public void onRecords(List<RecordHeaderInfo> records) { }
                    public void onEcgRecords(List<EcgRecord> records) { }
                    public void onAccRecords(List<AccRecord> records) { }
                    public void onIdle() { }
                }).parseFile(pages);
            }
        });
    }

    @Test
    public void aNightsRecordsGiveRelaxIndexesAndSleepReportsThatFollowThem() throws Exception {
        int now = DateUtils.currentUnixTime();
        // Recorded for 480 minutes, still from minute 40 to 420.
        int first = now - 2 * 86400;             // a finished night two days ago
        // Started 475 minutes ago with 460 minutes recorded, so it ends about 15 minutes ago;
        // still from minute 100 to 440.
        int second = now - 15 * 60 - 460 * 60;   // a night still recorded, ended 15 minutes ago
        store(night(first, 480, 40, 420), 1);
        store(night(second, 460, 100, 440), 100);

        analyseStoredPages();

        List<SlpReportData> reports = ProviderQueries.getSleepReports(app, -1);
        assertEquals(reports.toString(), 2, reports.size());
        // Reports come oldest first; each bound must fall within 15 minutes of where night()
        // switched between moving and still, e.g. first + 2400 s and first + 25200 s.
        assertEquals(first + 40 * 60, reports.get(0).slp_start, 15 * 60);
        assertEquals(first + 420 * 60, reports.get(0).slp_end, 15 * 60);
        assertEquals(second + 100 * 60, reports.get(1).slp_start, 15 * 60);
        assertEquals(second + 440 * 60, reports.get(1).slp_end, 15 * 60);

        // The uploads run on their own threads: the temp reports for the newest report and relax index, and the task ECG index.
        ServerApiSyncData api = new ServerApiSyncData();
        api.setToken(token);
        // The temporary report on the server must start where the newer night does.
        assertEquals(reports.get(1).slp_start,
                eventually(() -> api.downloadTempSlpReport(userId).temp_sleepreport_data)[0].slp_start);
        // The temporary relax index must start no earlier than the second night.
        assertTrue(eventually(() -> api.downloadTempRelaxIndex(userId).temp_relaxindex)[0].starttime >= second);
        assertTrue(eventually(() -> api.downloadTaskEcgIndex(userId, "0").task_ecgindex).length > 0);
        // A relax index per night, and the day's report built from what is stored.
        List<RelaxIndex> relax = ProviderQueries.getRelaxIndexes(app, -1);
        assertEquals(relax.toString(), 2, relax.size());
        assertEquals(first, relax.get(0).starttime, 60);
        // More than 80 bytes of relax-index data.
        assertTrue(relax.get(0).getRiBytes().length > 80);
        assertEquals(second, relax.get(1).starttime, 60);
        // The report built for the first night's date holds one sleep segment.
        assertEquals(1, DailyReport.build(app, dayOf(reports.get(0).date)).sleepSegments.size());
    }

    private static Calendar dayOf(String date) throws Exception {
        Calendar day = Calendar.getInstance();
        // Parsing a date-only string gives that day's local midnight.
        day.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
        return day;
    }

    /** Sets the shown date (and time) picker to t and confirms it, as the user does. */
    private static void pick(Calendar t, boolean time) {
        // The latest dialog must be the picker asked for; any other type fails the cast.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (time) {
            ((TimePickerDialog) dialog).updateTime(t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE));
            ((TimePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((DatePickerDialog) dialog).updateDate(t.get(Calendar.YEAR), t.get(Calendar.MONTH),
                    t.get(Calendar.DAY_OF_MONTH));
            ((DatePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Runs what the confirm button posted, such as showing the next picker.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void correctingTheSleepTimeReanalysesAndReplacesTheStoredReport() throws Exception {
        // The night before, and last night recorded until 15 minutes ago.
        int start = DateUtils.currentUnixTime() - 15 * 60 - 460 * 60;
        store(night(start - 86400, 480, 40, 420), 1);
        store(night(start, 460, 100, 440), 100);
        analyseStoredPages();
        // Index 1 is the later night.
        SlpReportData before = ProviderQueries.getSleepReports(app, -1).get(1);

        // The day's stats view, as StatsFragment shows it, then "more" on its sleep analysis.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Recreates the stats screen in a plain Activity, then opens the sleep analysis dialog and
        // moves on to its date and time pickers.
        View root = LayoutInflater.from(activity).inflate(R.layout.stats, null);
        activity.setContentView(root);
        Calendar day = dayOf(before.date);
        StatsDetail detail = new StatsDetail(activity);
        ((FrameLayout) root.findViewById(R.id.stats_data_content)).addView(detail);
        detail.bindDay((ScrollView) root.findViewById(R.id.stats_data_scroll), day,
                DailyReport.build(activity, day), 0, root);
        detail.findViewById(R.id.stats_sleep_analysis_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        final Calendar sleep = Calendar.getInstance();
        // The corrected sleep is at start + 130 minutes and the wake at start + 400 minutes, each
        // entered as a date and then a time.
        sleep.setTimeInMillis((start + 130 * 60) * 1000L);
        final Calendar wake = Calendar.getInstance();
        wake.setTimeInMillis((start + 400 * 60) * 1000L);
        pick(sleep, false);
        pick(sleep, true);
        pick(wake, false);
        pick(wake, true);
        // The last dialog's positive button starts the manual analysis, whose done broadcast is
        // awaited.
        await("com.kiipo.ManualCpcAnalysis.ACTION_CPCPROCESS_DONE", new Runnable() {
            @Override
            public void run() {
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE)
                        .performClick();
            }
        });

        List<SlpReportData> reports = ProviderQueries.getSleepReports(app, -1);
        // Still two reports, so the corrected report took the place of the night's old one.
        assertEquals(reports + "", 2, reports.size());
        SlpReportData after = reports.get(1);
        // Within 10 minutes of the picked times.
        assertEquals(start + 130 * 60, after.slp_start, 10 * 60);
        assertEquals(start + 400 * 60, after.slp_end, 10 * 60);
        // The appendix must mention "user" and the replaced report's start time.
        assertTrue(after.appendix, after.appendix.contains("user")
                && after.appendix.contains(String.valueOf(before.slp_start)));

        // The next sync, run as Android runs the sync adapter, uploads it.
        new TcmSyncAdapter(app, true).onPerformSync(AccountHelper.getCurrentAccount(app), new Bundle(),
                "com.ralsavik.tcmmodule.provider", null, new SyncResult());
        ServerApiSyncData api = new ServerApiSyncData();
        api.setToken(token);
        // After the sync, the server must hold a report with the corrected start and the same
        // appendix.
        assertTrue(Arrays.stream(api.downloadSlpReport(userId, "0").sleepreport_data)
                .anyMatch(r -> r.slp_start == after.slp_start && after.appendix.equals(r.appendix)));
    }
}
