/*
 * Drives the launcher's home screen through real touch events in Robolectric and checks each
 * outcome in two places: the item tagged on the icon's view, and the layout read back from the
 * item store. Helpers turn page-local points and grid cells into window coordinates, lift a view
 * with a long press, move the finger, release it, and settle the activity between steps. Each test
 * starts the launcher afresh and waits for the expected page count before touching anything, and
 * the fields a and ws are only set by start.
 */
package com.zaldevel.cleaner.mntyao.ui.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zaldevel.cleaner.mntyao.LauncherTestSupport;
import com.zaldevel.cleaner.mntyao.R;
import com.zaldevel.cleaner.mntyao.ui.activity.HelixLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import workspace.ItemStore;
import workspace.WorkspaceItem;

/**
 * Drags on the home screen by touch, from the launcher's start with the sample apps. The default
 * layout puts Settings, Browser, Camera, Mail in row 1 and Gallery at (0,2) of page 0; row 0 is
 * free. Page 1 holds four apps in row 0 and Phone at (0,1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HomeDragTest {

    private HelixLauncherActivity a;
    private HelixAppWorkspace ws;

    /**
     * The wait covers both the page count and a non-empty page 0, so no test touches the grid
     * before its items are laid out.
     */
    private void start(int pages) {
        a = LauncherTestSupport.startLauncher(false).get();
        ws = a.findViewById(R.id.I3);
        LauncherTestSupport.waitFor(() -> ws.getPages().size() == pages && ws.getPage(0).getChildCount() > 0);
        LauncherTestSupport.settle(a);
    }

    private void startWithSampleApps() {
        LauncherTestSupport.installSampleApps();
        // Two pages are expected once the sample apps are installed; startWithWidget expects one
        // instead.
        start(2);
    }

    /** A point of the shown page, given in its own pixels, in window coordinates. */
    private float[] at(float x, float y) {
        // Uses the page shown now, so after a page switch the same page-local point maps onto the
        // new page.
        HelixWorkspacePage page = ws.getPage(ws.getCurrentItem());
        int[] l = new int[2];
        page.getLocationInWindow(l);
        // Page pixels are scaled by the workspace's scale before the page's window origin is
        // added; at scale 0.92 a point 100 px into the page lands 92 px right of the page's left
        // edge.
        return new float[]{l[0] + x * ws.getScaleX(), l[1] + y * ws.getScaleY()};
    }

    private float[] cell(float x, float y) {
        HelixWorkspacePage page = ws.getPage(ws.getCurrentItem());
        // The grid is four columns wide and three rows tall, each row 0.78 of a sixth of the page
        // height, and the rows are centred vertically. For a page 600 px high, row is (int) 78,
        // the grid starts at (600 - 234) / 2 = 183, and cell y 0 maps to 183 + 39 = 222.
        // Fractional or out-of-range x and y are accepted, which the tests use to aim near a
        // cell's corner or below the grid.
        int row = (int) (page.getHeight() / 6f * 0.78f);
        return at((x + 0.5f) * page.getWidth() / 4f, (page.getHeight() - 3 * row) / 2f + (y + 0.5f) * row);
    }

    private float[] zone(int index) {
        // The tests use index 0 to cancel, 1 to remove and 2 to uninstall.
        return LauncherTestSupport.center(((ViewGroup) a.findViewById(R.id.I)).getChildAt(index));
    }

    private void lift(View view) {
        // Settles after the long press so the moves and asserts that follow see the lifted state.
        LauncherTestSupport.longPress(a, view);
        LauncherTestSupport.settle(a);
    }

    private void move(float[] p) {
        LauncherTestSupport.moveTo(a, p[0], p[1]);
    }

    private void drop(float[] p) {
        // Moves first so the finger is over the target before ACTION_UP; the settle afterwards
        // lets the drop finish before any assert reads the layout.
        move(p);
        LauncherTestSupport.touch(a, MotionEvent.ACTION_UP, p[0], p[1]);
        LauncherTestSupport.settle(a);
    }

    /** Holds the finger there past the page-switch delay and lets the pager scroll. */
    private void hold(float[] p) {
        move(p);
        LauncherTestSupport.settle(a);
        LauncherTestSupport.settle(a);
    }

    private View icon(String label) {
        // Searches every page but only their direct children, so an app also shown in the dock,
        // like Browser, is found by its page icon. Returns the first match in page order, or null
        // once the label is gone from every page.
        for (HelixWorkspacePage page : ws.getPages()) {
            for (int i = 0; i < page.getChildCount(); i++) {
                TextView text = page.getChildAt(i).findViewById(R.id.K3);
                if (text != null && label.contentEquals(text.getText())) {
                    return page.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** screen:x,y of the view's item, and the same read from the saved layout. */
    private static String where(WorkspaceItem item) {
        // Null-safe, so a missing item yields null and the assertNull checks work.
        return item == null ? null : item.getScreenId() + ":" + item.getCellX() + "," + item.getCellY();
    }

    private static String where(View view) {
        // Reads the in-memory position from the item tagged on the view.
        return where((WorkspaceItem) view.getTag(R.id.Z2));
    }

    private String saved(String packageName) {
        // Loads the store anew on each call, so it shows what was persisted rather than what the
        // views show. Apps match by component package; items without a component, like the widget,
        // match by provider package. The first match wins, and null means the package is not saved
        // at all.
        for (WorkspaceItem item : new ItemStore(a).loadItems()) {
            ComponentName c = item.getComponent();
            if (c != null ? c.getPackageName().equals(packageName) : packageName.equals(item.getProviderPackage())) {
                return where(item);
            }
        }
        return null;
    }

    @Test
    public void appDroppedOnFreeCellMovesThereAndIsSaved() {
        startWithSampleApps();
        View settings = icon("Settings");
        lift(settings);
        assertEquals(View.VISIBLE, a.findViewById(R.id.I).getVisibility());
        // Lifted near the top-left corner of (2,0): the pager's 0.92 scale must be undone exactly.
        drop(cell(2 - 0.35f, 0 - 0.35f));
        assertEquals("0:2,0", where(settings));
        assertEquals("0:2,0", saved("com.sample.settings"));
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.I).getVisibility());
    }

    /** Onto Gallery's cell from (3,1): (1,2) is nearest; the first free cell in row order is (0,0). */
    @Test
    public void appDroppedOnTakenCellGoesToNearestFreeCell() {
        startWithSampleApps();
        View mail = icon("Mail");
        lift(mail);
        drop(cell(0, 2));
        assertEquals("0:1,2", where(mail));
        // Gallery keeps its own cell; the drop does not push it aside.
        assertEquals("0:0,2", where(icon("Gallery")));
    }

    @Test
    public void holdingAtRightEdgeOfLastPageAddsPageAndEmptiedPageIsTrimmed() {
        startWithSampleApps();
        ((ViewGroup) a.findViewById(R.id.L3)).getChildAt(1).performClick();
        LauncherTestSupport.settle(a);
        View phone = icon("Phone");
        lift(phone);
        // Page 1's width and height serve both holds below.
        HelixWorkspacePage last = ws.getPage(1);
        hold(at(last.getWidth() - 10, last.getHeight() / 2f));
        assertEquals(3, ws.getPages().size());
        assertEquals(2, ws.getCurrentItem());
        drop(cell(1, 1));
        assertEquals("2:1,1", where(phone));
        assertEquals("2:1,1", saved("com.sample.dialer"));

        // Dragging Phone back leaves page 2 empty, and dropping it on page 1 must trim that page
        // so the count returns to 2.
        lift(phone);
        hold(at(10, last.getHeight() / 2f));
        assertEquals(1, ws.getCurrentItem());
        drop(cell(2, 2));
        assertEquals("1:2,2", where(phone));
        assertEquals(2, ws.getPages().size());
    }

    /** Over a free cell first, then lifted over the dock, which takes no drops. */
    @Test
    public void appLiftedOverNoTargetReturnsToItsCell() {
        startWithSampleApps();
        View settings = icon("Settings");
        lift(settings);
        // With the finger passing over a free cell first, a kept hover target would make the drop
        // land on (2,0).
        move(cell(2, 0));
        drop(LauncherTestSupport.center(a.findViewById(R.id.x)));
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals("0:0,1", where(settings));
        assertEquals("0:0,1", saved("com.sample.settings"));
    }

    @Test
    public void appDroppedOnCancelReturnsToItsCell() {
        startWithSampleApps();
        View settings = icon("Settings");
        lift(settings);
        move(cell(2, 0));
        // Same path as the no-target case, but released on zone 0.
        drop(zone(0));
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals("0:0,1", where(settings));
        assertEquals(View.GONE, a.findViewById(R.id.I).getVisibility());
    }

    @Test
    public void appDroppedOnRemoveLeavesHomeAndSavedLayout() {
        startWithSampleApps();
        lift(icon("Gallery"));
        drop(zone(1));
        assertNull(icon("Gallery"));
        // Removal deletes only the dragged item from the store; Settings keeps its saved cell.
        assertNull(saved("com.sample.gallery"));
        assertEquals("0:0,1", saved("com.sample.settings"));
    }

    private Intent confirmUninstall(String label) {
        // Zone 2 opens a confirmation dialog, and only its positive button makes the launcher
        // start an activity, which is returned here.
        lift(icon(label));
        drop(zone(2));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LauncherTestSupport.settle(a);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Browser is on page 0 and in the dock; once it is gone the dock is rebuilt without it. */
    @Test
    public void uninstallAsksStartsUninstallerAndRemovesGonePackage() {
        startWithSampleApps();
        Intent uninstall = confirmUninstall("Browser");
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.sample.browser", uninstall.getDataString());
        // Until a result comes back, the icon stays in its cell.
        assertEquals("0:1,1", where(icon("Browser")));

        // Robolectric keeps a removed package's intent filters and then fails to query them.
        shadowOf(a.getPackageManager()).clearIntentFilterForActivity(
                new ComponentName("com.sample.browser", "com.sample.browser.Main"));
        shadowOf(a.getPackageManager()).removePackage("com.sample.browser");
        // The package is removed before the result arrives, so the check that follows finds it
        // gone.
        shadowOf(a).receiveResult(uninstall, Activity.RESULT_OK, null);
        // Idling 600 ms of main-looper time lets delayed work after the result run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(icon("Browser"));
        assertNull(saved("com.sample.browser"));
        assertEquals(a.getString(R.string.j), ShadowToast.getTextOfLatestToast());
        // Clicks again and again until the click starts an activity from a package other than the
        // browser, since the rebuild need not be done at once.
        LauncherTestSupport.waitFor(() -> {
            a.findViewById(R.id.D).performClick();
            Intent launched = shadowOf(a.getApplication()).getNextStartedActivity();
            return launched != null && !launched.getComponent().getPackageName().equals("com.sample.browser");
        });
    }

    @Test
    public void uninstallerReturningWithPackageStillInstalledKeepsIcon() {
        startWithSampleApps();
        Intent uninstall = confirmUninstall("Browser");
        // The package was never removed, so a cancelled result must keep both the icon and its
        // saved cell.
        shadowOf(a).receiveResult(uninstall, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(a.getString(R.string.J), ShadowToast.getTextOfLatestToast());
        assertEquals("0:1,1", where(icon("Browser")));
        assertEquals("0:1,1", saved("com.sample.browser"));
    }

    @Test
    public void uninstallOfSystemAppOpensAppInfo() {
        LauncherTestSupport.installSampleApps();
        // The system flag is set before start, so it is in place when the launcher loads;
        // confirming then yields the app details screen, not an uninstall intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.sample.settings").applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        start(2);
        Intent info = confirmUninstall("Settings");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.sample.settings", info.getDataString());
        assertEquals(a.getString(R.string.L), ShadowToast.getTextOfLatestToast());
        assertEquals("0:0,1", where(icon("Settings")));
    }

    /**
     * A 2 x 1 clock widget saved at (0,0) of page 0; the default apps Gallery, Mail and Settings
     * fill (0,1), (1,1), (2,1).
     */
    private View startWithWidget() {
        LauncherTestSupport.installSampleApps();
        Application app = RuntimeEnvironment.getApplication();
        // Builds a minimal provider entry by hand and binds widget id 7 to it, so the saved item
        // can be restored.
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName("com.sample.clock", "com.sample.clock.Widget");
        provider.providerInfo = new ActivityInfo();
        provider.providerInfo.packageName = "com.sample.clock";
        provider.providerInfo.name = "com.sample.clock.Widget";
        provider.providerInfo.nonLocalizedLabel = "Clock";
        provider.providerInfo.applicationInfo = new ApplicationInfo();
        provider.providerInfo.applicationInfo.packageName = "com.sample.clock";
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(provider);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, provider.provider);
        // The store is seeded with the widget alone before start; the sample apps are then placed
        // around it as the Javadoc lists.
        new ItemStore(app).saveItems(Collections.singletonList(new WorkspaceItem().setId(1)
                .setType(WorkspaceItem.ItemType.WIDGET).setAppWidgetId(7).setSpanX(2).setSpanY(1)
                .setProviderPackage("com.sample.clock").setProviderClass("com.sample.clock.Widget")));
        start(1);
        for (int i = 0; i < ws.getPage(0).getChildCount(); i++) {
            View child = ws.getPage(0).getChildAt(i);
            // Finds the restored widget by its item type, and fails the test if none was restored.
            if (((WorkspaceItem) child.getTag(R.id.Z2)).getType() == WorkspaceItem.ItemType.WIDGET) {
                return child;
            }
        }
        throw new AssertionError("widget not restored");
    }

    @Test
    public void widgetDroppedOnRemoveLeavesHome() {
        View widget = startWithWidget();
        assertEquals("0:0,0", saved("com.sample.clock"));
        lift(widget);
        drop(zone(1));
        // A removed widget is detached from its page altogether.
        assertNull(widget.getParent());
        assertNull(saved("com.sample.clock"));
        assertEquals(a.getString(R.string.J0), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The widget's second cell (1,0) is taken too, so Gallery goes to (2,0), nearer than its own
     * (0,1). Dropped on the right column below the grid, the widget stays whole on the grid.
     */
    @Test
    public void cellRulesHonourSpansAndClampToGrid() {
        View widget = startWithWidget();
        View gallery = icon("Gallery");
        assertEquals("0:0,1", where(gallery));
        lift(gallery);
        drop(cell(1, 0));
        assertEquals("0:2,0", where(gallery));

        lift(widget);
        // Column 3 and row 3.5 lie past the grid's right edge for a two-cell span and below its
        // third row, so the 2 x 1 widget is clamped to column 4 - 2 = 2 and the last row, 2.
        drop(cell(3, 3.5f));
        assertEquals("0:2,2", where(widget));
        assertEquals("0:2,2", saved("com.sample.clock"));
    }
}
