/*
 * Tests how widgets get onto the home screen, starting each time from a freshly started launcher
 * with sample apps and three fake providers. The static helpers open the widget drawer through the
 * page long-press dialog, read drawer rows, size chips and sheet texts, and list placed widgets
 * from the tags on page children as "screen:x,y spanXxspanY #id". Widget ids come from `widgetId`,
 * which sets the next id the host allocates, so each assertion can name the widget it expects.
 * Pending widgets live in the `AdManager` singleton, which `setUp` clears before each test. Spans
 * follow from provider sizes as (dp + 30) / 70, clamped to at most 4 columns and 3 rows.
 */
package com.zaldevel.cleaner.mntyao.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.zaldevel.cleaner.mntyao.LauncherTestSupport;
import com.zaldevel.cleaner.mntyao.R;
import com.zaldevel.cleaner.mntyao.ui.activity.HelixLauncherActivity;
import com.zaldevel.cleaner.mntyao.ui.workspace.HelixAppWorkspace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import appwidget.LauncherWidgetHost;
import workspace.AdManager;
import workspace.PendingWidget;
import workspace.WorkspaceItem;

/**
 * The home screen's widgets, driven from the launcher's start: the drawer, the size sheet, bind,
 * configure and place, drag from the drawer, a widget waiting on resume, and restore after a restart.
 * Providers: Clock (2 x 1), Album (4 x 3, resizable down to 2 x 2), Note pad (2 x 2, configure screen).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HomeWidgetTest {

    /** Installs a provider; sizes in dp, resizable when it has a resize minimum. */
    static AppWidgetProviderInfo provider(String label, String pkg, int w, int h, int minW, int minH, boolean configure) {
        // Builds the provider record by hand, with an `ActivityInfo` carrying the label and
        // package the drawer shows and searches.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, pkg + ".Widget");
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Widget";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = pkg;
        info.providerInfo = activity;
        info.minWidth = w;
        info.minHeight = h;
        info.minResizeWidth = minW;
        info.minResizeHeight = minH;
        // A nonzero resize minimum marks the provider resizable both ways; its minimum size is
        // then offered as a smaller option.
        info.resizeMode = minW > 0 ? AppWidgetProviderInfo.RESIZE_BOTH : 0;
        // Only a provider with a configure component sends the add through a configure screen.
        info.configure = configure ? new ComponentName(pkg, pkg + ".Setup") : null;
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addInstalledProvider(info);
        return info;
    }

    /**
     * Kept so a test can build a pending widget from the Clock provider directly.
     */
    private AppWidgetProviderInfo clock;

    @Before
    public void setUp() {
        // The pending widget lives in a singleton that outlives each test, so one left over could
        // show up as a drag in the next.
        AdManager.getInstance().clearPendingWidget();
        LauncherTestSupport.installSampleApps();
        clock = provider("Clock", "com.w.clock", 110, 40, 0, 0, false);
        provider("Album", "com.w.gallery", 250, 180, 110, 110, false);
        provider("Note pad", "com.w.notes", 110, 110, 0, 0, true);
        // With binding allowed, an add places the widget at once; one test turns this off to go
        // through the bind screen.
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).setAllowedToBindAppWidgets(true);
    }

    static RecyclerView openDrawer(HelixLauncherActivity a) {
        return openDrawer(a, 3);
    }

    static RecyclerView openDrawer(HelixLauncherActivity a, int count) {
        HelixAppWorkspace ws = a.findViewById(R.id.I3);
        // A long press on the first page opens a dialog, and its `u` button opens the widget
        // drawer.
        ws.getPage(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.u).performClick();
        RecyclerView list = a.findViewById(R.id.z3);
        // The adapter fills in later, so the wait is on the expected provider count; 3 unless a
        // test installs more.
        LauncherTestSupport.waitFor(() -> list.getAdapter().getItemCount() == count);
        LauncherTestSupport.settle(a);
        return list;
    }

    /** Each drawer entry as "label, size" and " *" when it shows the configurable mark. */
    static List<String> entries(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's second child holds the texts: label at 0, size at 2, and at 3 a mark that
            // is visible only for configurable providers.
            ViewGroup texts = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(1);
            out.add(((TextView) texts.getChildAt(0)).getText() + ", " + ((TextView) texts.getChildAt(2)).getText()
                    + (texts.getChildAt(3).getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return out;
    }

    static HelixLauncherActivity start() {
        return loaded(LauncherTestSupport.startLauncher(false));
    }

    /** Waits until the home screen has laid out its first page. */
    static HelixLauncherActivity loaded(ActivityController<HelixLauncherActivity> c) {
        HelixLauncherActivity a = c.get();
        HelixAppWorkspace ws = a.findViewById(R.id.I3);
        // Waits until there is a page and the first one has children, so the apps are laid out
        // before any widget looks for a free cell.
        LauncherTestSupport.waitFor(() -> ws.getPages().size() > 0 && ws.getPage(0).getChildCount() > 0);
        LauncherTestSupport.settle(a);
        return a;
    }

    /** The widgets on the workspace, as "screen:x,y spanXxspanY #id". */
    static List<String> widgets(HelixLauncherActivity a) {
        List<String> out = new ArrayList<>();
        HelixAppWorkspace ws = a.findViewById(R.id.I3);
        for (int p = 0; p < ws.getPages().size(); p++) {
            ViewGroup page = ws.getPage(p);
            for (int i = 0; i < page.getChildCount(); i++) {
                // Each page child carries its `WorkspaceItem` as the `Z2` tag; app items are
                // skipped.
                WorkspaceItem item = (WorkspaceItem) page.getChildAt(i).getTag(R.id.Z2);
                if (item.getType() == WorkspaceItem.ItemType.WIDGET) {
                    out.add(item.getScreenId() + ":" + item.getCellX() + "," + item.getCellY() + " "
                            + item.getSpanX() + "x" + item.getSpanY() + " #" + item.getAppWidgetId());
                }
            }
        }
        return out;
    }

    static Dialog tapEntry(RecyclerView list, int index) {
        list.getChildAt(index).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static List<String> chips(ChipGroup group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            out.add(((Chip) group.getChildAt(i)).getText().toString());
        }
        return out;
    }

    static String text(Dialog sheet, int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    /** The id the widget host hands out next (Robolectric's host gives 0 otherwise). */
    static void widgetId(int id) {
        shadowOf(LauncherWidgetHost.getInstance(RuntimeEnvironment.getApplication())).setAppWidgetIdToAllocate(id);
    }

    @Test
    public void drawerListsProvidersByLabelSearchFiltersAndBackClosesIt() {
        HelixLauncherActivity a = start();
        RecyclerView list = openDrawer(a);
        // Rows are sorted by label, and 250 × 180 dp gives (280 / 70) × (210 / 70) = 4 × 3.
        assertEquals(List.of("Album, 4 x 3", "Clock, 2 x 1", "Note pad, 2 x 2 *"), entries(list));
        EditText search = a.findViewById(R.id.A3);
        // Upper case still matches, and "w.notes" matches only the provider's package, so the
        // search looks at packages as well as labels.
        search.setText("ALB");
        LauncherTestSupport.settle(a);
        assertEquals(List.of("Album, 4 x 3"), entries(list));
        search.setText("w.notes");
        LauncherTestSupport.settle(a);
        assertEquals(List.of("Note pad, 2 x 2 *"), entries(list));
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.y3).getVisibility());
    }

    @Test
    public void sheetOffersDefaultAndSmallestAndAddPlacesPickedSizeOnFirstFreeCell() {
        HelixLauncherActivity a = start();
        widgetId(11);
        Dialog sheet = tapEntry(openDrawer(a), 0);
        ChipGroup chips = sheet.findViewById(R.id.l3);
        // Album's resize minimum of 110 × 110 dp gives (140 / 70) = 2 each way, offered as
        // "Smallest".
        assertEquals(List.of("Default · 4 x 3", "Smallest · 2 x 2"), chips(chips));
        assertEquals("4 x 3", text(sheet, R.id.j3));
        chips.getChildAt(1).performClick();
        assertEquals("2 x 2", text(sheet, R.id.j3));
        // `g3` is the sheet's add button.
        sheet.findViewById(R.id.g3).performClick();
        // The first free 2 x 2 from row 1 on: page 0 row 1 and page 1 cell (0,1) hold apps.
        assertEquals(List.of("1:1,1 2x2 #11"), widgets(a));
        assertEquals(a.getString(R.string.s0), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.y3).getVisibility());
    }

    @Test
    public void configureActivityResultDecidesWhetherTheWidgetIsPlaced() {
        HelixLauncherActivity a = start();
        widgetId(21);
        Dialog sheet = tapEntry(openDrawer(a), 2);
        // The configurable provider shows no size chips, and `h3` becomes visible instead.
        assertEquals(View.GONE, sheet.findViewById(R.id.l3).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.h3).getVisibility());
        sheet.findViewById(R.id.g3).performClick();
        Intent configure = shadowOf(a).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.getAction());
        assertEquals(new ComponentName("com.w.notes", "com.w.notes.Setup"), configure.getComponent());
        assertEquals(21, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Only an OK result from the configure screen puts the widget on the home screen.
        shadowOf(a).receiveResult(configure, Activity.RESULT_OK, new Intent());
        List<String> placed = List.of("1:1,1 2x2 #21");
        assertEquals(placed, widgets(a));

        widgetId(22);
        tapEntry(openDrawer(a), 2).findViewById(R.id.g3).performClick();
        // A cancelled configure screen adds nothing and shows the `v0` toast.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(placed, widgets(a));
        assertEquals(a.getString(R.string.v0), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutBindPermissionAddAsksForItAndItsGrantPlacesTheWidget() {
        // Binding is refused up front, so adding must first go through the system bind screen.
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).setAllowedToBindAppWidgets(false);
        HelixLauncherActivity a = start();
        widgetId(31);
        tapEntry(openDrawer(a), 1).findViewById(R.id.g3).performClick();
        Intent bind = shadowOf(a).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        assertEquals(31, bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(new ComponentName("com.w.clock", "com.w.clock.Widget"),
                bind.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        // Nothing is placed while the bind request is still open.
        assertEquals(List.of(), widgets(a));
        shadowOf(a).receiveResult(bind, Activity.RESULT_OK, new Intent());
        assertEquals(1, widgets(a).size());
    }

    /** The centre of a cell of the current page in window coordinates, with the pager's scale. */
    static float[] cellCenter(HelixLauncherActivity a, int cellX, int cellY) {
        // Finds a cell's centre by rebuilding the page's grid: 4 columns across the page, and 3
        // rows of (int)(height / 6 × 0.78) centred vertically. A 600 px page gives rows of 78 px
        // and a top gap of (600 − 234) / 2 = 183 px. Offsets are multiplied by the workspace's
        // scale, because the pages shrink while a drag runs.
        HelixAppWorkspace ws = a.findViewById(R.id.I3);
        View page = ws.getPage(ws.getCurrentItem());
        int[] at = new int[2];
        page.getLocationInWindow(at);
        float scale = ws.getScaleX();
        int rowHeight = (int) (page.getHeight() / 6f * 0.78f);
        float top = (page.getHeight() - 3 * rowHeight) / 2 * scale;
        return new float[]{at[0] + (cellX + 0.5f) * page.getWidth() / 4f * scale,
                at[1] + top + (cellY + 0.5f) * rowHeight * scale};
    }

    @Test
    public void longPressOnEntryDragsTheWidgetToTheCellItIsDroppedOn() {
        HelixLauncherActivity a = start();
        HelixAppWorkspace ws = a.findViewById(R.id.I3);
        // Back while the finger still holds a drag leaves drag mode: a swipe on the home turns a
        // page again, and the next drag from the drawer previews the pages again.
        LauncherTestSupport.longPress(a, openDrawer(a).getChildAt(1));
        a.getOnBackPressedDispatcher().onBackPressed();
        LauncherTestSupport.touch(a, MotionEvent.ACTION_UP, 0, 0);
        LauncherTestSupport.settle(a);
        // After the stray drag is gone, a swipe of −300 turns to page 1 and +300 turns back to
        // page 0.
        LauncherTestSupport.swipe(a, a.findViewById(R.id.a3), -300, 100);
        assertEquals(1, ws.getCurrentItem());
        LauncherTestSupport.swipe(a, a.findViewById(R.id.a3), 300, 100);
        assertEquals(0, ws.getCurrentItem());

        widgetId(41);
        RecyclerView list = openDrawer(a);
        LauncherTestSupport.longPress(a, list.getChildAt(1));
        // A long press on a drawer row closes the drawer and starts the drag.
        assertEquals(View.GONE, a.findViewById(R.id.y3).getVisibility());
        LauncherTestSupport.settle(a);
        // During the drag the pages shrink to 0.92, which `cellCenter` takes into account.
        assertEquals(0.92f, ws.getScaleX(), 0.001f);
        LauncherTestSupport.settle(a);
        float[] cell = cellCenter(a, 1, 0);
        LauncherTestSupport.moveTo(a, cell[0], cell[1]);
        LauncherTestSupport.touch(a, MotionEvent.ACTION_UP, cell[0], cell[1]);
        // Clock, 2 × 1, lands with its top-left at the cell it was dropped on, and the drop leaves
        // no pending widget.
        assertEquals(List.of("0:1,0 2x1 #41"), widgets(a));
        assertNull(AdManager.getInstance().getPendingWidget());
    }

    @Test
    public void waitingWidgetResumesAsADragThatCancelDiscards() {
        ActivityController<HelixLauncherActivity> c = LauncherTestSupport.startLauncher(false);
        HelixLauncherActivity a = loaded(c);
        // The waiting widget is already bound as id 51 with a 2 × 1 span and a preview; `autoDrag`
        // makes the resume turn it into a drag.
        PendingWidget pending = new PendingWidget(clock);
        pending.appWidgetId = 51;
        pending.spanX = 2;
        pending.spanY = 1;
        pending.preview = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        pending.autoDrag = true;
        pending.dropX = 100;
        pending.dropY = 300;
        AdManager.getInstance().setPendingWidget(pending);
        // Pausing and resuming makes the launcher pick up the widget waiting in `AdManager`.
        c.pause().resume();
        LauncherTestSupport.settle(a);
        assertEquals(a.getString(R.string.V0), ((TextView) a.findViewById(R.id.P3)).getText().toString());
        View cancel = a.findViewById(R.id.N3);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        ViewGroup layer = a.findViewById(R.id.G);
        // The drag view is the topmost child of the `G` layer and shows the very same preview
        // bitmap.
        View dragView = layer.getChildAt(layer.getChildCount() - 1);
        assertSame(pending.preview, ((BitmapDrawable) ((ImageView) dragView).getDrawable()).getBitmap());
        // While the drag runs every touch goes to the drag; a tap on Cancel must still discard it.
        float[] at = LauncherTestSupport.center(cancel);
        LauncherTestSupport.touch(a, MotionEvent.ACTION_DOWN, at[0], at[1]);
        LauncherTestSupport.touch(a, MotionEvent.ACTION_UP, at[0], at[1]);
        // Cancelling clears the waiting widget, hides the cancel button, removes the drag view and
        // places nothing.
        assertNull(AdManager.getInstance().getPendingWidget());
        assertEquals(View.GONE, cancel.getVisibility());
        assertNull(dragView.getParent());
        assertEquals(List.of(), widgets(a));
    }

    @Test
    public void placedWidgetsStandWhereTheyWereAfterARestart() {
        ActivityController<HelixLauncherActivity> c = LauncherTestSupport.startLauncher(false);
        HelixLauncherActivity a = loaded(c);
        widgetId(61);
        // Clock (row 1) is added first as #61, then Album (row 0) as #62.
        tapEntry(openDrawer(a), 1).findViewById(R.id.g3).performClick();
        widgetId(62);
        tapEntry(openDrawer(a), 0).findViewById(R.id.g3).performClick();
        // No page has room for 4 x 3, so it goes to a new page, where it must fit.
        List<String> placed = List.of("0:1,2 2x1 #61", "2:0,0 4x3 #62");
        assertEquals(placed, widgets(a));
        // The launcher is fully destroyed, so the new one can only know the widgets from what it
        // stored.
        c.pause().stop().destroy();
        HelixLauncherActivity again = LauncherTestSupport.startLauncher(false).get();
        // Restored widgets appear later, so the check waits until both are on the workspace.
        LauncherTestSupport.waitFor(() -> widgets(again).size() == 2);
        assertEquals(placed, widgets(again));
    }

    @Test
    public void threeRowTallWidgetsShareAPageWhileItHasRoom() {
        // Bar is 40 × 180 dp, (70 / 70) × (210 / 70) = 1 × 3, and it sorts second in the drawer,
        // after Album.
        provider("Bar", "com.w.bar", 40, 180, 0, 0, false);
        HelixLauncherActivity a = start();
        widgetId(71);
        tapEntry(openDrawer(a, 4), 1).findViewById(R.id.g3).performClick();
        widgetId(72);
        tapEntry(openDrawer(a, 4), 1).findViewById(R.id.g3).performClick();
        // Both go to page 2 side by side, the second at column 1 next to the first.
        assertEquals(List.of("2:0,0 1x3 #71", "2:1,0 1x3 #72"), widgets(a));
    }

    @Test
    public void sizeRulesEstimateSpansAndCollapseOptions() {
        provider("Banner", "com.w.banner", 500, 250, 0, 0, false);
        provider("Tile", "com.w.tile", 110, 40, 250, 40, false);
        HelixLauncherActivity a = start();
        // Five rows in label order: Album, Banner, Clock, Note pad, Tile, so Banner is row 1 and
        // Tile is row 4.
        RecyclerView list = openDrawer(a, 5);
        // Banner: (500 + 30) / 70 = 7 columns and 4 rows clamp to 4 x 3, one option only.
        Dialog banner = tapEntry(list, 1);
        assertEquals("4 x 3", text(banner, R.id.j3));
        // With only one size to offer, the chip group is hidden.
        assertEquals(View.GONE, banner.findViewById(R.id.l3).getVisibility());
        banner.dismiss();
        // Tile: its resize minimum (4 columns) is cut to its 2 x 1 default, so "smallest" merges with it.
        ChipGroup chips = tapEntry(list, 4).findViewById(R.id.l3);
        assertEquals(List.of("Default · 2 x 1", "Wider · 3 x 1", "Taller · 2 x 2"), chips(chips));
    }
}
