/*
 * Drives the band firmware update end to end under Robolectric. The base class's server is told
 * which firmware version to offer, then the app is started and left to sync. The test then walks
 * from the main screen through device settings and the update screen into the DFU screen, polling
 * the UI and stored preferences until each stage is reached. updateScreen and startUpdate must run
 * in that order, since each takes over the activity the previous step left open. runUntilDfu
 * interleaves run steps with real sleeps so the DFU library's own threads can progress, and the
 * RootDirectory shadow changes only how firmware zip entry names are resolved.
 */
package com.ralsavik.tcm.activities.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.dfu.DfuActivity;
import com.ralsavik.tcm.services.BandJobsBase;
import com.ralsavik.tcm.services.ServiceHost;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.network.ServerApiBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The firmware update of the band from the app's start, with the server and band stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceHost.class, FirmwareJobsTest.RootDirectory.class},
        instrumentedPackages = "no.nordicsemi.android.dfu.internal")
public class FirmwareJobsTest extends BandJobsBase {
    /** The user's band was paired before; the phone has Bluetooth LE and location on. */
    @Before
    public void pairedBandAndLocation() {
        // Set before any test starts the app, so both the Bluetooth LE feature and the GPS
        // provider are already reported as present when the app first looks for them; pairedBand()
        // from the base class runs after them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        pairedBand();
    }

    @Test
    public void aNewFirmwareIsDownloadedAndRunThroughTheBandsBootloader() throws Exception {
        // This one number ties the test together: it is later expected in the stored latest
        // version, in the update screen's text and as the band's version after the update.
        server.setFirmwareVersion(160);
        MainActivity main = startApp(); // its sync reads the firmware version and downloads fw.zip
        // The budget 60000 is counted in steps of 50 by runUntilDfu, so this allows up to 1200
        // passes.
        runUntilDfu(() -> SharePreference.getLatestFwVer(app) == 160, 60000);
        View badge = main.findViewById(R.id.main_top_ecg_update_notification);
        // The lambda captures this one view instance, so the poll follows the badge of this main
        // screen only.
        runUntilDfu(() -> badge.getVisibility() == View.VISIBLE, 20000);

        X1UpdateActivity update = updateScreen(main);
        assertEquals(app.getString(R.string.x1_update_found_content, "160"), text(update, R.id.x1_update_content));
        DfuActivity dfu = startUpdate(update);
        // Disconnecting is awaited before the progress is read, so at that point the progress text
        // must already read 100%; only afterwards does it change to the completed string.
        runUntilDfu(() -> app.getString(R.string.dfu_disconnecting).equals(text(dfu, R.id.dfu_action_text)), 60000);
        assertEquals("100%", text(dfu, R.id.dfu_progress_text));
        runUntilDfu(() -> app.getString(R.string.dfu_completed).equals(text(dfu, R.id.dfu_progress_text)), 30000);
        // The DFU screen must be finishing before the screen it started is taken by next below.
        runUntilDfu(dfu::isFinishing, 5000);

        // back on the main screen, the band runs the image it took: its version is the init packet's
        MainActivity after = next(dfu, MainActivity.class);
        // Polled rather than asserted because the device version in preferences changes only after
        // the app hears from the band again.
        runUntilDfu(() -> SharePreference.getDeviceVer(app) == 160, 20000);
        // Looked up again on the new main screen, since the earlier badge belongs to the finished
        // activity.
        View newBadge = after.findViewById(R.id.main_top_ecg_update_notification);
        runUntilDfu(() -> newBadge.getVisibility() == View.GONE, 5000);
    }

    @Test
    public void whenTheFirmwareCouldNotBeDownloadedTheUpdateFailsWithTheScreensError() throws Exception {
        // Set before startApp so every request of this run goes to this address.
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:1"); // no server: the sync gets no fw.zip
        DfuActivity dfu = startUpdate(updateScreen(startApp()));
        runUntilDfu(() -> app.getString(R.string.dfu_failed).equals(text(dfu, R.id.dfu_action_text)), 20000);
        // ShadowToast records shown toasts, so checking after the failed text appears still finds
        // a toast shown earlier.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.dfu_loadfile_error)));
        // Lets the main looper show the failure dialog before getLatestDialog is searched.
        run(500);
        ArrayList<View> retry = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so exactly one view containing
        // the retry text must be in the latest dialog.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(retry,
                app.getString(R.string.dfu_failed_retry_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, retry.size());
    }

    /** From the main screen's device popup through the settings to the update screen, which looks for the band. */
    private X1UpdateActivity updateScreen(MainActivity main) throws Exception {
        // The sensors tap opens the popup that holds the settings entry, so these two clicks must
        // come in this order.
        main.findViewById(R.id.main_top_sensors).performClick();
        main.findViewById(R.id.main_device_settings).performClick();
        SettingDeviceActivity settings = next(main, SettingDeviceActivity.class);
        run(1000);
        settings.findViewById(R.id.setting_device_update).performClick();
        X1UpdateActivity update = next(settings, X1UpdateActivity.class);
        run(3000);
        return update;
    }

    /** Taps update and confirms twice: the band restarts into its bootloader and the DFU screen opens. */
    private DfuActivity startUpdate(X1UpdateActivity update) throws Exception {
        // The first dialog is confirmed with the system OK label and the second with the app's yes
        // label; the run(500) between them lets the second dialog appear before getLatestDialog is
        // read.
        update.findViewById(R.id.x1_update_button).performClick();
        pressDialogButton(app.getString(android.R.string.ok));
        run(500);
        pressDialogButton(app.getString(R.string.x1_update_notification_yes));
        // peekNextStartedActivity leaves the intent queued, so next can still take it; the loop
        // stops after 50 passes of run(100), and next is called either way.
        for (int i = 0; i < 50 && shadowOf(update).peekNextStartedActivity() == null; i++) {
            run(100);
        }
        return next(update, DfuActivity.class);
    }

    /** Runs until the condition holds, giving the app's and the DFU service's threads real time. */
    private static void runUntilDfu(BooleanSupplier condition, long ms) throws InterruptedException {
        // t counts passes times 50 and is compared with ms; it does not measure time. Each pass
        // also sleeps 20 ms of real time, so a budget of 60000 allows 1200 passes and about 24 s
        // of sleeping. The condition is checked before the first run, so one that is already true
        // returns at once.
        for (long t = 0; !condition.getAsBoolean(); t += 50) {
            assertTrue("timed out", t < ms);
            run(50);
            Thread.sleep(20);
        }
    }

    private static void pressDialogButton(String label) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT);
        // Drops non-text views and partial matches, so a label that is only part of a longer
        // button text is not clicked; get(0) throws if nothing exact is left.
        found.removeIf(view -> !(view instanceof TextView) || !label.contentEquals(((TextView) view).getText()));
        // performClick returns true only when a click listener took the tap.
        assertTrue(found.get(0).performClick());
    }

    /**
     * Test helper: Android runs an app in /, against which the DFU library resolves the names in a
     * firmware zip (and takes the / off again); the JVM here runs in the project's folder.
     */
    @Implements(className = "no.nordicsemi.android.dfu.internal.ArchiveInputStream", isInAndroidSdk = false)
    public static class RootDirectory {
        @Implementation
        protected String validateFilename(String name, String directory) throws IOException {
            // Resolves the name against / and canonicalizes it, then cuts the leading slash:
            // a/../fw.bin becomes /fw.bin and then fw.bin. The directory argument is unused, so
            // the result never depends on the JVM's working folder.
            return new File("/", name).getCanonicalPath().substring(1);
        }
    }
}
