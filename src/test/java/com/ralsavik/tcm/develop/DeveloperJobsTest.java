/*
 * Drives the developer screens end to end under Robolectric, with ServiceHost as a shadow and the
 * band and database helpers that BandJobsBase provides. Each test builds a Band and opens one
 * screen, either by a real path (the pairing notification's content intent) or directly by intent,
 * then presses its buttons with click. It checks the outcome through recorded started-activity
 * intents, the rawdata and sleep_report tables, shared preferences, the band's own state and
 * posted notifications. Background work is waited out with runUntil (a condition and a limit) or
 * run (a fixed span), so every check that depends on it must come after one of these.
 */
package com.ralsavik.tcm.develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsavik.at202.flash.RecordHeader;
import com.ralsavik.at202.flash.RecordSession;
import com.ralsavik.at202.flash.RrSample;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.authorization.ChangePhoneNumberActivity;
import com.ralsavik.tcm.activities.dfu.DfuActivity;
import com.ralsavik.tcm.activities.insights.InsightActivity;
import com.ralsavik.tcm.activities.observation.BodySelectActivity;
import com.ralsavik.tcm.activities.pairing.Pairing3Activity;
import com.ralsavik.tcm.services.BandJobsBase;
import com.ralsavik.tcm.services.DevicePairService;
import com.ralsavik.tcm.services.ServiceHost;
import com.ralsavik.tcmmodule.engineer.activities.EngineerMainActivity;
import com.ralsavik.tcmmodule.devicelog.RrExporter;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.SymptomDataSet;
import com.ralsavik.tcmmodule.models.symptom.SymptomRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.band.Band;

