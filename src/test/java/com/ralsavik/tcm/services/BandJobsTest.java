/*
 * Drives the app through its real screens and services against a Band object and the local server.
 * The tests cover reading the band's flash into the content provider, clock setting and live ECG,
 * device settings with do-not-disturb and unpairing, a cancelled disconnect, and pairing both
 * refused and done. Each test first builds the band's state, then starts the app with startApp or
 * pairingScreen, steps screens with next and back, and waits with run or runUntil. It then checks
 * provider tables, preferences, view fields read by reflection and the band's own state. Dialogs
 * are reached as ShadowDialog's latest dialog.
 */
package com.ralsavik.tcm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralsavik.tcm.LiveEcgActivity;
import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.more.DisconnectX1Activity;
import com.ralsavik.tcm.activities.more.SettingDeviceActivity;
import com.ralsavik.tcm.activities.pairing.Pairing3Activity;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.models.SharePreference;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.band.Band;

/** The band jobs through the app's screens and services, with the band stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class BandJobsTest extends BandJobsBase {
    /** Clicks the button with the given text in the dialog on screen. */
    private static void pressDialogButton(String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitively and on contained text, so a longer label
        // holding this one would also be found.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT);
        // Only Buttons whose text equals the label exactly are kept; get(0) throws if none is
        // left.
        found.removeIf(view -> !(view instanceof Button) || !label.contentEquals(((Button) view).getText()));
        assertTrue(found.get(0).performClick());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The data of the one rawdata record matching where, after its first 12-byte page header. */
    private ByteBuffer raw(String where) {
        try (Cursor c = query("rawdata", where)) {
            // Exactly one record must match, or the test fails here.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            ByteBuffer raw = ByteBuffer.wrap(c.getBlob(c.getColumnIndex("raw")));
            // Reads start after the 12-byte header; the cursor closes on return, while the buffer
            // stays usable.
            raw.position(12);
            return raw;
        }
    }

    @Test
    public void theDeviceServiceReadsTheFlashIntoTheProviderAndHandsItToAnalysis() throws Exception {
        Band band = pairedBand();
        // Three hours ago in seconds since the epoch, cast to int.
        int t0 = (int) (System.currentTimeMillis() / 1000) - 3 * 3600;
        // 5000 samples: 20 seconds at the 250 Hz rate the live test's comment gives.
        int[] ecg = new int[250 * 20];
        for (int i = 0; i < ecg.length; i++) {
            ecg[i] = (int) (100 * Math.sin(i / 10.0));
        }
        band.flash.recordEcg(t0 + 600, ecg);
        // The button press comes 10 seconds after the ECG starts.
        band.flash.button(t0 + 610);
        int[] rr = new int[1500];
        for (int i = 0; i < rr.length; i++) {
            rr[i] = 780 + (i * 37) % 60;
        }
        band.flash.recordRr(t0, 2000, 0, 0, 64, rr);
        byte[] acc = new byte[3 * 20 * 140];
        for (int i = 0; i < acc.length; i += 3) {
            // In each 3-byte sample the first byte cycles 0..49, the second stays 0 and the third
            // is 64; there are 2800 such samples.
            acc[i] = (byte) (i / 3 % 50);
            acc[i + 2] = 64;
        }
        band.flash.recordAcc(t0, acc);

        MainActivity main = startApp();
        // the service drops the saved pages and hands the records to analysis after saving them
        runUntil(() -> count("rawdata", "type=10") == 1 && count("relax_index", null) == 1
                && count("datapages", "ver in (7, 8) or pageindex in (2, 1025)") == 0, 30000);

        assertEquals(17, SharePreference.getDeviceVer(app));
        // the RR record, the ECG after the button press and the accelerometer record, each as made
        assertEquals(rr[0], raw("type=7").getShort() >> 4 & 0xFFF);
        assertEquals(ecg[2106], raw("type=11").getShort());
        ByteBuffer accRecord = raw("type=10");
        // Only the first 300 bytes, the first 100 samples, are compared.
        for (int i = 0; i < 300; i++) {
            assertEquals(acc[i], accRecord.get());
        }
        assertEquals("the button's ECG read is done", 0, count("read_ecg_index", null));
        assertEquals("pages saved as records are dropped but the last of each", 0,
                count("datapages", "ver in (7, 8) or pageindex in (2, 1025)"));
        assertEquals(1, count("relax_index", null));

        // The sensors panel shows the connection and battery the device service has read.
        click(main, R.id.main_top_sensors);
        assertEquals("Connected", text(main, R.id.main_device_ecg_stats));
        assertEquals("80%", text(main, R.id.main_device_ecg_battery_percent));
    }

    @Test
    public void aWornBandGetsItsClockSetAndStreamsToTheMainAndLiveEcgScreens() throws Exception {
        SharePreference.setEcgEnabled(app, true);
        Band band = pairedBand();
        band.recording = true;
        wearing(band, (int) (System.currentTimeMillis() / 1000) - 3600);
        int[] samples = new int[1000];
        for (int i = 0; i < samples.length; i++) {
            // Every 200th sample is a 1500 spike over an 80-amplitude sine, so the 1000 samples
            // hold five beats, at 0, 200, 400, 600 and 800.
            samples[i] = i % 200 == 0 ? 1500 : (int) (80 * Math.sin(i / 8.0));
        }

        MainActivity main = startApp();
        // The live heart shows once the app has taken the worn band as ready.
        runUntil(() -> main.findViewById(R.id.main_live_heart).getVisibility() == View.VISIBLE, 30000);
        // the worn band's clock ran an hour fast: the device view's check sets it
        band.clockOffset = 3600;
        click(main, R.id.main_top_sensors);
        click(main, R.id.main_device_settings);
        SettingDeviceActivity settings = next(main, SettingDeviceActivity.class);
        run(1000);
        // At most one second of offset may remain; the message shows what is left.
        assertTrue(String.valueOf(band.clockOffset), Math.abs(band.clockOffset) <= 1);
        // back from the band settings, the main screen still has the band ready, with its live heart
        settings.onBackPressed();
        back(settings);
        run(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_live_heart).getVisibility());
        // a beat every 200 samples: 800 ms, 75 bpm
        band.live(samples);
        run(1000);
        // targetPosition is read by reflection from the heart view, as it holds the rate the view
        // is heading to.
        assertEquals(75, (int) ReflectionHelpers.getField(main.findViewById(R.id.main_live_heart_text), "targetPosition"));

        click(main, R.id.main_live_heart);
        LiveEcgActivity live = next(main, LiveEcgActivity.class);
        run(1000);
        band.live(samples);
        run(1000);

        assertEquals("A1B2C3D4E5F6 ver:17", text(live, R.id.live_device));
        // the view keeps every second sample of the 250 Hz stream
        assertEquals(500, (int) ReflectionHelpers.getField(live.findViewById(R.id.live_ecg), "count"));
        assertEquals(75, (int) ReflectionHelpers.getField(live.findViewById(R.id.live_heart_text), "targetPosition"));
    }

    @Test
    public void deviceSettingsShowTheFirmwareBadgeSwitchDndAndUnpair() throws Exception {
        // The server gets version 18, above the band's 17, and a sync runs before startApp; the
        // update notice is then expected on both the main and settings screens.
        server.setFirmwareVersion(18);
        new DataSyncTask(app, AccountHelper.getCurrentAccount(app)).sync((short) 0x200);
        Band band = pairedBand();
        MainActivity main = startApp();
        runUntil(() -> "Connected".equals(text(main, R.id.main_device_ecg_stats)), 10000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_top_ecg_update_notification).getVisibility());

        click(main, R.id.main_top_sensors);
        click(main, R.id.main_device_settings);
        SettingDeviceActivity settings = next(main, SettingDeviceActivity.class);
        run(1000);
        assertEquals("17", text(settings, R.id.setting_device_ver));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_device_update).getVisibility());
        click(settings, R.id.do_not_disturb_switch);
        run(1000);
        // The click must reach the band as well as check the switch.
        assertTrue(band.isDndOn());
        assertTrue(((CompoundButton) settings.findViewById(R.id.do_not_disturb_switch)).isChecked());

        click(settings, R.id.setting_device_disconnect);
        DisconnectX1Activity disconnect = next(settings, DisconnectX1Activity.class);
        run(1000);
        click(disconnect, R.id.disconnect_anyway);
        // Confirming in the dialog unpairs; the next dialog reports it done, and its OK closes it.
        pressDialogButton(app.getString(R.string.disconnect_x1_disconnect_anyway_dialog_yes));
        run(1000);
        assertEquals(app.getString(R.string.disconnect_x1_disconnect_done), text(ShadowDialog.getLatestDialog(),
                R.id.textview_error_description));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        // The screen's result code, then an empty saved address and a band no longer owned by the
        // user.
        assertEquals(51, shadowOf(disconnect).getResultCode());
        assertEquals("", SharePreference.getMac(app));
        assertFalse(band.isOwnedBy(userId));
    }

    @Test
    public void aDisconnectCancelledInItsDialogKeepsTheEcgPagesStillToRead() throws Exception {
        pairedBand();
        MainActivity main = startApp();
        runUntil(() -> "Connected".equals(text(main, R.id.main_device_ecg_stats)), 10000);
        click(main, R.id.main_top_sensors);
        click(main, R.id.main_device_settings);
        SettingDeviceActivity settings = next(main, SettingDeviceActivity.class);
        run(1000);
        click(settings, R.id.setting_device_disconnect);
        DisconnectX1Activity disconnect = next(settings, DisconnectX1Activity.class);
        run(1000);
        // a button press on the band left its ECG page to be read later
        ContentDbHelper.insertReadEcgIndex(app, 0, 42);

        click(disconnect, R.id.disconnect_anyway);
        // Declining keeps both the page row inserted above, found by its timestamp 0, and the
        // saved address.
        pressDialogButton(app.getString(R.string.disconnect_x1_disconnect_anyway_dialog_no));
        run(1000);
        assertEquals(1, count("read_ecg_index", "timestamp=0"));
        assertEquals(ADDRESS, SharePreference.getMac(app));
    }

    @Test
    public void aBandAnsweringAnotherOwnersIdIsNotPaired() throws Exception {
        // The band must exist before pairingScreen starts searching, though the test only reads it
        // again at the end.
        Band band = new Band(ADDRESS, "X1 4455", "A1B2C3D4E5F6", 17).ownedBy("someone-else");
        Pairing3Activity pairing3 = pairingScreen();
        // 21 s of looper time pass with no tap, after which the timeout dialog must be on screen.
        run(21000);

        assertEquals(app.getString(R.string.pairing3_timeout_title),
                text(ShadowDialog.getLatestDialog(), R.id.textview_error_title));
        assertEquals(View.GONE, pairing3.findViewById(R.id.stats_pairing3_success).getVisibility());
        assertEquals("", SharePreference.getMac(app));
        assertTrue(band.isOwnedBy("someone-else"));
    }

    @Test
    public void aNewUserPairsTheBand() throws Exception {
        Band band = new Band(ADDRESS, "X1 4455", "A1B2C3D4E5F6", 17);
        Pairing3Activity pairing3 = pairingScreen();

        // The band is tapped only once the confirm view shows, and success must follow within 5 s.
        runUntil(() -> pairing3.findViewById(R.id.stats_pairing3_confirm).getVisibility() == View.VISIBLE, 5000);
        band.tap();
        runUntil(() -> pairing3.findViewById(R.id.stats_pairing3_success).getVisibility() == View.VISIBLE, 5000);

        assertTrue(band.isOwnedBy(userId));
        assertEquals(ADDRESS, SharePreference.getMac(app));
        assertEquals("X1 4455", SharePreference.getDeviceName(app));
        assertEquals("A1B2C3D4E5F6", SharePreference.getDeviceID(app));
        // The message shows the server's device info if it lacks the band's ID.
        assertTrue(server.deviceInfo(userId), server.deviceInfo(userId).contains("A1B2C3D4E5F6"));

        // done: back on the main screen, whose device service connects the new band
        click(pairing3, R.id.large_actionable_toast_button);
        Activity screen = pairing3;
        while (!(screen instanceof MainActivity)) {
            screen = back(screen);
        }
        // The version saved from the band shows that main's device service has connected the new
        // band.
        runUntil(() -> SharePreference.getDeviceVer(app) == 17, 10000);
    }
}
