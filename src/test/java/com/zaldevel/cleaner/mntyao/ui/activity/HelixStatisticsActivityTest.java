/*
 * Runs the junk statistics screen over a fixed set of files on the emulated external storage: five
 * files of known sizes in four categories plus one empty folder. Each test opens the screen with
 * file access granted or refused, waits for the background scan to show five category rows, then
 * picks files, cleans them and checks both the toast and which files remain on disk. Without
 * access, the tests check which settings screen is asked for and that refusing it closes the
 * screen. The scan and clean results arrive off the main thread, so `waitForList` polls with real
 * sleeps while idling the main looper.
 */
package com.zaldevel.cleaner.mntyao.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaldevel.cleaner.mntyao.LauncherTestSupport;
import com.zaldevel.cleaner.mntyao.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HelixStatisticsActivityTest {

    /**
     * Kept so the tests can check, file by file, what cleaning removed and what it left.
     */
    private File cacheFile, adFile, apkFile, logA, logB;

    @Before
    public void makeJunk() throws IOException {
        File root = Environment.getExternalStorageDirectory();
        // Sizes are chosen to give clean figures: 2560 B is 2.5 KB, 10240 B is 10.0 KB, and the
        // two logs, 2048 + 1536 = 3584 B, make 3.5 KB.
        cacheFile = write(new File(root, "SomeApp/cache/c.tmp"), 1000);
        adFile = write(new File(root, "Game/ads/banner.dat"), 2560);
        apkFile = write(new File(root, "Download/tool.apk"), 10240);
        logA = write(new File(root, "logs/a.log"), 2048);
        logB = write(new File(root, "logs/b.log"), 1536);
        // `mkdirs` must return true, so the folder is new and is the only empty one the scan can
        // count.
        assertTrue(new File(root, "Empty").mkdirs());
    }

    @Test
    public void listsTheFiveCategoriesWithSizesAndTotal_andACategoryExpandsToItsFiles() {
        Activity activity = openGranted();

        // Sizes under 1 KB are shown in bytes.
        assertEquals("1000 B", sizeOf(activity, "APP Cache"));
        assertEquals("2.5 KB", sizeOf(activity, "Ad Cache"));
        assertEquals("10.0 KB", sizeOf(activity, "APK Files"));
        assertEquals("3.5 KB", sizeOf(activity, "Log Files"));
        // Empty folders are counted, not sized.
        assertEquals("1 items", sizeOf(activity, "Empty Folders"));
        // 1000 + 2560 + 10240 + 3584 = 17384 B, and 17384 / 1024 ≈ 16.98, shown as "17.0 KB".
        assertEquals("17.0 KB", text(activity, R.id.statistics_total_size));
        assertEquals("CLEAN", text(activity, R.id.statistics_clean_text));

        RecyclerView list = expand(category(activity, "Log Files"));
        assertEquals(View.VISIBLE, list.getVisibility());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.junk_file_name)).getText().toString());
        }
        // A set, because the order of the rows in the file list is not checked.
        assertEquals(Set.of("a.log", "b.log"), names);
    }

    @Test
    public void pickingOneLogFileCleansExactlyThatFileAndRescans() {
        Activity activity = openGranted();
        RecyclerView list = expand(category(activity, "Log Files"));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.junk_file_name)).getText().toString().equals("b.log")) {
                row.performClick();
            }
        }
        // Once a file is picked, the button shows its size, 1536 B as 1.5 KB.
        assertEquals("CLEAN (1.5 KB)", text(activity, R.id.statistics_clean_text));

        activity.findViewById(R.id.statistics_clean_button).performClick();
        // Passing true also waits for the toast, so the rescan after cleaning has finished before
        // anything is checked.
        waitForList(activity, true);

        assertEquals("Cleaned 1 files, freed 1.5 KB space", ShadowToast.getTextOfLatestToast());
        assertFalse(logB.exists());
        assertTrue(logA.exists() && cacheFile.exists() && adFile.exists() && apkFile.exists());
        // The rescan leaves only a.log, 2048 B, in the category.
        assertEquals("2.0 KB", sizeOf(activity, "Log Files"));
    }

    @Test
    public void tickingAWholeCategoryCleansAllItsFiles() {
        Activity activity = openGranted();
        CheckBox box = category(activity, "Log Files").findViewById(R.id.category_check_box);
        // The box is marked pressed before the click, as a finger's touch would leave it, so the
        // click is taken as the user's own.
        box.setPressed(true);
        box.performClick();
        assertEquals("CLEAN (3.5 KB)", text(activity, R.id.statistics_clean_text));

        activity.findViewById(R.id.statistics_clean_button).performClick();
        waitForList(activity, true);

        // Both logs go: 2 files, 2048 + 1536 B = 3.5 KB.
        assertEquals("Cleaned 2 files, freed 3.5 KB space", ShadowToast.getTextOfLatestToast());
        assertFalse(logA.exists() || logB.exists());
        assertTrue(apkFile.exists());
        assertEquals("0 B", sizeOf(activity, "Log Files"));
    }

    @Test
    public void cleanWithNothingPickedOnlyToasts() {
        Activity activity = openGranted();
        // With nothing picked, the click only shows a toast, and every file stays in place.
        activity.findViewById(R.id.statistics_clean_button).performClick();
        assertEquals("No files selected for cleaning.", ShadowToast.getTextOfLatestToast());
        assertTrue(logA.exists() && logB.exists() && apkFile.exists());
    }

    @Test
    public void refusingAllFilesAccessToastsAndCloses() {
        // Opened with false, unlike `openGranted`, so setup starts the all-files access settings
        // screen.
        Activity activity = CleanPageEntry.open(HelixStatisticsActivity.class, R.id.clean_junk_entry, false).setup().get();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, settings.getAction());

        // Cancelling that screen leaves access refused, and the screen must explain why and
        // finish.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);

        assertEquals("File access permission is required to scan junk files", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheAllFilesScreenTheAppsOwnAccessScreenIsAsked() {
        ActivityController<HelixStatisticsActivity> controller = CleanPageEntry.open(HelixStatisticsActivity.class, R.id.clean_junk_entry, false);
        Application app = RuntimeEnvironment.getApplication();
        // The installed app answers only the per-app access action with a "package" data scheme.
        IntentFilter ownScreen = LauncherTestSupport.filter(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, "package");
        ownScreen.addCategory(Intent.CATEGORY_DEFAULT);
        LauncherTestSupport.installApp("Settings", "com.sample.settings", 0L, ownScreen);
        // `checkActivities(true)` makes a start fail when no activity resolves the intent, so the
        // all-files screen is unavailable and the activity has to fall back to the per-app screen.
        shadowOf(app).checkActivities(true);

        Activity activity = controller.setup().get();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The per-app screen is aimed at this app through a "package:" URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    private Activity openGranted() {
        Activity activity = CleanPageEntry.open(HelixStatisticsActivity.class, R.id.clean_junk_entry, true).setup().get();
        waitForList(activity, false);
        return activity;
    }

    /** The scan and the progress fill run on their own threads; the list is rebuilt on the main looper. */
    private static void waitForList(Activity activity, boolean afterClean) {
        // Up to 300 rounds, each a 10 ms real sleep for the background threads and a 20 ms
        // main-looper idle for the work they post, so roughly 3 s of real time at most.
        for (int i = 0; i < 300 && !listShown(activity, afterClean); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checked once more after the loop, so a timeout fails with a message and not with a
        // later, less clear assertion.
        assertTrue("list not shown", listShown(activity, afterClean));
    }

    private static boolean listShown(Activity activity, boolean afterClean) {
        // Shown means the progress layout is gone and all five category rows exist; after a clean,
        // a toast must also have appeared, since the list is already shown before the clean.
        return activity.findViewById(R.id.statistics_progress_layout).getVisibility() == View.GONE
                && ((android.view.ViewGroup) activity.findViewById(R.id.statistics_category_container)).getChildCount() == 5
                && (!afterClean || ShadowToast.getTextOfLatestToast() != null);
    }

    private static RecyclerView expand(View category) {
        category.findViewById(R.id.category_header).performClick();
        // Idling runs the expansion posted by the header click before the nested list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return category.findViewById(R.id.category_file_list);
    }

    private static View category(Activity activity, String name) {
        android.view.ViewGroup container = activity.findViewById(R.id.statistics_category_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            if (((TextView) row.findViewById(R.id.category_name)).getText().toString().equals(name)) return row;
        }
        // `fail` throws, so the null return is only there to satisfy the compiler.
        fail("no category " + name);
        return null;
    }

    private static String sizeOf(Activity activity, String name) {
        return ((TextView) category(activity, name).findViewById(R.id.category_size)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File write(File file, int size) throws IOException {
        // The result is ignored because a parent directory may already exist from an earlier file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is all zero bytes; only the length matters to the scan.
            out.write(new byte[size]);
        }
        return file;
    }
}
