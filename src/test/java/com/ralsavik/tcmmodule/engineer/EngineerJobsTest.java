package com.ralsavik.tcmmodule.engineer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.ralsavik.at202.flash.DeviceInfo;
import com.ralsavik.at202.model.KeyValue;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.pairing.Pairing3Activity;
import com.ralsavik.tcm.develop.DevelopMainActivity;
import com.ralsavik.tcm.services.BandJobsBase;
import com.ralsavik.tcm.services.DevicePairService;
import com.ralsavik.tcm.services.ServiceHost;
import com.ralsavik.tcmmodule.devicelog.LogManager;
import com.ralsavik.tcmmodule.devicelog.LogRecord;
import com.ralsavik.tcmmodule.engineer.activities.BehaviorLogActivity;
import com.ralsavik.tcmmodule.engineer.activities.EcgPlotActivity;
import com.ralsavik.tcmmodule.engineer.activities.EngineerMainActivity;
import com.ralsavik.tcmmodule.engineer.activities.ReadFlashActivity;
import com.ralsavik.tcmmodule.engineer.activities.RrRecordsActivity;
import com.ralsavik.tcmmodule.network.ServerApiBase;
import com.ralsavik.tcmmodule.provider.sleep.SleepReportColumns;
import com.ralsavik.tcmmodule.util.FileUtils;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.band.Band;

