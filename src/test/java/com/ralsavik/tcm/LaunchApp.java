/*
 * Smoke run of the whole app under Robolectric. It starts StubServer, points the app at it through
 * a system property, then follows the launcher intent through each activity the app starts on its
 * own. Each screen gets up to 8 seconds of simulated main-looper time in 250 ms steps. The walk
 * ends when a screen starts nothing or after ten screens. The finally block clears the property
 * and stops the server even when a screen throws.
 */
package com.ralsavik.tcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ralsavik.tcmmodule.network.ServerApiBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

/**
 * Starts the app as a phone's launcher does: the manifest's application class, then its launcher
 * activity; runs the screens' timers and follows each activity the app starts, printing the screen
 * names and saving a screenshot of each under target/screens. The server stand-in runs in-process
 * and the tcm.server setting points the app at it. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    private static final int MAX_SCREENS = 10;
    private static final long IDLE_MILLIS = 8000;

    @Test
    public void start() throws Exception {
        // Port 0 is passed, and the port actually used is read back through server.port() for the
        // property.
        StubServer server = StubServer.start(0);
        System.setProperty(ServerApiBase.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("application " + app.getClass().getName());
            // Null when the package has no launcher activity, in which case the loop never runs.
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            for (int screen = 1; next != null && screen <= MAX_SCREENS; screen++) {
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // setup drives the activity through create, start and resume and makes it visible,
                // as a real launch would.
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                System.out.println("screen " + screen + ": " + type.getName());
                next = null;
                for (long waited = 0; next == null && waited < IDLE_MILLIS; waited += 250) {
                    // idleFor advances the paused main looper's clock and runs due posted and
                    // delayed tasks, such as screen timers, without real waiting.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                    // Fires once, after five steps (1.25 s simulated), giving layout time to run;
                    // a screen that moves on sooner gets no screenshot.
                    if (waited == 1000) {
                        screenshot(activity, screen);
                    }
                    // Returns the next intent the activity started, which becomes the following
                    // screen; null keeps the loop waiting.
                    next = shadowOf(activity).getNextStartedActivity();
                }
                if (next == null) {
                    System.out.println("  waits for the user");
                }
            }
        } finally {
            System.clearProperty(ServerApiBase.SERVER_PROPERTY);
            server.stop();
        }
    }

    private static void screenshot(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A view with no size yet would make createBitmap throw, so the screenshot is skipped.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Falls back to the working directory when basedir is not set.
        File dir = new File(System.getProperty("basedir", "."), "target/screens");
        dir.mkdirs();
        // Names sort by screen order, e.g. screen 3 of class MainActivity gives
        // 03-MainActivity.png.
        File png = new File(dir, String.format("%02d-%s.png", screen, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot " + png.getPath());
    }
}