/** The developer screens with the band and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class DeveloperJobsTest extends BandJobsBase {
    /**
     * Reads the next intent Robolectric recorded as started from the screen and compares its
     * component class name. Each call consumes one intent, so calls must follow the clicks in the
     * order the screens were started. When nothing was started, getNextStartedActivity returns
     * null and the call throws.
     */
    private static void assertStarted(Activity from, Class<?> type) {
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDeveloperMenuOpensFromThePairingNotificationAndRunsItsButtons() throws Exception {
        Band band = new Band(ADDRESS, "X1 4455", "A1B2C3D4E5F6", 17);
        // The time is in whole seconds since the epoch, one hour before now.
        wearing(band, (int) (System.currentTimeMillis() / 1000) - 3600);
        // pairing the band; the pairing screen lets go of the pairing service when it ends
        Pairing3Activity pairing3 = pairingScreen();
        // The confirm view only shows once the pairing screen is waiting for the band, so the tap
        // must come after it.
        runUntil(() -> pairing3.findViewById(R.id.stats_pairing3_confirm).getVisibility() == View.VISIBLE, 5000);
        band.tap();
        runUntil(() -> pairing3.findViewById(R.id.stats_pairing3_success).getVisibility() == View.VISIBLE, 5000);
        click(pairing3, R.id.large_actionable_toast_button);
        // Backs out one screen at a time until the main screen is on top; the loop variable keeps
        // whatever back hands over.
        Activity screen = pairing3;
        while (!(screen instanceof MainActivity)) {
            screen = back(screen);
        }
        ServiceHost.lastUnbind(DevicePairService.class);
        // Rows in rawdata appear only after the paired band has been read, which can take up to
        // the 60000 limit.
        runUntil(() -> count("rawdata", null) > 0, 60000);

        // the pairing service's notification opens the developer menu
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A PendingIntent built for several activities keeps all their intents. The last one is
        // the screen that ends up on top, so that is the screen shown here.
        Intent[] tapped = shadowOf(shadowOf(notifications).getNotification(199).contentIntent).getSavedIntents();
        DevelopMainActivity develop = show(screen, tapped[tapped.length - 1], DevelopMainActivity.class);

        // A non-zero state is stored first, so the reset done by button_test2 is visible as 0.
        SharePreference.setTaskFinishState(app, 3);
        click(develop, R.id.button_test2);
        assertEquals(0, SharePreference.getTaskFinishState(app));
        // rawdata held at least one row from the read above, so 0 proves the button cleared it.
        click(develop, R.id.button_test3);
        assertEquals(0, count("rawdata", null));
        click(develop, R.id.button_test);
        assertStarted(develop, MainActivity.class);
        click(develop, R.id.button_test6);
        assertStarted(develop, TestMonitorActivity.class);
        // Only the actions are kept. The receiver is registered before button_test7 is clicked, so
        // its local broadcast is caught.
        List<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, new IntentFilter("com.kiipo.RtMonitorService.ACTION_FORCETOSTOPSELF"));
        click(develop, R.id.button_test7);
        // LocalBroadcastManager delivers through a main-thread Handler, so the looper must run
        // before the list is counted.
        run(100);
        assertEquals(1, sent.size());
        // The same click also starts EngineerMainActivity, which is the next recorded intent after
        // the broadcast.
        assertStarted(develop, EngineerMainActivity.class);
        click(develop, R.id.button_test8);
        assertStarted(develop, ChangePhoneNumberActivity.class);
        click(develop, R.id.button_test9);
        assertStarted(develop, InsightActivity.class);
    }

    @Test
    public void theTestMonitorConnectsTheBandReadsItAndSwitchesDnd() throws Exception {
        Band band = pairedBand();
        int now = (int) (System.currentTimeMillis() / 1000);
        // The first read covers a wear that began two hours before now.
        wearing(band, now - 7200);
        // what the developer menu's monitor button opens
        TestMonitorActivity monitor = show(null, new Intent(app, TestMonitorActivity.class), TestMonitorActivity.class);
        // The progress text reaches this value only when the whole read and analysis has finished,
        // and that read stores exactly one rawdata row.
        runUntil(() -> "解讀完成".equals(text(monitor, R.id.tv_progress)), 60000);
        assertEquals("已連線", text(monitor, R.id.ble_state));
        assertEquals(1, count("rawdata", null));

        // A later wear start is set before btn_test asks for another read.
        wearing(band, now - 3600);
        click(monitor, R.id.btn_test);
        // A second row shows that the second read stored its own data next to the first.
        runUntil(() -> count("rawdata", null) == 2, 60000);
        click(monitor, R.id.btn3);
        // One second lets the command reach the band before its DND flag is checked; btn4 below is
        // checked the same way.
        run(1000);
        assertTrue(band.isDndOn());
        click(monitor, R.id.btn4);
        run(1000);
        assertFalse(band.isDndOn());
    }

    @Test
    public void theTestReportAnalysesASavedRecordFileIntoASleepReport() throws Exception {
        // a night two days ago, saved as a record file by the app's RR exporter
        int start = (int) (System.currentTimeMillis() / 1000) - 2 * 86400;
        RecordSession night = new RecordSession();
        List<RrSample> samples = new ArrayList<>();
        // Each step advances ms by the rr of the sample just added, so the samples fill eight
        // hours back to back. For example, the first sample has rr 700, so the second starts at ms
        // 700.
        for (long ms = 0, i = 0; ms < 8 * 3600_000L; ms += samples.get(samples.size() - 1).rr, i++) {
            // The first 40 minutes and everything from minute 420 (7 h) onward are the moving
            // phases; the part between them is still.
            boolean moving = ms < 40 * 60_000L || ms >= 420 * 60_000L;
            // While moving, the second and third values swing by +25 and -25 on alternate samples.
            // While still, they stay at 2 and 5.
            int wobble = moving ? (i % 2 == 0 ? 25 : -25) : 0;
            // Moving samples have rr 700 to 730 ms (700 + 0..6 × 5); still samples have 950 to
            // 1070 ms (950 + 0..6 × 20). The slower, steadier rate marks the still middle part.
            samples.add(new RrSample((moving ? 700 : 950) + (int) (i % 7) * (moving ? 5 : 20), 2 + wobble, 5 - wobble, -60, 1000));
        }
        night.addHeader(new RecordHeader(7, 0, start, 0, 0));
        night.addRrDataList(samples);
        // A return of 1 confirms the single session was written out.
        assertEquals(1, new RrExporter("night").exportSessions(Collections.singletonList(night)));
        // The exporter writes under external storage in AT202/RR. listFiles gives no order, so the
        // first entry is taken as the exported file.
        File saved = new File(Environment.getExternalStorageDirectory(), "AT202/RR").listFiles()[0];

        // nothing in the app opens this screen: started directly
        TestReportActivity report = show(null, new Intent(app, TestReportActivity.class), TestReportActivity.class);
        click(report, R.id.button_test1);
        // button_test1 starts a chooser for a result, and the test answers it in place of a file
        // picker.
        Intent picker = shadowOf(report).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // The chosen document comes back as a file URI pointing at the exported record.
        shadowOf(report).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        click(report, R.id.button_test2);
        // The analysis runs in the background; a sleep_report row means it finished.
        runUntil(() -> count("sleep_report", null) > 0, 60000);

        try (Cursor c = app.getContentResolver().query(
                Uri.parse("content://com.ralsavik.tcmmodule.provider/sleep_report"), null, null, null, null)) {
            c.moveToFirst();
            // Sleep onset must fall within 15 minutes of 40 minutes after the start, i.e. start +
            // 2400 ± 900 s, where the moving phase ends.
            assertEquals(start + 40 * 60, c.getInt(c.getColumnIndex("slp_time")), 15 * 60);
            // Wake must fall within start + 25200 ± 900 s, where the second moving phase begins at
            // minute 420.
            assertEquals(start + 420 * 60, c.getInt(c.getColumnIndex("slpoff_time")), 15 * 60);
        }
    }

    @Test
    public void thePairScreenPairsTheBandAndHandsItToTheMonitorService() throws Exception {
        Band band = new Band(ADDRESS, "X1 4455", "A1B2C3D4E5F6", 17);
        // nothing in the app opens this screen: started directly
        PairActivity pair = show(null, new Intent(app, PairActivity.class), PairActivity.class);
        // btn_retry starts a pairing attempt, after which the screen waits for the band's button.
        click(pair, R.id.btn_retry);
        runUntil(() -> "Waiting User Press Button".equals(text(pair, R.id.tv_pairstate)), 5000);
        // The band is tapped only once the screen shows it is waiting, or the press would come too
        // early.
        band.tap();
        // paired, the band goes to the monitor service, which asks its info and time and lets it go
        runUntil(() -> "Disconnect, Try again".equals(text(pair, R.id.tv_pairstate)), 5000);
        // Pairing registers the band to the signed-in user and stores its address in preferences.
        assertTrue(band.isOwnedBy(userId));
        assertEquals(ADDRESS, SharePreference.getMac(app));

        click(pair, R.id.btn_gomonitor);
        assertStarted(pair, TestMonitorActivity.class);
        // The pair screen both starts the monitor screen and finishes itself on this click.
        assertTrue(pair.isFinishing());
        // Drives the finished screen through pause, stop and destroy so its teardown has run
        // before ServiceHost.lastUnbind is called for MonitorServiceBase.
        screens.get(pair).pause().stop().destroy();
        ServiceHost.lastUnbind(MonitorServiceBase.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(199);
        // The notification, under the same id the pairing service used in the first test, names
        // the connected band.
        assertEquals("Connected to X1 4455", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(DevelopMainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theDfuAttemptPutsTheBandIntoItsBootLoaderAndOpensTheUpdate() throws Exception {
        pairedBand();
        // nothing in the app opens this screen: started directly
        AttemptDfuActivity dfu = show(null, new Intent(app, AttemptDfuActivity.class), AttemptDfuActivity.class);
        // The screen connects on its own when opened; btn1 is only pressed once the state text
        // shows the link is up.
        runUntil(() -> "已連線".equals(text(dfu, R.id.ble_state)), 10000);
        click(dfu, R.id.btn1);
        // Three seconds let the reset command go out and the link drop before the state text is
        // read.
        run(3000);
        // the band drops the link as it resets into its boot loader
        assertEquals("連線暫時中斷", text(dfu, R.id.ble_state));
        assertStarted(dfu, DfuActivity.class);
    }

    @Test
    public void theSymptomEditorListsTheStoredSymptomsAndOpensOneOnTheBody() throws Exception {
        // A stored set of one record, so the list must show exactly one row.
        SymptomDataSet eyes = new SymptomDataSet(new ArrayList<>(Collections.singletonList(new SymptomRecord("EYES", "0303"))));
        ContentDbHelper.insertSymptomSet(app, eyes);
        // nothing in the app opens this screen: started directly
        SymptomEditActivity edit = show(null, new Intent(app, SymptomEditActivity.class), SymptomEditActivity.class);
        ListView list = edit.findViewById(R.id.listview_test);
        // getView with no view to reuse inflates row 0 directly, without needing the list to lay
        // out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(1, list.getCount());
        // The row title is the set's record timestamp written as a decimal string.
        assertEquals(String.valueOf(eyes.getRecordTimeStamp()), ((TextView) row.findViewById(R.id.textView_title)).getText().toString());
        assertEquals(eyes.getSymptomDate(), ((TextView) row.findViewById(R.id.textView_value)).getText().toString());

        // Clicking row 0 opens the body selection screen for that stored set.
        list.performItemClick(row, 0, 0);
        Intent body = shadowOf(edit).getNextStartedActivity();
        assertEquals(BodySelectActivity.class.getName(), body.getComponent().getClassName());
        // The timestamp and the chosen records travel as extras, under the keys exactly as spelled
        // here.
        assertEquals(eyes.getRecordTimeStamp(), body.getIntExtra("TIMESTAMP", 0));
        List<SymptomRecord> chosen = body.getParcelableArrayListExtra("SELECEDTSYMPTOM");
        assertEquals("0303", chosen.get(0).getSymptomCode());
    }
}