/** The engineer screens from the developer notification, with the band and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class EngineerJobsTest extends BandJobsBase {
    /** Whether the test-log server got an upload of the kind from the engineer for the band. */
    private boolean uploaded(String kind) {
        return server.testLogUploads().stream().anyMatch(u -> u.startsWith(kind + " Lin A1B2C3D4E5F6 17 "));
    }

    /** Picks the date, then the time, of the given moment in the pickers the screen shows. */
    private static void pick(int time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time * 1000L);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
    }

    /** The user goes back: the screen finishes and the one under it comes to the front. */
    private void back(Activity from, Activity to) {
        from.finish();
        screens.get(from).pause().stop().destroy();
        screens.get(to).restart().resume();
    }

    /**
     * Runs the main looper's due work, the app's clock standing still, until the condition holds:
     * the band's answers and the app's workers come on threads of their own. Fails after ms.
     */
    private static void waitUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long t = 0; !condition.getAsBoolean(); t += 10) {
            assertTrue("timed out", t < ms);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The value on a row of the engineer screen's device list. */
    private static String info(Activity activity, int row) {
        return row(activity, R.id.listview_deviceinfo, row);
    }

    private static String row(Activity activity, int listId, int row) {
        ListView list = activity.findViewById(listId);
        return row < list.getCount() ? ((KeyValue) list.getItemAtPosition(row)).value : "";
    }

    /** From the start to the pairing screen; left, its service's notification opens the developer menu. */
    private DevelopMainActivity developerMenu() {
        Pairing3Activity pairing3 = pairingScreen();
        run(500);
        screens.get(pairing3).pause().stop();
        // the system tells the pairing service its last client went (ServiceHost leaves that out)
        ServiceHost.lastUnbind(DevicePairService.class);
        Intent[] tap = shadowOf(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getActiveNotifications()[0].getNotification().contentIntent).getSavedIntents();
        assertEquals(DevelopMainActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
        return show(null, tap[tap.length - 1], DevelopMainActivity.class);
    }

    /** Scans from the engineer screen and picks the band found, until its id shows. */
    private Band connect(EngineerMainActivity engineer) throws InterruptedException {
        Band band = new Band(ADDRESS, "X1 4455", "A1B2C3D4E5F6", 17).ownedBy(userId);
        click(engineer, R.id.btn_scan);
        run(1500);
        ListView found = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        assertEquals(2, found.getCount());
        found.performItemClick(null, 1, 1);
        waitUntil(() -> info(engineer, 0).equals("A1B2C3D4E5F6"), 20000);
        return band;
    }

    /** The ECG chart starts the band's stream and plots a second of its wave packets; then back. */
    private void plotLiveEcg(EngineerMainActivity engineer, Band band) throws InterruptedException {
        click(engineer, R.id.btn_ecgchart);
        EcgPlotActivity plot = next(engineer, EcgPlotActivity.class);
        run(500);
        int[] samples = new int[250];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = i % 200 == 0 ? 1500 : (int) (80 * Math.sin(i / 8.0));
        }
        band.live(samples);
        // a second of samples, half a pixel each from the plot's left edge
        View chart = plot.findViewById(R.id.chart_ecg);
        int left = ReflectionHelpers.getField(chart, "plotLeft");
        waitUntil(() -> (float) ReflectionHelpers.getField(chart, "currentX") == left + 125, 20000);
        back(plot, engineer);
    }

    @Test
    public void aRawEcgUploadThatFailsLetsTheNextRecordingGoUp() throws Exception {
        DevelopMainActivity develop = developerMenu();
        click(develop, R.id.button_test7);
        EngineerMainActivity engineer = next(develop, EngineerMainActivity.class);
        Band band = connect(engineer);
        // the first recording's upload finds no server: nothing listens on that port
        String server = System.getProperty(ServerApiBase.SERVER_PROPERTY);
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + closed);
        plotLiveEcg(engineer, band);
        // the refusal comes at once: two seconds for the app's threads to take it
        for (int t = 0; t < 2000; t += 10) {
            run(10);
            Thread.sleep(10);
        }
        System.setProperty(ServerApiBase.SERVER_PROPERTY, server);
        assertFalse(uploaded("WAVE_RAW"));

        plotLiveEcg(engineer, band);
        waitUntil(() -> uploaded("WAVE_RAW"), 20000);
    }

    @Test
    public void theEngineerScansConnectsReadsTheFlashRunsCpcAndUploads() throws Exception {
        DevelopMainActivity develop = developerMenu();
        click(develop, R.id.button_test7);
        EngineerMainActivity engineer = next(develop, EngineerMainActivity.class);

        // yesterday's session left its behaviour log
        LogRecord yesterday = new LogRecord();
        yesterday.slotIndex -= 144;
        yesterday.setHourAndMinute();
        yesterday.connectCount = 2;
        yesterday.uploadRrCount = 1;
        FileUtils.appendToExternalFile("/AT202/log", "currentlog.txt", new DeviceInfo("A1B2C3D4E5F6", 17).toCsv()
                + "\n" + LogManager.formatRecords(Collections.singletonList(yesterday)));
        Band band = connect(engineer);
        assertEquals("17", info(engineer, 1));
        assertEquals("80%", info(engineer, 2));
        assertEquals("已連線", text(engineer, R.id.ble_state));

        // the info button stops the modes, asking the band again
        band.battery = 55;
        click(engineer, R.id.btn_deviceinfo);
        waitUntil(() -> info(engineer, 2).equals("55%"), 20000);

        plotLiveEcg(engineer, band);
        // back on the main engineer screen the band tells it stopped recording: the raw ECG goes up
        waitUntil(() -> uploaded("WAVE_RAW"), 20000);

        // read flash: the header, then the RR records
        int t0 = (int) (System.currentTimeMillis() / 60000 * 60) - 3 * 3600;
        int[] rr = new int[7000];
        for (int i = 0; i < rr.length; i++) {
            rr[i] = 800 + (i * 37) % 90;
        }
        band.flash.recordRr(t0, 2000, 0, 0, 64, rr);
        band.flash.recordAcc(t0, new byte[3 * 20 * 600]);
        click(engineer, R.id.btn_readflash);
        ReadFlashActivity flash = next(engineer, ReadFlashActivity.class);
        click(flash, R.id.btn_update);
        waitUntil(() -> row(flash, R.id.listview_flashinfo, 0).equals("9"), 20000);
        click(flash, R.id.btn_readrecord);
        waitUntil(() -> uploaded("RR") && uploaded("ACC"), 60000);
        // the parse broadcasts were posted before the upload began: let the screen take them
        run(100);

        // the finished read, once closed, offers the CPC sleep analysis of the record read
        ShadowDialog.getLatestDialog().cancel();
        run(100);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        RrRecordsActivity records = next(flash, RrRecordsActivity.class);
        assertEquals("資料量:7000", row(records, R.id.listview_rrrecinfo, 0));
        ListView list = records.findViewById(R.id.listview_rrrecinfo);
        list.performItemClick(null, 0, 0);
        pick(t0 + 600);
        pick(t0 + 90 * 60);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()
                .startsWith("分析完成"), 20000);
        try (Cursor c = app.getContentResolver().query(SleepReportColumns.CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(t0 + 600, c.getInt(c.getColumnIndex("slp_time")) / 60 * 60);
            assertEquals(t0 + 90 * 60, c.getInt(c.getColumnIndex("slpoff_time")) / 60 * 60);
            // the total sleep time (seventh field): the 80 minutes picked
            assertEquals("80", c.getString(c.getColumnIndex("report")).split(",")[6]);
        }
        assertEquals(0, list.getCount());

        // back on the main screen; the read emptied the band's record ranges
        click(records, R.id.btn_back);
        EngineerMainActivity main = next(records, EngineerMainActivity.class);
        click(main, R.id.btn_readflash);
        ReadFlashActivity flash2 = next(main, ReadFlashActivity.class);
        click(flash2, R.id.btn_update);
        // rows 12-15: the ACC and RR records' start and end pages
        waitUntil(() -> row(flash2, R.id.listview_flashinfo, 14).equals(row(flash2, R.id.listview_flashinfo, 15)), 20000);
        assertEquals(row(flash2, R.id.listview_flashinfo, 12), row(flash2, R.id.listview_flashinfo, 13));
        back(flash2, main);

        // the behaviour log: yesterday's chart, by ten-minute slot
        shadowOf(main).clickMenuItem(R.id.action_rec);
        BehaviorLogActivity log = next(main, BehaviorLogActivity.class);
        click(log, R.id.btn_changelog);
        ILineDataSet connections = ((LineChart) log.findViewById(R.id.chart_log)).getData().getDataSets().get(2);
        assertEquals("連線(次)", connections.getLabel());
        assertEquals(2, connections.getEntryForIndex(yesterday.hour * 6 + yesterday.minute).getY(), 0);
        // the toggle that says so takes the connections line off
        ArrayList<View> toggle = new ArrayList<>();
        log.getWindow().getDecorView().findViewsWithText(toggle, "Connects on", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(toggle.get(0).performClick());
        assertFalse(((LineChart) log.findViewById(R.id.chart_log)).getData().getDataSets().contains(connections));
        // the service sent yesterday's log up when it started
        assertTrue(uploaded("behavior"));
    }
}
