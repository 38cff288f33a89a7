/*
 * Checks the app's layout resources under Robolectric in two ways. One test inflates every layout
 * in R.layout with the app theme and reports every failure in a single assertion. The other reads
 * each activity source in the main source tree and keeps only those that call setContentView with
 * a layout exactly once. For each of those it inflates every layout the source names and requires
 * each id the activity looks up on itself to be in at least one of them. Both tests inflate
 * through the same helper, which attaches the layout to a fresh FrameLayout.
 */
package com.ralsavik.tcm;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every layout inflates with the app's theme, and each activity that sets one layout as its
 * content finds there every id that it looks up on itself.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * The lookbehind rejects a call qualified by a receiver or glued to a longer name, so
     * "dialog.setContentView(R.layout.x)" does not count as the activity's own content.
     */
    private static final Pattern CONTENT = Pattern.compile("(?<![.\\w])setContentView\\(R\\.layout\\.(\\w+)\\)");
    /**
     * Only unqualified lookups count, since those are made on the activity;
     * "view.findViewById(...)" searches some other view and is skipped.
     */
    private static final Pattern LOOKUP = Pattern.compile("(?<![.\\w])findViewById\\(R\\.id\\.(\\w+)\\)");

    /**
     * Matches every layout reference, qualified or not, including the one passed to
     * setContentView, so pages inflated into the content are searched too.
     */
    private static final Pattern LAYOUT = Pattern.compile("R\\.layout\\.(\\w+)");

    /**
     * With attachToRoot true the FrameLayout itself is returned, so a later findViewById on the
     * result searches the whole inflated tree; the parent also gives the layout's root its layout
     * params.
     */
    private static View inflate(Activity activity, int layout) {
        return LayoutInflater.from(activity).inflate(layout, new FrameLayout(activity), true);
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The theme must be set before inflating, otherwise theme attributes in the layouts cannot
        // be resolved.
        activity.setTheme(R.style.AppTheme);
        List<String> failed = new ArrayList<>();
        for (Field field : R.layout.class.getFields()) {
            try {
                // Every R.layout field is a public static int, so getInt(null) reads the resource
                // id without an instance.
                inflate(activity, field.getInt(null));
            } catch (RuntimeException e) {
                // Failures are gathered instead of thrown, so one run names every broken layout at
                // once.
                failed.add(field.getName() + ": " + e);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }

    @Test
    public void activitiesFindTheirIdsInTheirLayout() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        activity.setTheme(R.style.AppTheme);
        List<String> missing = new ArrayList<>();
        List<File> sources = new ArrayList<>();
        // The path is relative to the working directory, so the test expects to run from the
        // module directory.
        collect(new File("src/main/java/com/ralsavik"), sources);
        for (File source : sources) {
            String code = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
            Matcher content = CONTENT.matcher(code);
            // find(end) restarts the search after the first match; a second hit means two content
            // layouts, and such sources are skipped like those with none.
            if (!content.find() || content.find(content.end())) {
                continue;
            }
            // the content layout, and the pages the activity inflates into it
            List<View> roots = new ArrayList<>();
            Matcher layout = LAYOUT.matcher(code);
            while (layout.find()) {
                // A name with no matching R.layout field throws NoSuchFieldException and fails the
                // whole test rather than being listed.
                roots.add(inflate(activity, R.layout.class.getField(layout.group(1)).getInt(null)));
            }
            Matcher lookup = LOOKUP.matcher(code);
            while (lookup.find()) {
                int id = R.id.class.getField(lookup.group(1)).getInt(null);
                boolean found = false;
                for (View root : roots) {
                    found |= root.findViewById(id) != null;
                }
                if (!found) {
                    missing.add(source.getName() + " lacks " + lookup.group(1));
                }
            }
        }
        assertTrue(missing.toString(), missing.isEmpty());
    }

    /**
     * Recurses depth-first and keeps only files whose names end in "Activity.java"; dir must
     * exist, because listFiles gives null otherwise.
     */
    private static void collect(File dir, List<File> out) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                collect(f, out);
            } else if (f.getName().endsWith("Activity.java")) {
                out.add(f);
            }
        }
    }
}
