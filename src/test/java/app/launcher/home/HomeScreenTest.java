/*
 * Drives HelixLauncherActivity under Robolectric on a fixed-size screen and checks what the home
 * screen shows and does. The sample apps are installed before each test. Each test then calls
 * start, which waits until the workspace has items and lets pending scrolls settle, and acts
 * through clicks, touch events or saved preferences. itemsOnHome and iconOf read what sits on the
 * pages, and startedPackage takes the next started activity off the shadow queue. ItemStore is
 * used both to seed a layout before start and to check what the launcher saved.
 */
package app.launcher.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldevel.cleaner.mntyao.LauncherTestSupport;
import com.zaldevel.cleaner.mntyao.R;
import com.zaldevel.cleaner.mntyao.ui.activity.HelixLauncherActivity;
import com.zaldevel.cleaner.mntyao.ui.activity.HelixLauncherWallpaperActivity;
import com.zaldevel.cleaner.mntyao.ui.workspace.HelixAppWorkspace;
import com.zaldevel.cleaner.mntyao.ui.workspace.HelixWorkspacePage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import model.AppInfo;
import workspace.ItemStore;
import workspace.WorkspaceItem;

/**
 * The fixed width and height give stable page and cell sizes, which the drop-cell arithmetic and
 * swipe distances below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HomeScreenTest {

    private ActivityController<HelixLauncherActivity> controller;
    private HelixLauncherActivity launcher;
    private HelixAppWorkspace workspace;

    @Before
    public void installApps() {
        LauncherTestSupport.installSampleApps();
    }

    /**
     * Must run before any helper that reads launcher or workspace, because it assigns both.
     */
    private void start(boolean storageAccess) {
        controller = LauncherTestSupport.startLauncher(storageAccess);
        launcher = controller.get();
        workspace = launcher.findViewById(R.id.I3);
        // Layout loading finishes off the main thread, so the test polls until at least one item
        // is on a page instead of reading an empty workspace.
        LauncherTestSupport.waitFor(() -> !itemsOnHome().isEmpty());
        LauncherTestSupport.settle(launcher);
    }

    /** "title@page:x,y" of every item on the workspace, by title. */
    private Map<String, String> itemsOnHome() {
        // A LinkedHashMap keeps page order. Items with the same title overwrite each other, so a
        // duplicate shows up only in the size.
        Map<String, String> items = new LinkedHashMap<>();
        for (int p = 0; p < workspace.getPages().size(); p++) {
            HelixWorkspacePage page = workspace.getPage(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                WorkspaceItem item = (WorkspaceItem) page.getChildAt(i).getTag(R.id.Z2);
                // A null title becomes the key "null". Values read as "page:x,y", for example
                // "1:0,0" for the first cell of the second page.
                items.put(String.valueOf(item.getTitle()), p + ":" + item.getCellX() + "," + item.getCellY());
            }
        }
        return items;
    }

    private View iconOf(String title) {
        for (HelixWorkspacePage page : workspace.getPages()) {
            for (int i = 0; i < page.getChildCount(); i++) {
                View child = page.getChildAt(i);
                if (title.equals(((TextView) child.findViewById(R.id.K3)).getText().toString())) {
                    return child;
                }
            }
        }
        // Failing here names the missing title instead of causing a null pointer later in the
        // test.
        throw new AssertionError(title + " not on home");
    }

    private String startedPackage() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Each launch from the home screen must carry FLAG_ACTIVITY_NEW_TASK. Reading the intent
        // also removes it from the queue, so the next call sees the next launch.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started.getComponent().getPackageName();
    }

    @Test
    public void homeShowsClockAndDate() {
        start(false);
        Date now = new Date();
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now),
                ((TextView) launcher.findViewById(R.id.a3)).getText().toString());
        assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(now),
                ((TextView) launcher.findViewById(R.id.w)).getText().toString());

        // Opening an app pauses the home; back on it, the clock goes on ticking every minute.
        controller.pause().resume();
        // Runs the tasks queued by resume before the clock text is cleared, so no pending update
        // overwrites the empty text early.
        shadowOf(Looper.getMainLooper()).idle();
        TextView clock = launcher.findViewById(R.id.a3);
        clock.setText("");
        // The test expects no update within 59 seconds of resuming and the current time after one
        // more second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals("", clock.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()), clock.getText().toString());
    }

    @Test
    public void dockHoldsPhoneMessagesBrowserCameraAndTapLaunches() {
        start(false);
        // Order matters: slot i must start expected[i], and each click is checked before the next,
        // so a misplaced launch is pinned to its slot.
        String[] expected = {"com.sample.dialer", "com.sample.sms", "com.sample.browser", "com.sample.camera"};
        int[] slots = {R.id.z, R.id.B, R.id.D, R.id.F};
        for (int i = 0; i < 4; i++) {
            View slot = launcher.findViewById(slots[i]);
            assertEquals(View.VISIBLE, slot.getVisibility());
            slot.performClick();
            assertEquals(expected[i], startedPackage());
        }
    }

    @Test
    public void firstRunLaysOutDefaultWorkspaceAndTapLaunches() {
        start(false);
        Map<String, String> items = itemsOnHome();
        // Page 0 from row 1: the recommended apps; page 1: the newest apps not on page 0.
        assertEquals("0:0,1", items.get("Settings"));
        assertEquals("0:1,1", items.get("Browser"));
        assertEquals("0:2,1", items.get("Camera"));
        assertEquals("0:3,1", items.get("Mail"));
        assertEquals("0:0,2", items.get("Gallery"));
        assertEquals("1:0,0", items.get("Zebra Game"));
        assertEquals("1:1,0", items.get("Weather"));
        assertEquals("1:2,0", items.get("Notes"));
        // Ten matches the ten sample apps, each placed once across the two pages.
        assertEquals(10, items.size());

        iconOf("Weather").performClick();
        assertEquals("com.sample.weather", startedPackage());
    }

    @Test
    public void savedLayoutIsRestoredAfterRestart() {
        start(false);
        // The launcher's context reaches the same application-wide preferences the launcher wrote
        // on first run.
        ItemStore store = new ItemStore(launcher);
        List<WorkspaceItem> saved = store.loadItems();
        assertEquals(10, saved.size());
        // Moves Notes where no first-run layout puts it, so only a restore shows it there.
        for (WorkspaceItem item : saved) {
            if ("Notes".contentEquals(item.getTitle())) {
                // Cell 3,0 on page 0 is empty on a first run, where row 0 is left free.
                item.setScreenId(0).setCellX(3).setCellY(0);
            }
        }
        store.saveItems(saved);
        // The activity is torn down fully, but the preferences survive, so the second start must
        // read them back instead of laying out defaults.
        controller.pause().stop().destroy();

        start(false);
        Map<String, String> items = itemsOnHome();
        assertEquals("0:3,0", items.get("Notes"));
        assertEquals("0:0,1", items.get("Settings"));
        assertEquals(10, items.size());
        // Still ten after the restart, so the restored layout was saved again without duplicates.
        assertEquals(10, new ItemStore(launcher).loadItems().size());
    }

    @Test
    public void freeCellSearchStartsAtRowOneAndGoesOnToLaterPages() {
        // Saved: page 0 rows 1-2 full and page 1 (0,1) taken, with Mail left out.
        List<WorkspaceItem> saved = new ArrayList<>();
        String[] apps = {"dialer", "sms", "browser", "camera", "gallery", "settings", "notes", "weather", "game"};
        for (int i = 0; i < apps.length; i++) {
            String pkg = "com.sample." + apps[i];
            // Tracing the ternaries: i 0 to 7 go on page 0 at x = i % 4 and y = 1 + i / 4, filling
            // rows 1 and 2 (i = 5 gives 1,2). i = 8, the game, goes on page 1 at 0,1. These titles
            // are lowercase package stems, not the installed labels.
            saved.add(new WorkspaceItem().setId(i + 1).setType(WorkspaceItem.ItemType.APP)
                    .setScreenId(i < 8 ? 0 : 1).setCellX(i < 8 ? i % 4 : 0).setCellY(i < 8 ? 1 + i / 4 : 1)
                    .setTitle(apps[i]).setComponent(new ComponentName(pkg, pkg + ".Main")));
        }
        // Written before start so the launcher finds a saved layout and adds only the missing
        // Mail.
        new ItemStore(RuntimeEnvironment.getApplication()).saveItems(saved);

        start(false);
        // Mail is a default app (email): it goes to the first free cell from row 1 of any page.
        assertEquals("1:1,1", itemsOnHome().get("Mail"));
        // Nine saved items plus Mail make ten.
        assertEquals(10, itemsOnHome().size());
    }

    @Test
    public void longPressOnEmptyHomeOpensMenuAndWallpaperOpensPicker() {
        start(false);
        // Long-clicking the page itself, not an icon, is what opens the menu.
        workspace.getPage(0).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        menu.findViewById(R.id.t).performClick();
        assertFalse(menu.isShowing());
        // Read from the activity's shadow, because the picker is started by the launcher activity
        // rather than the application.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HelixLauncherWallpaperActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void pageDotsFollowThePagesAndTurnThem() {
        start(false);
        ViewGroup dots = launcher.findViewById(R.id.L3);
        // One dot per page. Drawable m marks the current page and l the others, and they swap when
        // the page changes.
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.m, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.l, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());

        dots.getChildAt(1).performClick();
        assertEquals(1, workspace.getCurrentItem());
        assertEquals(R.drawable.m, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
        LauncherTestSupport.settle(launcher);

        // A swipe to the left on the last page leaves it there, and swiping back reaches page 0.
        swipe(-300);
        assertEquals(1, workspace.getCurrentItem());
        swipe(300);
        assertEquals(0, workspace.getCurrentItem());
        swipe(-300);
        assertEquals(1, workspace.getCurrentItem());
    }

    private void swipe(float dx) {
        // Steps of 100 ms make this a slow drag, so the page changes by distance, not by fling
        // speed.
        LauncherTestSupport.swipe(launcher, workspace, dx, 100);
    }

    @Test
    public void guideShowsOnFirstVisitWithStorageAccessOnly() {
        // The guide appears only when the all-files access app op is granted.
        start(true);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        View pages = (View) guide.findViewById(R.id.O2).getParent();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.O2).getVisibility());
        // Each click on the parent of the first guide page moves one page forward, and the third
        // click closes the dialog.
        pages.performClick();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.Q2).getVisibility());
        pages.performClick();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.S2).getVisibility());
        pages.performClick();
        assertFalse(guide.isShowing());

        // After reset, any dialog shown on resume would be recorded, so null proves the guide is
        // shown only once.
        ShadowDialog.reset();
        controller.pause().resume();
        LauncherTestSupport.settle(launcher);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noGuideWithoutStorageAccess() {
        start(false);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void homeIntentReturnsToFirstPageAndClosesDrawer() {
        start(false);
        // Jumps without animation, so no settle is needed before reading the page state.
        workspace.setCurrentItem(1, false);
        HomeFragment home = (HomeFragment) launcher.getSupportFragmentManager().findFragmentById(R.id.home_container);
        assertFalse(home.isOnFirstPage());
        // True while a previous page exists; from page 0 there is none, so the second call returns
        // false.
        assertTrue(home.scrollToPreviousPage());
        assertFalse(home.scrollToPreviousPage());
        workspace.setCurrentItem(1, false);
        launcher.findViewById(R.id.y3).setVisibility(View.VISIBLE);
        assertTrue(home.isDrawerOpen());

        // Delivering the home intent to the running activity must reset both the page and the
        // drawer state.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertTrue(home.isOnFirstPage());
        assertFalse(home.isDrawerOpen());
    }

    @Test
    public void appDraggedFromTheDrawerIsPlacedOnTheDropCell() {
        start(false);
        HomeFragment home = (HomeFragment) launcher.getSupportFragmentManager().findFragmentById(R.id.home_container);
        AppInfo notes = new AppInfo("Notes", "com.sample.notes", "com.sample.notes.Main", null);
        assertTrue(home.startDrawerAppDrag(notes, launcher.findViewById(R.id.k)));
        LauncherTestSupport.settle(launcher);

        // The centre of cell (3, 0) on page 0, in window coordinates, with the pager scaled down.
        HelixWorkspacePage page = workspace.getPage(0);
        int[] location = new int[2];
        page.getLocationInWindow(location);
        float scale = workspace.getScaleX();
        int rowHeight = (int) (page.getHeight() / 6f * 0.78f);
        float x = location[0] + page.getWidth() / 4f * 3.5f * scale;
        float y = location[1] + ((page.getHeight() - rowHeight * 3) / 2f + rowHeight * 0.5f) * scale;
        // Down, moves and up at the same point, as the drop logic must see the finger over the
        // cell before it is lifted.
        LauncherTestSupport.touch(launcher, MotionEvent.ACTION_DOWN, x, y);
        LauncherTestSupport.moveTo(launcher, x, y);
        LauncherTestSupport.touch(launcher, MotionEvent.ACTION_UP, x, y);

        // Notes already sits on page 1 from the first run, so only page 0 is counted, and exactly
        // one copy must land there at 3,0.
        int copies = 0;
        for (int i = 0; i < page.getChildCount(); i++) {
            WorkspaceItem item = (WorkspaceItem) page.getChildAt(i).getTag(R.id.Z2);
            if ("Notes".contentEquals(item.getTitle())) {
                copies++;
                assertEquals(3, item.getCellX());
                assertEquals(0, item.getCellY());
            }
        }
        assertEquals(1, copies);
        // Ten first-run items plus the dropped Notes make eleven saved entries.
        assertEquals(11, new ItemStore(launcher).loadItems().size());
    }
}
