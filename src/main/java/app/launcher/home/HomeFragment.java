package app.launcher.home;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.zaldevel.cleaner.mntyao.R;
import com.zaldevel.cleaner.mntyao.ui.activity.HelixLauncherActivity;
import com.zaldevel.cleaner.mntyao.ui.activity.HelixLauncherWallpaperActivity;
import com.zaldevel.cleaner.mntyao.ui.widget.HelixLauncherHomeRootLayout;
import com.zaldevel.cleaner.mntyao.ui.workspace.HelixAppDragLayer;
import com.zaldevel.cleaner.mntyao.ui.workspace.HelixAppDropTargetBar;
import com.zaldevel.cleaner.mntyao.ui.workspace.HelixAppWorkspace;
import com.zaldevel.cleaner.mntyao.ui.workspace.HelixWorkspacePage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.AppInfo;
import model.WidgetChoice;

import drag.DragListener;
import drag.DragObject;
import drag.DragOptions;
import drag.DragSource;

import util.AppLabelProvider;
import util.IconLoader;
import util.PermissionChecker;
import util.ServiceLocator;

import appwidget.LauncherWidgetHost;

import widgetview.WidgetCellView;

import workspace.AdManager;
import workspace.DragController;
import workspace.DragState;
import workspace.ItemStore;
import workspace.PendingWidget;
import workspace.WorkspaceItem;

/**
 * Home screen fragment that also acts as the DragSource for every drag it starts. It hands its own
 * instance to DragController and DragOptions. Because onDropCompleted does nothing, all drop
 * results are applied through the workspace and drop-target-bar callbacks wired in
 * initWorkspaceViews.
 */
public class HomeFragment extends BaseLauncherFragment implements DragSource {

    /**
     * Width of the strip at each side of the current page that triggers a page switch during a
     * drag. handleEdgeAutoScroll converts it to pixels: at density 2 it is 128 px.
     */
    private static final float EDGE_SWIPE_DP = 64f;
    /**
     * How long the pointer must stay in an edge strip before the pager moves. schedulePageSwitch
     * ignores a repeat request for the same page, so the timer is not restarted by every drag-over
     * event.
     */
    private static final long PAGE_SWITCH_DELAY_MS = 450L;
    /**
     * Starting value of guideState. onGuideClick moves it on to 2 and then 3.
     */
    private static final int STATE_START = 1;
    private static final int STATE_NONE = 0;
    private static final String KEY_CLOCK = "clock";
    private static final String KEY_CALENDAR = "calendar";
    private static final String KEY_WEATHER = "weather";
    private static final String KEY_ALARM = "alarm";
    /**
     * Request codes passed to startActivityForResult and told apart in onActivityResult: the
     * system widget bind screen, a provider's configure activity, and the uninstall screen.
     */
    private static final int REQUEST_BIND_WIDGET = 100;
    private static final int REQUEST_CONFIGURE_WIDGET = 101;
    private static final int REQUEST_UNINSTALL_APP = 102;
    /**
     * Preferences file that counts visits and records whether the guide was shown, read in
     * showGuideIfFirstVisits.
     */
    private static final String GUIDE_PREFS_NAME = "launcher_guide_prefs";
    private static final String KEY_VISIT_COUNT = "visit_count";
    private static final String KEY_GUIDE_SHOWN = "guide_shown";
    private static final boolean DEBUG_GUIDE = false;
    /**
     * Cell size in dp that bindWidgetToPage uses to turn a provider's minimum size into spans and
     * to size the widget options. For example, a 150 dp minimum width gives ceil(150 / 74) = 3
     * columns.
     */
    private static final int CELL_WIDTH_DP = 74;
    private static final int CELL_HEIGHT_DP = 86;
    /**
     * MIN_HEIGHT_RATIO is used by minHeightFor when a provider gives no height at all. With the
     * default width of 296 the height becomes (int) 177.6 = 177.
     */
    private static final int WIDGET_PADDING_DP = 16;
    private static final float MIN_HEIGHT_RATIO = 0.6f;

    // UI Components
    private ImageView dragPreview;
    /**
     * Widget currently being placed in drag mode. beginWidgetPlacement sets it and exitDragMode
     * clears it; when it is set, its appWidgetId is released if the placement is discarded.
     */
    private PendingWidget pendingWidget;
    // App drawer overlay (full-screen widget list)
    private View drawerOverlay;
    private View drawerHeader;
    private EditText searchInput;
    private RecyclerView searchResults;
    private WidgetListAdapter searchAdapter;
    /**
     * Cell forced for the next bindWidgetToPage call, set by placeWidget from the drop cell. It is
     * cleared after each bind attempt and by clearPendingWidget.
     */
    private CellPosition pendingTarget;
    /**
     * Size chosen in the preview sheet or the drag. bindWidgetToPage copies it into the widget
     * options under the custom nowawa_* keys.
     */
    private SpanSize pendingSpan;
    /**
     * Page that currently shows a drop highlight, so the highlight can be cleared when the drag
     * leaves, switches page or ends.
     */
    private HelixWorkspacePage dropPage;
    /**
     * Stores the placed items. It is created in onViewCreated before any restore and written
     * through notifyPagesChanged.
     */
    private ItemStore itemStore;
    private CardView appsCard;
    private View dragOverlay;
    private TextView dockLabel;
    private View cancelView;
    private View headerView;
    private TextView statusText;
    private ConstraintLayout searchContainer;
    private HelixLauncherHomeRootLayout homeRoot;
    private TextView clockText;
    private TextView dateText;
    private Handler clockHandler;
    private AppWidgetManager widgetManager;
    private Runnable clockTicker;
    private LauncherWidgetHost widgetHost;
    private BroadcastReceiver timeReceiver;
    private BroadcastReceiver appReceiver;
    private LinearLayout widgetContainer;
    /**
     * Package and source view of an uninstall that is in progress. They are set before the
     * uninstall screen starts and consumed in onActivityResult.
     */
    private String pendingUninstallPackage;
    private View pendingUninstallView;
    private Dialog guideDialog;
    private HelixAppDragLayer dragLayer;
    private HelixAppWorkspace workspace;
    private HelixAppDropTargetBar dropTargetBar;
    private DragController dragController;
    private LinearLayout pageIndicator;

    // Dock views
    private LinearLayout[] dockSlots = new LinearLayout[4];
    private ImageView[] dockIcons = new ImageView[4];
    private TextView[] dockLabels = new TextView[4];
    private LinearLayout[] dockItemContainers = new LinearLayout[4];
    private ImageView[] dockItemIcons = new ImageView[4];

    /**
     * Every installed launchable app, sorted by label. The list object is also the lock for
     * readers and writers on the worker thread and on the UI thread, so it must not be reassigned.
     */
    private List<AppInfo> allApps = new ArrayList<>();  // Shared list of ALL apps
    /**
     * Views of placed widgets, used when a widget is removed and when incompatible ones are
     * purged. reloadWorkspace empties it before the restore refills it.
     */
    private List<View> widgetViews = new ArrayList<>();
    /**
     * Worker pool for app list loads. onDestroy shuts it down; tasks already queued still run,
     * which is why they check isAdded first.
     */
    private final ExecutorService backgroundExecutor = Executors.newFixedThreadPool(4);
    private final AppLabelProvider labelProvider = ServiceLocator.labelProvider();
    /**
     * Kept as a single instance so the same listener can be set on, and later removed from, the
     * drag overlay or the workspace.
     */
    private final View.OnTouchListener workspaceTouchListener = this::onWorkspaceTouch;
    /**
     * widgetItems holds every provider found for the picker. filteredWidgets is the subset that
     * matches the search text, and the adapter reads it directly.
     */
    private final List<WidgetItem> widgetItems = new ArrayList<>();
    private final List<WidgetItem> filteredWidgets = new ArrayList<>();
    /**
     * Widget span requested by the user. Zero means unset, and bindWidgetToPage then estimates the
     * span from the provider's minimum size.
     */
    private int pendingSpanX = 0;
    private int pendingSpanY = 0;
    /**
     * True only while the system bind screen runs for a widget long-pressed in the picker.
     * onActivityResult then sends the result to onWidgetBindResult instead of the normal bind
     * path.
     */
    private boolean awaitingBindResult = false;
    /**
     * widgetDragMode covers the whole placement session of a new widget, from beginWidgetPlacement
     * to exitDragMode. dragActive covers only a running DragController drag. updateHomeSwipe
     * disables home swipes while either is set.
     */
    private boolean widgetDragMode = false;
    private boolean dragActive = false;
    /**
     * Cell and page under the current highlight. -1 means none, and finishWorkspaceDrop then
     * places nothing.
     */
    private int dropCellX = -1;
    private int dropCellY = -1;
    private int dropScreen = -1;
    /**
     * Scratch arrays reused on every drag-move event, so no new arrays are allocated while
     * dragging.
     */
    private final float[] dragPoint = new float[2];
    private final int[] viewLocation = new int[2];
    private final int[] dragLayerLocation = new int[2];
    /**
     * Posts the delayed edge page switch on the main looper. pendingPageSwitch holds the target
     * page, or -1 when no switch is queued.
     */
    private final Handler pageSwitchHandler = new Handler(Looper.getMainLooper());
    private int pendingPageSwitch = -1;
    private final Runnable pageSwitchRunnable = this::runPendingPageSwitch;

    /**
     * Rebuilds the page dots whenever the pager settles on another page.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updatePageIndicators();
        }
    };

    /**
     * Model of everything placed on the workspace, and the list that is saved. isCellFree and
     * findFreeCell test occupancy against it, not against the views.
     */
    private final List<WorkspaceItem> placedItems = new ArrayList<>();
    /**
     * Source of item ids. restoreWorkspace raises it to the largest saved id so new ids do not
     * repeat old ones.
     */
    private long nextItemIdCounter = 0L;
    /**
     * While true, notifyPagesChanged does not save, so a bulk restore or default layout writes
     * once at the end instead of once per item.
     */
    private boolean loadingWorkspace = false;
    /**
     * Views faded out while preview mode is on and faded back in when it ends: the search bar, the
     * apps card and the dock label.
     */
    private final List<View> fadeViews = new ArrayList<>();
    private final View.OnLongClickListener workspaceLongClickListener = this::onWorkspaceLongClick;

    /**
     * Bridges DragController start and end events to handleDragStart and finishDrag. The
     * controller can be null during teardown, so onDragEnd passes a null object in that case.
     */
    private final DragListener dragListener = new DragListener() {
        @Override
        public void onDragStart(DragObject helixBaseDragObject, DragOptions helixDragOptions) {
            handleDragStart(helixBaseDragObject);
        }

        @Override
        public void onDragEnd() {
            DragObject helixBaseDragObject = dragController != null ? dragController.getDragObject() : null;
            finishDrag(helixBaseDragObject);
        }
    };

    /**
     * Widget id and provider waiting for a bind or configure result. -1 and null mean nothing is
     * pending.
     */
    private int pendingWidgetId = -1;
    private AppWidgetProviderInfo pendingProviderInfo = null;

    // 1 = first guide page, 2 = second guide page, 3 = final guide page
    private int guideState = STATE_START;
    /**
     * Set when no saved layout could be restored and the default layout placed nothing. The next
     * onAppsLoaded then tries the default layout again.
     */
    private boolean needsDefaultLayout = false;
    /**
     * Ensures the saved layout is restored only on the first app list after the view is created.
     */
    private boolean workspaceRestored = false;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; all setup happens in onViewCreated, once the view exists.
        return inflater.inflate(R.layout.K, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The widget host and item store must exist before initViews and reloadWorkspace use them.
        // The app list loads in the background, and reloadWorkspace runs in onAppsLoaded once
        // allApps is filled, so saved apps can be matched.
        widgetManager = AppWidgetManager.getInstance(requireContext());
        widgetHost = LauncherWidgetHost.getInstance(requireContext());
        // Starts the widget host listening so restored widgets receive updates. onPause and
        // onResume pause and resume it again.
        widgetHost.resumeListening();
        itemStore = new ItemStore(requireContext());
        initViews(view);
        registerBackCallback();
        loadAppListAsync();
        updateClock();
        startClockTicker();
        // Reset here so the first onAppsLoaded after this view is created runs reloadWorkspace.
        workspaceRestored = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the visit count grows each time the home screen comes back to
        // the foreground.
        showGuideIfFirstVisits();
        updateClock();
        // The ticker is removed before it is posted again so only one copy runs. The next tick is
        // a full minute away because updateClock has just refreshed the display.
        if (clockHandler != null && clockTicker != null) {
            clockHandler.removeCallbacks(clockTicker);
            clockHandler.postDelayed(clockTicker, 60000L);
        }
        // Takes over a widget that AdManager still holds as pending, so an interrupted placement
        // starts again when the screen comes back.
        loadPendingWidget();
        if (widgetHost != null) {
            try {
                // Purges incompatible widgets before listening resumes. Any exception from either
                // call is swallowed so resume always completes.
                removeIncompatibleWidgets();
                widgetHost.resumeListening();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (clockHandler != null && clockTicker != null) {
            // Stops the clock while the screen is hidden; onResume posts it again.
            clockHandler.removeCallbacks(clockTicker);
        }
        if (widgetHost != null) {
            widgetHost.pauseListening();
        }
        // Leaving in the middle of a widget placement discards it, and true also releases its
        // allocated widget id.
        if (widgetDragMode) {
            exitDragMode(true);
        }
        if (isDrawerOpen()) {
            closeDrawer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets queued app-list loads finish but accepts no new ones. Those tasks check
        // isAdded before they touch the fragment.
        backgroundExecutor.shutdown();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (clockHandler != null && clockTicker != null) {
            clockHandler.removeCallbacks(clockTicker);
            // Nulling the handler makes the ticker's own check stop it from posting again if a run
            // is already under way.
            clockHandler = null;
            clockTicker = null;
        }

        // Clean up receivers
        if (timeReceiver != null) {
            try {
                // An exception from unregistering is swallowed so teardown continues, and the
                // field is cleared either way.
                requireContext().unregisterReceiver(timeReceiver);
            } catch (Exception e) {
                // Ignore
            }
            timeReceiver = null;
        }

        if (appReceiver != null) {
            try {
                requireContext().unregisterReceiver(appReceiver);
            } catch (Exception e) {
                // Ignore
            }
            appReceiver = null;
        }

        if (dragController != null) {
            // Detaching the listener stops late drag events from reaching a fragment whose views
            // are gone.
            dragController.removeDragListener(dragListener);
            dragController = null;
        }
        if (workspace != null) {
            workspace.removeOnPageChangeListener(pageChangeListener);
        }
        pageIndicator = null;
        dragActive = false;
        // Drops any queued edge page switch so its runnable cannot act on the destroyed pager.
        cancelPageSwitch();
        if (guideDialog != null && guideDialog.isShowing()) {
            guideDialog.dismiss();
        }
        guideDialog = null;
    }

    @Override
    public void onDropCompleted(DragObject helixBaseDragObject, boolean isFlingToDelete, boolean success) {
        // Intentionally no-op. Workspace drops are handled in finishWorkspaceDrop.
    }

    // Initialize all views
    private void initViews(View root) {
        // Order matters. initDrawerViews finds searchContainer before initClockViews registers it
        // as a fade view. initWorkspaceViews ends in resetWorkspaceState, which calls
        // setFadeViewsVisible, so the clock and dock fade views must already be registered by
        // then.
        initDrawerViews(root);
        initClockViews(root);
        initMainAppViews(root);
        initDockViews(root);
        initWorkspaceViews(root);
        initHomeRootViews(root);
    }

    private void initClockViews(@NonNull View root) {
        // searchContainer was found by initDrawerViews, which runs first.
        clockText = root.findViewById(R.id.a3);
        dateText = root.findViewById(R.id.w);
        root.findViewById(R.id.k).setOnClickListener(this::onCleanPageRequest);
        registerFadeView(searchContainer);
    }

    /**
     * Casts the host activity; a host of any other type fails with ClassCastException.
     */
    private void onCleanPageRequest(View view) {
        ((HelixLauncherActivity) requireActivity()).showCleanPage(false);
    }

    private void startClockTicker() {
        // A Handler built without a looper uses the current thread's looper, which is the main
        // thread here. The first tick is posted at once and each run posts the next one 60 s
        // later.
        clockHandler = new Handler();
        clockTicker = new Runnable() {
            @Override
            public void run() {
                updateClock();
                if (clockHandler != null) {
                    clockHandler.postDelayed(this, 60000L);
                }
            }
        };
        clockHandler.post(clockTicker);
    }

    private void updateClock() {
        // Does nothing until initClockViews has found both text views.
        if (clockText == null || dateText == null) return;
        Date now = new Date();

        // Format time as "12:00"
        DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        clockText.setText(timeFormat.format(now));

        // Format date as "01/20/2025"
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        dateText.setText(dateFormat.format(now));
    }

    /**
     * These slots, icons and labels are only ever hidden, in hideMainViews; the dock apps
     * themselves are bound through initDockViews' views.
     */
    private void initMainAppViews(@NonNull View root) {
        dockSlots[0] = root.findViewById(R.id.d);
        dockSlots[1] = root.findViewById(R.id.f);
        dockSlots[2] = root.findViewById(R.id.h);
        dockSlots[3] = root.findViewById(R.id.j);

        dockIcons[0] = root.findViewById(R.id.c);
        dockIcons[1] = root.findViewById(R.id.e);
        dockIcons[2] = root.findViewById(R.id.g);
        dockIcons[3] = root.findViewById(R.id.i);

        dockLabels[0] = root.findViewById(R.id.l);
        dockLabels[1] = root.findViewById(R.id.m);
        dockLabels[2] = root.findViewById(R.id.n);
        dockLabels[3] = root.findViewById(R.id.o);
    }

    private void initDockViews(@NonNull View root) {
        // Containers and icons for the four dock slots, used by bindDockApp and hideDockViews.
        dockItemContainers[0] = root.findViewById(R.id.z);
        dockItemContainers[1] = root.findViewById(R.id.B);
        dockItemContainers[2] = root.findViewById(R.id.D);
        dockItemContainers[3] = root.findViewById(R.id.F);

        dockItemIcons[0] = root.findViewById(R.id.y);
        dockItemIcons[1] = root.findViewById(R.id.A);
        dockItemIcons[2] = root.findViewById(R.id.C);
        dockItemIcons[3] = root.findViewById(R.id.E);

        appsCard = root.findViewById(R.id.x);
        dockLabel = root.findViewById(R.id.U2);
        registerFadeView(appsCard);
        registerFadeView(dockLabel);
    }

    /**
     * Marks every slot as empty. fillDockGaps treats any icon that is not VISIBLE as a gap, so
     * bindDockRow must call this first.
     */
    private void hideDockViews() {
        for (int i = 0; i < 4; i++) {
            dockItemIcons[i].setVisibility(View.GONE);
            dockItemContainers[i].setVisibility(View.GONE);
        }
    }

    private void initDrawerViews(@NonNull View root) {
        searchContainer = root.findViewById(R.id.e3);
        drawerOverlay = root.findViewById(R.id.y3);
        drawerHeader = root.findViewById(R.id.w3);
        searchInput = root.findViewById(R.id.A3);
        searchResults = root.findViewById(R.id.z3);
        ImageButton toggleAppDrawer = root.findViewById(R.id.x3);

        // Without the overlay there is no adapter and there are no listeners; showDrawer also
        // returns early in that case.
        if (drawerOverlay == null) return;

        searchAdapter = new WidgetListAdapter();
        searchResults.setLayoutManager(new LinearLayoutManager(getContext()));
        searchResults.setAdapter(searchAdapter);

        if (toggleAppDrawer != null) {
            toggleAppDrawer.setOnClickListener(this::onSearchBackClick);
        }

        // Tapping anywhere on the overlay closes the drawer.
        drawerOverlay.setOnClickListener(this::onDrawerHeaderClick);

        if (searchInput != null) {
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every edit filters the list again, so results follow each keystroke.
                    filterWidgetList(s != null ? s.toString() : "");
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    private void onSearchBackClick(View view) {
        closeDrawer();
    }

    // App icon view
    @Nullable
    private View createAppIconView(@NonNull AppInfo item) {
        if (getContext() == null) {
            return null;
        }
        // Inflated against the workspace for layout params but not attached; addItemToPage
        // attaches it through workspace.addItemView.
        View holder = LayoutInflater.from(getContext()).inflate(R.layout.D, workspace, false);
        ImageView iconView = holder.findViewById(R.id.J3);
        TextView labelView = holder.findViewById(R.id.K3);
        iconView.setImageDrawable(item.getIcon());
        labelView.setText(item.getLabel());
        holder.setOnClickListener(view -> onAppIconClick(item, view));
        // Long press is handled by attachLongPressDrag's own timer instead of a long-click
        // listener, so a press starts a drag rather than opening the home menu.
        attachLongPressDrag(holder, item);
        return holder;
    }

    // Clicks apps open up
    private void onAppIconClick(AppInfo item, View view) {
        launchApp(item);
    }

    private void initHomeRootViews(View root) {
        // Both the long press and the horizontal swipes on the root depend on updateHomeSwipe,
        // which switches swipes off during drags.
        homeRoot = root.findViewById(R.id.W0);
        if (homeRoot != null) {
            homeRoot.setOnLongClickListener(this::onDrawerLongClick);
            homeRoot.setOnHomeSwipeListener(new HelixLauncherHomeRootLayout.OnHomeSwipeListener() {
                @Override
                public void onSwipeToNextPage() {
                    scrollToNextPage();
                }

                @Override
                public void onSwipeToPreviousPage() {
                    scrollToPreviousPage();
                }
            });
            updateHomeSwipe();
        }
    }

    private void initWorkspaceViews(View root) {
        widgetContainer = root.findViewById(R.id.H3);
        dragLayer = root.findViewById(R.id.G);
        workspace = root.findViewById(R.id.I3);
        dropTargetBar = root.findViewById(R.id.I);
        pageIndicator = root.findViewById(R.id.L3);
        dragOverlay = root.findViewById(R.id.Q3);
        cancelView = root.findViewById(R.id.N3);
        statusText = root.findViewById(R.id.P3);

        if (dragLayer != null) {
            // The drag controller and its drop targets exist only when the layout has a drag
            // layer. Without one, startAppDrag falls back to the framework drag.
            dragController = new DragController(requireContext(), dragLayer);
            dragController.setWorkspace(workspace);
            dragController.setDropTargetBar(dropTargetBar);
            dragLayer.setDragController(dragController);
            dragController.addDragListener(dragListener);
            if (dropTargetBar != null) {
                dropTargetBar.setDragLayer(dragLayer);
                // Each zone of the bar routes its drop to a handler that decides by the kind of
                // drag: a new widget (PendingWidget) or a placed item (DragState).
                dropTargetBar.setCallbacks(new HelixAppDropTargetBar.Callbacks() {
                    @Override
                    public void onCancelDrop(DragObject helixBaseDragObject) {
                        onDropOnCancelZone(helixBaseDragObject);
                    }

                    @Override
                    public void onRemoveDrop(DragObject helixBaseDragObject) {
                        onDropOnRemoveZone(helixBaseDragObject);
                    }

                    @Override
                    public void onUninstallDrop(DragObject helixBaseDragObject) {
                        onDropOnUninstallZone(helixBaseDragObject);
                    }
                });
                dragController.addDropTarget(dropTargetBar);
            }
            if (workspace != null) {
                // Enter and over both move the highlight to the cell under the pointer. Exit
                // clears it and cancels any edge page switch, and drop commits to the cell last
                // highlighted.
                workspace.setDropListener(new HelixAppWorkspace.DropListener() {
                    @Override
                    public void onDragExit(@NonNull DragObject helixBaseDragObject) {
                        resetDragState();
                    }

                    @Override
                    public void onDragEnter(@NonNull DragObject helixBaseDragObject) {
                        updateDropHighlight(helixBaseDragObject);
                    }

                    @Override
                    public void onDragOver(@NonNull DragObject helixBaseDragObject) {
                        updateDropHighlight(helixBaseDragObject);
                    }

                    @Override
                    public void onDrop(@NonNull DragObject helixBaseDragObject) {
                        finishWorkspaceDrop(helixBaseDragObject);
                    }
                });
                dragController.addDropTarget(workspace);
            }
            dragLayer.setLongClickable(true);
            // A long press on empty drag-layer space opens the wallpaper and widget menu.
            dragLayer.setOnLongClickListener(this::onDragLayerLongClick);
        }
        if (workspace != null) {
            configureWorkspacePager();
            workspace.setOnLongClickListener(this::onWorkspaceAreaLongClick);
            workspace.setLongClickable(true);
        }
        // Puts the workspace in its idle state at startup. exitDragMode(false) does not touch
        // AdManager while no widget is being placed, so a widget still pending there survives
        // until onResume.
        resetWorkspaceState();
    }

    private void configureWorkspacePager() {
        if (workspace == null) {
            return;
        }
        // With 24 dp side padding and no clipping to it, the neighboring pages show at the edges
        // of the pager.
        workspace.setClipToPadding(false);
        int padding = dpToPx(24f);
        workspace.setPadding(padding, 0, padding, 0);
        workspace.setPageMargin(dpToPx(12f));
        workspace.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Removing the listener first keeps a second call from registering it twice.
        workspace.removeOnPageChangeListener(pageChangeListener);
        workspace.addOnPageChangeListener(pageChangeListener);
        workspace.setPageTransformer(false, (page, relativePosition) -> applyPageTransform(page, relativePosition));
    }

    /**
     * Schedules a page switch when the drag point sits inside an edge strip, and cancels it
     * otherwise. At the right edge of the last page, ensurePageCount(lastIndex + 2) adds one empty
     * page so there is somewhere to move: with one page, lastIndex is 0, a second page is made and
     * page 1 is scheduled. trimEmptyPages removes such pages again when drag mode ends.
     */
    private void handleEdgeAutoScroll(float localX, @NonNull HelixWorkspacePage host) {
        if (workspace == null) {
            cancelPageSwitch();
            return;
        }
        int width = host.getWidth();
        if (width <= 0) {
            cancelPageSwitch();
            return;
        }
        float edge = dpToPx(EDGE_SWIPE_DP);
        int targetPage = workspace.getCurrentItem();
        if (localX <= edge && targetPage > 0) {
            schedulePageSwitch(targetPage - 1);
        } else if (localX >= width - edge) {
            int pageCount = Math.max(0, workspace.getPages().size() - 1);
            if (targetPage >= pageCount) {
                ensurePageCount(pageCount + 2);
                pageCount = Math.max(0, workspace.getPages().size() - 1);
            }
            int candidate = Math.min(pageCount, targetPage + 1);
            if (candidate != targetPage) {
                schedulePageSwitch(candidate);
            } else {
                cancelPageSwitch();
            }
        } else {
            cancelPageSwitch();
        }
    }

    /**
     * All four long-click handlers open the same home menu; they are separate only so each can be
     * passed as a method reference.
     */
    private boolean onWorkspaceLongClick(@NonNull View v) {
        showHomeMenu();
        return true;
    }

    private boolean onWorkspaceAreaLongClick(View v) {
        showHomeMenu();
        return true;
    }

    private boolean onDragLayerLongClick(View v) {
        showHomeMenu();
        return true;
    }

    private boolean onDrawerLongClick(View v) {
        showHomeMenu();
        return true;
    }

    /**
     * Pages made later by ensurePageCount have no long-click listener yet, so this sets it again
     * on the workspace and on every page. It also replaces the long-click listener set in
     * initWorkspaceViews, and both open the home menu.
     */
    private void refreshWorkspaceListeners() {
        if (workspace == null) {
            return;
        }
        workspace.setLongClickable(true);
        workspace.setOnLongClickListener(workspaceLongClickListener);
        List<HelixWorkspacePage> pages = workspace.getPages();
        if (pages == null || pages.isEmpty()) {
            return;
        }
        for (HelixWorkspacePage page : pages) {
            if (page == null) {
                continue;
            }
            page.setLongClickable(true);
            page.setOnLongClickListener(workspaceLongClickListener);
        }
    }

    private void resetWorkspaceState() {
        if (workspace != null) {
            // Full opacity is restored in case a drag or a load left the workspace dimmed.
            workspace.setAlpha(1f);
        }
        if (dropTargetBar != null) {
            dropTargetBar.hide();
        }
        exitDragMode(false);
    }

    @NonNull
    private List<AppInfo> pickDefaultApps(@Nullable List<AppInfo> apps) {
        List<AppInfo> defaults = new ArrayList<>();
        if (apps == null || apps.isEmpty()) {
            return defaults;
        }
        AppInfo gallery = findAppByIntent(Intent.ACTION_PICK, "Gallery", "image/*");
        if (gallery == null) {
            gallery = findAppByIntent(Intent.ACTION_VIEW, "Gallery", "image/*");
        }
        if (gallery != null) {
            defaults.add(gallery);
            Log.d("WorkspaceInit", "Added Gallery app: " + gallery.getLabel());
        }
        AppInfo email = findAppByIntent(Intent.ACTION_SENDTO, "Email", "mailto:");
        if (email != null) {
            defaults.add(email);
            Log.d("WorkspaceInit", "Added Email app: " + email.getLabel());
        }
        AppInfo music = findAppByCategory(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC, "Music");
        if (music == null) {
            music = findAppByIntent(Intent.ACTION_VIEW, "Music", "audio/*");
        }
        if (music != null) {
            defaults.add(music);
            Log.d("WorkspaceInit", "Added Music app: " + music.getLabel());
        }
        AppInfo settings = findAppByAction("android.settings.SETTINGS", "Settings");
        if (settings == null) {
            settings = findInstalledApp("com.android.settings");
        }
        if (settings != null) {
            defaults.add(settings);
            Log.d("WorkspaceInit", "Added Settings app: " + settings.getLabel());
        }
        Log.d("WorkspaceInit", "Default workspace apps count: " + defaults.size());
        return defaults;
    }

    @Nullable
    private View wrapContentView(@Nullable View child) {
        if (child == null) {
            return null;
        }
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        FrameLayout wrapper = new FrameLayout(requireContext());
        wrapper.setClipToPadding(false);
        int padding = dpToPx(6f);
        wrapper.setPadding(padding, padding, padding, padding);
        wrapper.addView(child, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        child.setTag(R.id.X2, wrapper);
        wrapper.setTag(R.id.Y2, child);
        attachTouchListeners(wrapper, child);
        return wrapper;
    }

    @Nullable
    private View wrapWidgetHostView(@Nullable AppWidgetHostView hostView) {
        if (hostView == null) {
            return null;
        }
        FrameLayout wrapper = new FrameLayout(requireContext());
        wrapper.setClipToPadding(false);
        int padding = dpToPx(4f);
        wrapper.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        hostView.setLayoutParams(params);
        hostView.setPadding(0, 0, 0, 0);
        wrapper.addView(hostView);
        wrapper.setTag(R.id.W2, hostView);
        wrapper.setTag(R.id.V2, wrapper);
        attachTouchListeners(wrapper, null);
        if (hostView instanceof LauncherWidgetHost.HostView) {
            ((LauncherWidgetHost.HostView) hostView).setWorkspaceTouchDelegate(new WorkspaceTouchListener(wrapper, hostView));
        } else {
            attachTouchListeners(wrapper, hostView);
        }
        return wrapper;
    }

    /**
     * Both listeners use primary as the drag source, so a long press on either view drags the
     * wrapper, which is the view carrying the Z2 item tag.
     */
    private void attachTouchListeners(View primary, View secondary) {
        if (primary == null) {
            return;
        }
        primary.setOnTouchListener(new WorkspaceTouchListener(primary, primary));
        primary.setLongClickable(true);
        if (secondary != null && secondary != primary) {
            secondary.setOnTouchListener(new WorkspaceTouchListener(primary, secondary));
            secondary.setLongClickable(true);
        }
    }

    private void updateHomeSwipe() {
        if (homeRoot != null) {
            // Home swipes are off while a widget is being placed or any drag runs, so a swipe
            // cannot move pages out from under the drop logic.
            boolean enabled = !widgetDragMode && !dragActive;
            homeRoot.setHomeSwipeEnabled(enabled);
        }
    }

    /**
     * Hand-made long press for app icons and dock slots. A timer is posted on ACTION_DOWN and
     * cancelled by moving past touch slop, by ACTION_UP or by ACTION_CANCEL. Until the drag
     * starts, the listener returns false, so the view's click listener still sees the gesture;
     * afterwards it returns true and the rest of the gesture is consumed.
     */
    private void attachLongPressDrag(View view, AppInfo app) {
        if (view == null || app == null) {
            return;
        }
        // Turned off so the framework's own long click does not fire alongside the timer below.
        view.setLongClickable(false);
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;
            private boolean dragStarted;
            private final Handler handler = new Handler(Looper.getMainLooper());
            private final int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
            private final Runnable longPressRunnable = () -> startDrag(app, view);

            private void startDrag(AppInfo item, View source) {
                dragStarted = true;
                startAppDrag(item, source);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        dragStarted = false;
                        handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(event.getX() - downX);
                        float dy = Math.abs(event.getY() - downY);
                        if (dx > touchSlop || dy > touchSlop) {
                            handler.removeCallbacks(longPressRunnable);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(longPressRunnable);
                        // An ACTION_UP after a drag is consumed, so lifting the finger does not
                        // also launch the app.
                        if (dragStarted) {
                            dragStarted = false;
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(longPressRunnable);
                        dragStarted = false;
                        break;
                }
                return dragStarted;
            }
        });
    }

    private void startAppDrag(AppInfo item, View source) {
        if (source == null || item == null) {
            return;
        }
        // Dock containers carry no Z2 tag, so for them the WorkspaceItem passed here is null.
        DragState state = DragState.fromWorkspaceApp(source, item, getWidgetItem(source));
        ClipData clip = ClipData.newPlainText(
                "app",
                item.getPackageName() == null ? "" : item.getPackageName()
        );
        boolean started;
        if (dragController != null) {
            dragController.setDragSource(this);
            DragOptions options = new DragOptions();
            options.dragSource = this;
            started = dragController.startDrag(source, state, clip, 0, options);
        } else {
            // Fallback to the framework drag-and-drop, with the view as its own shadow, when no
            // controller exists.
            started = source.startDragAndDrop(clip, new View.DragShadowBuilder(source), state, 0);
        }
        if (started) {
            source.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            if (dropTargetBar != null) {
                dropTargetBar.showForApp();
            }
        }
    }

    @Nullable
    private View createWidgetView(@Nullable WorkspaceItem info) {
        if (info == null || info.getAppWidgetId() <= 0) {
            return null;
        }
        try {
            AppWidgetProviderInfo providerInfo = widgetManager.getAppWidgetInfo(info.getAppWidgetId());
            if (providerInfo == null) {
                return null;
            }
            AppWidgetHostView hostView = widgetHost.createView(
                    requireContext(),
                    info.getAppWidgetId(),
                    providerInfo
            );
            return wrapWidgetHostView(hostView);
        } catch (Exception e) {
            return null;
        }
    }

    private int dpToPx(float dp) {
        // Rounds to the nearest pixel: at density 2.75, 6 dp is 16.5 and becomes 17.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Rebuilds every dot on each call. With one page or none, the row is hidden. With three pages
     * and page 1 current, dot 1 gets drawable m and the other two get drawable l, and each dot
     * scrolls to its page when tapped.
     */
    private void updatePageIndicators() {
        if (pageIndicator == null || workspace == null) {
            return;
        }

        List<HelixWorkspacePage> pages = workspace.getPages();
        int count = pages != null ? pages.size() : 0;
        pageIndicator.removeAllViews();
        if (count <= 1) {
            pageIndicator.setVisibility(View.GONE);
            return;
        }

        pageIndicator.setVisibility(View.VISIBLE);
        int size = dpToPx(6f);
        int gap = dpToPx(6f);
        Context context = getContext();
        if (context == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            View dot = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            if (i > 0) {
                params.setMarginStart(gap);
            }
            dot.setLayoutParams(params);
            dot.setBackgroundResource(i == workspace.getCurrentItem() ? R.drawable.m : R.drawable.l);
            final int page = i;
            dot.setOnClickListener(v -> onPageDotClick(page, v));
            pageIndicator.addView(dot);
        }
    }

    private void onPageDotClick(int page, View v) {
        if (workspace != null) {
            if (page == 0) {
                workspace.setCurrentItem(0, true);
            } else {
                workspace.setCurrentItem(page, true);
            }
        }
    }

    /**
     * Pages made by the workspace get the long-click listener, and the dots are rebuilt to match
     * the new count.
     */
    private void ensurePageCount(int count) {
        if (workspace == null) {
            return;
        }
        workspace.ensurePageCount(count);
        refreshWorkspaceListeners();
        updatePageIndicators();
    }

    /**
     * Back closes the drawer first, then leaves widget placement when the overlay is visible.
     * Otherwise the callback disables itself while it forwards to the activity, so the press is
     * not caught again, and turns back on for the next press. It is tied to the view lifecycle
     * owner and goes away with the view.
     */
    private void registerBackCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isDrawerOpen()) {
                    closeDrawer();
                } else if (dragOverlay != null && dragOverlay.getVisibility() == View.VISIBLE) {
                    exitDragMode(false);
                } else {
                    setEnabled(false);
                    requireActivity().onBackPressed();
                    setEnabled(true);
                }
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }

    private void showHomeMenu() {
        // A new sheet is built on every call; both options dismiss it before they act.
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.G, null);
        view.findViewById(R.id.t).setOnClickListener(v -> onWallpaperOptionClick(dialog, v));
        view.findViewById(R.id.u).setOnClickListener(v -> onWidgetOptionClick(dialog, v));
        dialog.setContentView(view);
        dialog.show();
    }

    private void onWallpaperOptionClick(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
        openWallpaperPicker();
    }

    private void onWidgetOptionClick(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
        openWidgetPicker();
    }

    private void openWallpaperPicker() {
        Intent intent = new Intent(requireContext(), HelixLauncherWallpaperActivity.class);
        startActivity(intent);
    }

    private void openWidgetPicker() {
        openWidgetDrawer();
    }

    private void openWidgetDrawer() {
        showDrawer();
    }

    /**
     * Starts placing a widget held in a PendingWidget. autoStart means the widget came from a long
     * press in the picker with a preview bitmap, so the preview sits on the drag layer and
     * dismissDragPreview starts a real drag from it at once. Otherwise the preview floats on the
     * overlay and the first ACTION_DOWN there starts the drag. Page scrolling is off until
     * exitDragMode.
     */
    private void beginWidgetPlacement(@NonNull PendingWidget info) {
        widgetDragMode = true;
        updateHomeSwipe();
        setPreviewMode(true);
        if (workspace != null) {
            workspace.setScrollEnabled(false);
        }
        pendingWidget = info;
        // For example, a widget dragged out of the picker has autoDrag true and a preview, so it
        // starts at once; an info without a preview waits for a touch.
        boolean autoStart = info.autoDrag && info.preview != null;
        startWidgetDragPreview(info, autoStart);

        if (!autoStart) {
            if (dragOverlay != null) {
                dragOverlay.setOnTouchListener(workspaceTouchListener);
            } else if (workspace != null) {
                workspace.setOnTouchListener(workspaceTouchListener);
            }
        } else {
            dismissDragPreview();
        }
        if (cancelView != null) {
            cancelView.setVisibility(View.VISIBLE);
            cancelView.setOnClickListener(this::onCancelWidgetDrag);
        }
        if (statusText != null) {
            statusText.setText(autoStart ? R.string.V0 : R.string.H0);
        }
        if (autoStart) {
            dismissDragPreview();
        }
    }

    /**
     * Cancelling discards the widget, which also releases its allocated id.
     */
    private void onCancelWidgetDrag(View v) {
        exitDragMode(true);
        Toast.makeText(requireContext(), R.string.D, Toast.LENGTH_SHORT).show();
    }

    /**
     * Undoes beginWidgetPlacement and any drag in progress. discardWidget also releases the
     * allocated widget id, including that of a widget waiting only in AdManager. AdManager's
     * pending widget is cleared whenever one was being placed, and also on discard when none was.
     */
    private void exitDragMode(boolean discardWidget) {
        widgetDragMode = false;
        updateHomeSwipe();
        if (workspace != null) {
            workspace.setOnTouchListener(null);
            workspace.setScrollEnabled(true);
        }
        if (dragOverlay != null) {
            dragOverlay.setOnTouchListener(null);
        }
        // Drops trailing pages that are empty, such as one added by the right-edge auto-scroll,
        // before preview mode ends.
        trimEmptyPages();
        setPreviewMode(false);
        removeDragPreview();
        resetDragState();
        clearPageHighlights();
        if (dragController != null) {
            dragController.resetDrag();
        }
        if (cancelView != null) {
            cancelView.setOnClickListener(null);
            cancelView.setVisibility(View.GONE);
        }
        if (pendingWidget != null) {
            if (discardWidget && widgetHost != null) {
                widgetHost.deleteAppWidgetId(pendingWidget.appWidgetId);
            }
            AdManager.getInstance().clearPendingWidget();
            pendingWidget = null;
        } else if (discardWidget) {
            PendingWidget waiting = AdManager.getInstance().getPendingWidget();
            if (waiting != null && widgetHost != null) {
                widgetHost.deleteAppWidgetId(waiting.appWidgetId);
            }
            AdManager.getInstance().clearPendingWidget();
        }
    }

    /**
     * Long-press drag of a widget already on the workspace; only views carrying a Z2 item can
     * start. The clip text is the widget title, else the provider package, else "widget".
     */
    private void startWidgetDragFromView(@NonNull View source) {
        if (dragController == null) {
            return;
        }
        WorkspaceItem placeholder = getWidgetItem(source);
        if (placeholder == null) {
            return;
        }
        DragState state = DragState.fromWidget(source, placeholder);
        CharSequence label = placeholder.getTitle();
        ClipData clip = ClipData.newPlainText(
                "widget",
                label != null
                        ? label.toString()
                        : (placeholder.getProviderPackage() != null
                        ? placeholder.getProviderPackage()
                        : "widget")
        );
        dragController.setDragSource(this);
        DragOptions options = new DragOptions();
        options.dragSource = this;
        boolean started = dragController.startDrag(source, state, clip, 0, options);
        if (started) {
            source.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            if (dropTargetBar != null) {
                dropTargetBar.showForWidget();
            }
        }
    }

    /**
     * Case-insensitive substring match on the label or the package name in the default locale. For
     * example, "clo" matches the label "Clock". An empty query copies the whole list.
     */
    private void filterWidgetList(String query) {
        filteredWidgets.clear();
        if (TextUtils.isEmpty(query)) {
            filteredWidgets.addAll(widgetItems);
        } else {
            String lower = query.toLowerCase(Locale.getDefault());
            for (WidgetItem info : widgetItems) {
                if (info.label.toLowerCase(Locale.getDefault()).contains(lower)
                        || info.packageName.toLowerCase(Locale.getDefault()).contains(lower)) {
                    filteredWidgets.add(info);
                }
            }
        }
        if (searchAdapter != null) {
            searchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * AdManager holds the widget set by startWidgetFromCell. Nothing happens if a placement is
     * already running.
     */
    private void loadPendingWidget() {
        PendingWidget info = AdManager.getInstance().getPendingWidget();
        if (info != null && !widgetDragMode) {
            beginWidgetPlacement(info);
        }
    }

    /**
     * Returns false when the source is not attached to a window, because it has no window token to
     * drag from. On success the drawer is hidden with clearPending false, so the chosen span
     * fields are kept.
     */
    private boolean startWidgetDrag(@NonNull View source, @NonNull PendingWidget info) {
        if (dragController == null || source.getWindowToken() == null) {
            return false;
        }
        ComponentName component = info.componentName;
        ClipData clip = ClipData.newPlainText(
                "widget",
                component != null ? component.flattenToString() : ""
        );
        dragController.setDragSource(this);
        DragOptions options = new DragOptions();
        options.dragSource = this;
        boolean started = dragController.startDrag(source, info, clip, 0, options);
        if (started) {
            source.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            resetDrawerState(false);
        }
        return started;
    }

    /**
     * Preview mode hides the fade views, shows the drop overlay and shrinks the workspace to 0.92
     * over 220 ms. mapDragToWorkspace divides this scale back out.
     */
    private void setPreviewMode(boolean active) {
        setFadeViewsVisible(!active);
        setDropZoneVisible(active);

        if (workspace != null) {
            workspace.setPreviewModeEnabled(active);
            // The running animation is cancelled first so a quick toggle starts from the current
            // scale.
            workspace.animate().cancel();
            float scale = active ? 0.92f : 1f;
            workspace.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .setDuration(220)
                    .start();
        }
    }

    private void setDropZoneVisible(boolean visible) {
        if (dragOverlay != null) {
            dragOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
            // A visible overlay is clickable and focusable, so taps on it do not reach the
            // workspace underneath.
            dragOverlay.setClickable(visible);
            dragOverlay.setFocusable(visible);
        }
    }

    @Nullable
    private WorkspaceItem getWidgetItem(@Nullable View view) {
        if (view == null) {
            return null;
        }
        Object tag = view.getTag(R.id.Z2);
        return tag instanceof WorkspaceItem ? (WorkspaceItem) tag : null;
    }

    /**
     * Only drags of new widgets carry a PendingWidget. Widgets already on the workspace drag with
     * a DragState.
     */
    private boolean isWidgetDrag(@Nullable Object dragInfo) {
        return dragInfo instanceof PendingWidget;
    }

    @Nullable
    private DragState extractDragState(@Nullable DragObject helixBaseDragObject) {
        if (helixBaseDragObject == null) {
            return null;
        }
        Object info = helixBaseDragObject.dragInfo;
        return info instanceof DragState ? (DragState) info : null;
    }

    /**
     * Moves the cell highlight to follow the drag. On a page 800 px wide and 900 px tall with a 4
     * x 3 grid: cellWidth is 200, and rows are counted as max(3, 6) = 6, so cellHeight is 900 / 6
     * * 0.78 = 117. A point at (450, 130) with a 2 x 1 span gives column min(4 - 2, 2) = 2 and row
     * min(3 - 1, 1) = 1. If that cell is taken, the nearest free cell is used instead.
     */
    private void updateDropHighlight(@Nullable DragObject helixBaseDragObject) {
        if (workspace == null || dragLayer == null || helixBaseDragObject == null
                || !mapDragToWorkspace(helixBaseDragObject.x, helixBaseDragObject.y, dragPoint)) {
            resetDragState();
            return;
        }
        HelixWorkspacePage page = workspace.getPage(workspace.getCurrentItem());
        if (page == null || page.getWidth() == 0 || page.getHeight() == 0) {
            resetDragState();
            return;
        }

        float localX = dragPoint[0];
        float localY = dragPoint[1];

        int spanX;
        int spanY;
        WorkspaceItem draggingItem;
        // A new widget uses the spans it was dragged with, at least 1 x 1. A placed widget uses
        // its own spans and is excluded from the occupancy test so it does not block itself; an
        // app icon is 1 x 1.
        if (helixBaseDragObject.dragInfo instanceof PendingWidget) {
            PendingWidget info = (PendingWidget) helixBaseDragObject.dragInfo;
            spanX = Math.max(1, info.spanX);
            spanY = Math.max(1, info.spanY);
            draggingItem = null;
        } else {
            DragState state = extractDragState(helixBaseDragObject);
            draggingItem = getWidgetItem(state != null ? state.view : null);
            if (draggingItem != null) {
                spanX = draggingItem.getSpanX();
                spanY = draggingItem.getSpanY();
            } else {
                spanX = 1;
                spanY = 1;
            }
        }

        float cellWidth = (float) page.getWidth() / Math.max(1, page.getCountX());
        int minRows = Math.max(page.getCountY(), 6);
        float cellHeight = page.getHeight() / Math.max(1f, minRows) * 0.78f;
        if (cellWidth <= 0 || cellHeight <= 0) {
            resetDragState();
            return;
        }

        int desiredCellX = Math.max(0, Math.min(page.getCountX() - spanX, (int) (localX / cellWidth)));
        int desiredCellY = Math.max(0, Math.min(page.getCountY() - spanY, (int) (localY / cellHeight)));

        // Runs before the occupancy test, so an edge page switch is scheduled even when the cell
        // under the pointer is taken.
        handleEdgeAutoScroll(localX, page);

        if (!isCellFree(workspace.getCurrentItem(), desiredCellX, desiredCellY,
                spanX, spanY, draggingItem)) {
            CellPosition fallback = findNearestFreeCell(
                    workspace.getCurrentItem(),
                    desiredCellX,
                    desiredCellY,
                    spanX,
                    spanY,
                    draggingItem
            );
            // No free cell fits on this page. The highlight goes, but the drop cell fields keep
            // their last values.
            if (fallback == null) {
                if (dropPage != null) {
                    dropPage.clearHighlight();
                }
                return;
            }
            desiredCellX = fallback.cellX;
            desiredCellY = fallback.cellY;
        }

        setPendingDropCell(page, desiredCellX, desiredCellY, spanX, spanY);
    }

    /**
     * Records the target that finishWorkspaceDrop will read and draws it on the page.
     */
    private void setPendingDropCell(@NonNull HelixWorkspacePage page, int x, int y, int spanX, int spanY) {
        dropPage = page;
        dropCellX = x;
        dropCellY = y;
        dropScreen = workspace != null ? workspace.getCurrentItem() : -1;
        page.highlightCells(x, y, spanX, spanY);
    }

    private boolean computeDropCell(@Nullable DragObject helixBaseDragObject, @Nullable WorkspaceItem dragged, @Nullable float[] center) {
        if (helixBaseDragObject == null || dragLayer == null || workspace == null) {
            return false;
        }
        dragLayer.getLocationOnScreen(dragLayerLocation);
        workspace.getLocationOnScreen(viewLocation);
        HelixWorkspacePage page = workspace.getPage(workspace.getCurrentItem());
        if (page == null || page.getWidth() == 0 || page.getHeight() == 0) {
            return false;
        }
        int[] pageLoc = new int[2];
        page.getLocationOnScreen(pageLoc);
        float localX = helixBaseDragObject.x - pageLoc[0];
        float localY = helixBaseDragObject.y - pageLoc[1];
        float cellWidth = (float) page.getWidth() / Math.max(1, page.getCountX());
        int minRows = Math.max(page.getCountY(), 6);
        float cellHeight = page.getHeight() / Math.max(1f, minRows) * 0.78f;
        int gridHeight = (int) (page.getCountY() * cellHeight);
        localY -= Math.max(0, (page.getHeight() - gridHeight) / 2);

        int x = Math.max(0, Math.min(page.getCountX() - 1, (int) (localX / cellWidth)));
        int y = Math.max(0, Math.min(page.getCountY() - 1, (int) (localY / cellHeight)));
        if (center != null) {
            center[0] = x;
            center[1] = y;
        }
        dropCellX = x;
        dropCellY = y;
        dropScreen = workspace.getCurrentItem();
        dropPage = page;
        return true;
    }

    /**
     * Converts drag-layer coordinates to grid coordinates on the current page. It subtracts the
     * page's offset within the drag layer, undoes the workspace scale, and removes the top margin
     * of the vertically centered grid. With the 900 px page above, the grid is (int) 117 * 3 = 351
     * px tall, so the margin is (900 - 351) / 2 = 274.
     */
    private boolean mapDragToWorkspace(float dragLayerX, float dragLayerY, float[] outLocal) {
        if (dragLayer == null || workspace == null || outLocal == null) {
            return false;
        }
        HelixWorkspacePage page = workspace.getPage(workspace.getCurrentItem());
        if (page == null || page.getWidth() == 0 || page.getHeight() == 0) {
            return false;
        }
        dragLayer.getLocationOnScreen(dragLayerLocation);
        page.getLocationOnScreen(viewLocation);
        float offsetX = viewLocation[0] - dragLayerLocation[0];
        float offsetY = viewLocation[1] - dragLayerLocation[1];
        float localX = dragLayerX - offsetX;
        float localY = dragLayerY - offsetY;
        // A zero scale would give a division by zero, so it is treated as 1.
        float scaleX = workspace.getScaleX() == 0f ? 1f : workspace.getScaleX();
        float scaleY = workspace.getScaleY() == 0f ? 1f : workspace.getScaleY();
        int minRows = Math.max(page.getCountY(), 6);
        int gridHeight = (int) (page.getHeight() / Math.max(1f, minRows) * 0.78f) * page.getCountY();
        int offset = Math.max(0, (page.getHeight() - gridHeight) / 2);
        // Undoes the pager's scale. The page's screen position already includes the scale about
        // the pivot, so the distance from it only shrinks by s: with s = 0.92, 46 px maps back to
        // 50.
        outLocal[0] = localX / scaleX;
        outLocal[1] = localY / scaleY - offset;
        return true;
    }

    private boolean mapTouchToDragLayer(@NonNull View source, @NonNull MotionEvent event, float[] outPoint) {
        if (dragLayer == null || outPoint == null) {
            return false;
        }
        int[] sourceLocation = new int[2];
        int[] layerLocation = new int[2];
        source.getLocationOnScreen(sourceLocation);
        dragLayer.getLocationOnScreen(layerLocation);
        outPoint[0] = event.getX() + sourceLocation[0] - layerLocation[0];
        outPoint[1] = event.getY() + sourceLocation[1] - layerLocation[1];
        return true;
    }

    @Nullable
    private CellPosition cellForLocation(float localX, float localY, int spanX, int spanY) {
        if (workspace == null) {
            return null;
        }
        HelixWorkspacePage page = workspace.getPage(workspace.getCurrentItem());
        if (page == null || page.getWidth() == 0 || page.getHeight() == 0) {
            return null;
        }
        float cellWidth = (float) page.getWidth() / Math.max(1, page.getCountX());
        float cellHeight = (float) page.getHeight() / Math.max(1, page.getCountY());
        if (cellWidth <= 0 || cellHeight <= 0) {
            return null;
        }
        int x = Math.max(0, Math.min(page.getCountX() - spanX, (int) (localX / cellWidth)));
        int y = Math.max(0, Math.min(page.getCountY() - spanY, (int) (localY / cellHeight)));
        return new CellPosition(workspace.getCurrentItem(), x, y);
    }

    /**
     * Screen coordinates of the view's center, or null for a null view.
     */
    private float[] viewCenterOnScreen(@Nullable View view) {
        if (view == null) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new float[]{location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }

    /**
     * Opens the widget picker with an empty search field and any pending span or target cleared,
     * then loads providers in the background. Clearing the text triggers filterWidgetList on the
     * still-empty list.
     */
    private void showDrawer() {
        if (drawerOverlay == null || widgetManager == null || !isAdded()) {
            return;
        }

        drawerOverlay.setVisibility(View.VISIBLE);
        drawerOverlay.bringToFront();
        drawerOverlay.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.V));
        drawerOverlay.setOnTouchListener(null);
        drawerOverlay.setOnClickListener(this::onDrawerOverlayTap);
        if (drawerHeader != null) {
            drawerHeader.setVisibility(View.VISIBLE);
        }
        if (searchInput != null) {
            searchInput.setText("");
        }
        clearPendingWidget();
        loadWidgetProviders();
    }

    /**
     * Hides the drawer and empties both widget lists, so the next showDrawer loads the providers
     * again. clearPending is false when a drag leaves the drawer, so the span chosen for that drag
     * survives until the widget is bound.
     */
    private void resetDrawerState(boolean clearPending) {
        if (drawerOverlay == null) {
            return;
        }
        drawerOverlay.setAlpha(1f);
        drawerOverlay.setOnTouchListener(null);
        drawerOverlay.setOnClickListener(this::onDrawerCloseClick);
        drawerOverlay.setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.V));
        if (drawerHeader != null) {
            drawerHeader.setAlpha(1f);
            drawerHeader.setClickable(true);
            drawerHeader.setFocusable(true);
            drawerHeader.setVisibility(View.VISIBLE);
        }
        drawerOverlay.setVisibility(View.GONE);
        widgetItems.clear();
        filteredWidgets.clear();
        if (searchAdapter != null) {
            searchAdapter.notifyDataSetChanged();
        }
        if (clearPending) {
            clearPendingWidget();
        }
    }

    /**
     * Clears only the requested span, target and size. The pending widget id, its provider and
     * AdManager's widget are left as they are.
     */
    private void clearPendingWidget() {
        pendingSpanX = 0;
        pendingSpanY = 0;
        pendingTarget = null;
        pendingSpan = null;
    }

    /**
     * Counts resumes only while PermissionChecker reports the permission granted. The guide is
     * scheduled on the resume that brings the count to 1, and only if the guide flag is not set; a
     * count of 2 or more never shows it.
     */
    private void showGuideIfFirstVisits() {
        if (!PermissionChecker.isGranted(requireContext())) {
            return;
        }

        SharedPreferences prefs = requireContext()
                .getSharedPreferences(GUIDE_PREFS_NAME, Context.MODE_PRIVATE);
        int visitCount = prefs.getInt(KEY_VISIT_COUNT, 0);
        boolean guideShown = prefs.getBoolean(KEY_GUIDE_SHOWN, false);

        visitCount++;
        prefs.edit().putInt(KEY_VISIT_COUNT, visitCount).apply();

        if (visitCount == 1 && !guideShown) {
            // Delayed half a second so the dialog opens after the resume finishes; showGuideDialog
            // checks that the fragment is still attached.
            new Handler(Looper.getMainLooper()).postDelayed(() -> showGuideDialog(prefs), 500);
        }
    }

    private void showGuideDialog(SharedPreferences prefs) {
        if (!isAdded() || isDetached() || getContext() == null) {
            return;
        }
        showFullscreenGuide();
        // The flag is written after the guide opens, so a delay that fires after detaching does
        // not mark the guide as seen.
        prefs.edit().putBoolean(KEY_GUIDE_SHOWN, true).apply();
    }

    private void launchApp(@NonNull AppInfo item) {
        PermissionChecker.launchApp(requireContext(), item);
    }

    private void loadWidgetProviders() {
        if (widgetManager == null || getContext() == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Each drawer opening starts a new thread. Only the application context is passed on for
        // icon loading.
        new Thread(() -> loadWidgetListAsync(context, appContext)).start();
    }

    /**
     * Builds one WidgetItem per installed provider. Each default span is (min + 30) / 70, clamped
     * to 1..4 columns and 1..3 rows: a minWidth of 110 gives 140 / 70 = 2, and 250 gives 280 / 70
     * = 4. The minimum spans use the resize minimum the same way and never exceed the default, so
     * a minResizeWidth of 40 gives 1. The list is sorted by label ignoring case and posted to the
     * UI thread only while the fragment is added.
     */
    private void loadWidgetListAsync(@NonNull Context context, @NonNull Context appContext) {
        List<AppWidgetProviderInfo> providers = widgetManager.getInstalledProviders();
        PackageManager pm = context.getPackageManager();
        List<WidgetItem> results = new ArrayList<>();
        for (AppWidgetProviderInfo provider : providers) {
            WidgetItem item = new WidgetItem();
            item.appWidgetInfo = provider;
            CharSequence label = provider.loadLabel(pm);
            item.label = label != null ? label.toString() : provider.provider.getClassName();
            item.packageName = provider.provider != null ? provider.provider.getPackageName() : "";
            try {
                item.icon = provider.loadIcon(appContext, 0);
            } catch (Exception e) {
                item.icon = ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
            }
            item.description = loadWidgetDescription(context, pm, provider);
            int estimatedMinSpanX = provider.minWidth > 0
                    ? (provider.minWidth + 30) / 70
                    : 1;
            int estimatedMinSpanY = provider.minHeight > 0
                    ? (provider.minHeight + 30) / 70
                    : 1;
            item.spanX = Math.max(1, Math.min(estimatedMinSpanX, 4));
            item.spanY = Math.max(1, Math.min(estimatedMinSpanY, 3));
            int minSpanX = provider.minResizeWidth > 0
                    ? (provider.minResizeWidth + 30) / 70
                    : item.spanX;
            int minSpanY = provider.minResizeHeight > 0
                    ? (provider.minResizeHeight + 30) / 70
                    : item.spanY;
            item.minSpanX = Math.max(1, Math.min(minSpanX, item.spanX));
            item.minSpanY = Math.max(1, Math.min(minSpanY, item.spanY));
            item.resizable = provider.resizeMode != 0;
            item.configurable = provider.configure != null;
            results.add(item);
        }
        Collections.sort(results, (a, b) -> a.label.compareToIgnoreCase(b.label));
        if (!isAdded()) {
            return;
        }
        requireActivity().runOnUiThread(() -> applyWidgetList(results));
    }

    /**
     * Applies the current search text again, so a query typed before loading finished still
     * filters the new list.
     */
    private void applyWidgetList(@NonNull List<WidgetItem> results) {
        widgetItems.clear();
        widgetItems.addAll(results);
        filterWidgetList(searchInput != null ? searchInput.getText().toString() : "");
    }

    private void loadWidgetChoicesAsync(LinearLayout container, TextView loadingText, TextView noWidgetsText, AlertDialog dialog) {
        new Thread(() -> loadWidgetChoices(loadingText, noWidgetsText, container, dialog)).start();
    }

    private void loadWidgetChoices(TextView loadingText, TextView noWidgetsText, LinearLayout container, AlertDialog dialog) {
        List<WidgetChoice> choices = new ArrayList<>();
        try {
            List<AppWidgetProviderInfo> providers = widgetManager.getInstalledProviders();
            PackageManager pm = requireContext().getPackageManager();
            for (AppWidgetProviderInfo info : providers) {
                try {
                    if (!isSupportedWidget(info)) {
                        continue;
                    }
                    String label = info.loadLabel(pm);
                    String packageName = info.provider.getPackageName();
                    Drawable icon = info.loadIcon(requireContext(), 0);
                    choices.add(new WidgetChoice(label, packageName, icon, info));
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            Log.e("WidgetPicker", "Error getting providers", e);
        }
        requireActivity().runOnUiThread(() -> showWidgetChoices(loadingText, choices, noWidgetsText, container, dialog));
    }

    private void showWidgetChoices(TextView loadingText, List<WidgetChoice> choices, TextView noWidgetsText,
                                   LinearLayout container, AlertDialog dialog) {
        loadingText.setVisibility(View.GONE);
        if (choices.isEmpty()) {
            noWidgetsText.setVisibility(View.VISIBLE);
            return;
        }
        for (WidgetChoice choice : choices) {
            View row = LayoutInflater.from(requireContext()).inflate(R.layout.u, container, false);
            ImageView iconView = row.findViewById(R.id.p3);
            TextView labelView = row.findViewById(R.id.t3);
            TextView packageView = row.findViewById(R.id.v3);
            if (choice.getIcon() != null) {
                iconView.setImageDrawable(choice.getIcon());
            }
            labelView.setText(choice.getLabel());
            packageView.setText(choice.getPackageName());
            row.setOnClickListener(v -> onWidgetChoiceClick(choice, dialog, v));
            container.addView(row);
        }
    }

    private void onWidgetChoiceClick(WidgetChoice choice, AlertDialog dialog, View v) {
        bindAndConfigureWidget(choice.getProviderInfo());
        dialog.dismiss();
    }

    private int workspaceWidth() {
        int width = 0;
        if (workspace != null) {
            width = workspace.getWidth();
            if (width <= 0) {
                width = workspace.getMeasuredWidth();
            }
        } else if (widgetContainer != null) {
            width = widgetContainer.getWidth();
            if (width <= 0) {
                width = widgetContainer.getMeasuredWidth();
            }
        }
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        return Math.max(width - dpToPx(32f), dpToPx(148f));
    }

    /**
     * Shows one provider with a live preview cell, its description and the size options. The first
     * option is preselected. The selection is held in a one-element array so the chip and confirm
     * lambdas can share and change it. Only one option hides the chip group and the hint.
     */
    private void showWidgetPreviewSheet(WidgetItem item) {
        if (!isAdded()) {
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View contentView = inflater.inflate(R.layout.H, null);
        FrameLayout previewContainer = contentView.findViewById(R.id.k3);
        WidgetCellView previewCell = new WidgetCellView(requireContext());
        previewContainer.addView(previewCell, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        TextView title = contentView.findViewById(R.id.n3);
        TextView size = contentView.findViewById(R.id.j3);
        TextView configureTag = contentView.findViewById(R.id.h3);
        TextView desc = contentView.findViewById(R.id.i3);
        ChipGroup sizeGroup = contentView.findViewById(R.id.l3);
        TextView sizeHint = contentView.findViewById(R.id.m3);
        Button confirm = contentView.findViewById(R.id.g3);

        title.setText(item.label);
        configureTag.setVisibility(item.configurable ? View.VISIBLE : View.GONE);
        CharSequence descText = !TextUtils.isEmpty(item.description)
                ? item.description
                : getString(R.string.D0);
        desc.setText(descText);

        List<SpanSize> options = getSizeOptions(item);
        if (options.isEmpty()) {
            options.add(new SpanSize(item.spanX, item.spanY, R.string.N0));
        }
        previewCell.bind(
                item.appWidgetInfo,
                descText,
                options.get(0).spanX,
                options.get(0).spanY,
                item.configurable
        );

        size.setText(getString(
                R.string.l1,
                options.get(0).spanX,
                options.get(0).spanY
        ));

        int[] selectedIndex = new int[]{0};
        sizeGroup.removeAllViews();
        if (options.size() <= 1) {
            sizeGroup.setVisibility(View.GONE);
            sizeHint.setVisibility(View.GONE);
        } else {
            sizeGroup.setVisibility(View.VISIBLE);
            sizeHint.setVisibility(View.VISIBLE);
            for (int i = 0; i < options.size(); i++) {
                SpanSize option = options.get(i);
                Chip chip = new Chip(requireContext());
                chip.setCheckable(true);
                String optionLabel = getString(
                        R.string.l1,
                        option.spanX,
                        option.spanY
                );
                // Each chip pairs the option's own label resource with its formatted size.
                chip.setText(getString(
                        R.string.L0,
                        getString(option.labelRes),
                        optionLabel
                ));
                chip.setChecked(i == 0);
                final int chipIndex = i;
                chip.setOnClickListener(v -> onWidgetOptionSelected(
                        selectedIndex,
                        chipIndex,
                        size,
                        options,
                        previewCell,
                        item,
                        descText,
                        v
                ));
                sizeGroup.addView(chip);
            }
        }

        confirm.setOnClickListener(v -> onWidgetSizeConfirmed(options, selectedIndex, dialog, item, v));
        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * Records the chip's index and redraws the size text and the preview at that size.
     */
    private void onWidgetOptionSelected(@NonNull int[] selectedIndex,
                                        int index,
                                        @NonNull TextView sizeLabel,
                                        @NonNull List<SpanSize> options,
                                        @NonNull WidgetCellView previewCell,
                                        @NonNull WidgetItem item,
                                        @Nullable CharSequence desc,
                                        @NonNull View anchor) {
        selectedIndex[0] = index;
        sizeLabel.setText(getString(R.string.l1, options.get(index).spanX, options.get(index).spanY));
        previewCell.bind(
                item.appWidgetInfo,
                desc,
                options.get(index).spanX,
                options.get(index).spanY,
                item.configurable
        );
    }

    /**
     * closeDrawer clears the pending span fields, so startWidgetBindWithSpan must run after it,
     * where it sets them again from the chosen option.
     */
    private void onWidgetSizeConfirmed(@NonNull List<SpanSize> options,
                                       @NonNull int[] selectedIndex,
                                       @NonNull BottomSheetDialog dialog,
                                       @NonNull WidgetItem item,
                                       @NonNull View anchor) {
        SpanSize selected = options.get(selectedIndex[0]);
        pendingSpan = selected;
        dialog.dismiss();
        closeDrawer();
        startWidgetBindWithSpan(item.appWidgetInfo, selected.spanX, selected.spanY);
    }

    /**
     * Long press on a picker cell. The drag point is the raw position of the cell's last
     * touch-down, else the cell's screen center, else the center of the drag layer. If the id
     * binds silently, a PendingWidget with autoDrag is stored in AdManager and dragged from the
     * cell at once. Otherwise the system bind screen opens with awaitingBindResult set, and
     * onWidgetBindResult releases the id and shows a toast without placing anything.
     */
    private void startWidgetFromCell(WidgetItem item, int spanX, int spanY, WidgetCellView sourceCell) {
        if (!isAdded() || widgetHost == null || widgetManager == null || dragController == null || dragLayer == null) {
            return;
        }
        Bitmap preview = null;
        MotionEvent lastTouchDown = sourceCell != null ? sourceCell.getLastTouchDownEvent() : null;
        float[] center = sourceCell != null ? viewCenterOnScreen(sourceCell) : null;
        float touchX = lastTouchDown != null ? lastTouchDown.getRawX()
                : center != null ? center[0] : dragLayer.getWidth() / 2f;
        float touchY = lastTouchDown != null ? lastTouchDown.getRawY()
                : center != null ? center[1] : dragLayer.getHeight() / 2f;
        pendingSpan = new SpanSize(spanX, spanY, R.string.N0);
        int appWidgetId = widgetHost.allocateAppWidgetId();
        boolean bound = false;
        try {
            bound = widgetManager.bindAppWidgetIdIfAllowed(appWidgetId, item.appWidgetInfo.provider);
        } catch (Exception ignored) {
        }
        if (bound) {
            if (sourceCell != null) {
                preview = sourceCell.getPreviewBitmap();
            }
            if (preview == null) {
                int previewSize = dpToPx(96f);
                // Without a preview from the cell, a blank 96 dp square bitmap stands in as the
                // drag image.
                preview = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_8888);
            }
            PendingWidget pending = new PendingWidget(item.appWidgetInfo);
            pending.appWidgetId = appWidgetId;
            pending.spanX = spanX;
            pending.spanY = spanY;
            pending.preview = preview;
            pending.autoDrag = true;
            pending.dropX = touchX;
            pending.dropY = touchY;
            AdManager.getInstance().setPendingWidget(pending);
            startWidgetDrag(sourceCell == null ? searchResults : sourceCell, pending);
            return;
        }
        awaitingBindResult = true;
        pendingWidgetId = appWidgetId;
        pendingProviderInfo = item.appWidgetInfo;
        pendingSpanX = spanX;
        pendingSpanY = spanY;
        Intent bindIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
        bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, item.appWidgetInfo.provider);
        try {
            startActivityForResult(bindIntent, REQUEST_BIND_WIDGET);
        } catch (Exception e) {
            awaitingBindResult = false;
            widgetHost.deleteAppWidgetId(appWidgetId);
            pendingWidgetId = -1;
            pendingProviderInfo = null;
            Toast.makeText(requireContext(), R.string.v0, Toast.LENGTH_SHORT).show();
        }
        Toast.makeText(requireContext(), R.string.x0, Toast.LENGTH_SHORT).show();
    }

    @Nullable
    private CharSequence loadWidgetDescription(@NonNull Context context, @NonNull PackageManager packageManager,
                                               @Nullable AppWidgetProviderInfo provider) {
        if (provider == null || provider.provider == null) {
            return context.getString(R.string.D0);
        }
        try {
            ServiceInfo serviceInfo = packageManager.getServiceInfo(provider.provider, PackageManager.GET_META_DATA);
            CharSequence desc = null;
            if (serviceInfo != null) {
                if (serviceInfo.descriptionRes != 0) {
                    desc = packageManager.getText(serviceInfo.packageName, serviceInfo.descriptionRes, serviceInfo.applicationInfo);
                }
                if (TextUtils.isEmpty(desc)) {
                    desc = serviceInfo.nonLocalizedLabel;
                }
            }
            if (!TextUtils.isEmpty(desc)) {
                return desc;
            }
        } catch (Exception ignored) {
        }
        try {
            CharSequence appLabel = packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(provider.provider.getPackageName(), 0));
            if (!TextUtils.isEmpty(appLabel)) {
                return appLabel;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return context.getString(R.string.D0);
    }

    @NonNull
    private List<SpanSize> getSizeOptions(@NonNull WidgetItem info) {
        LinkedHashMap<String, SpanSize> sizes = new LinkedHashMap<>();
        addSizeOption(sizes, info.spanX, info.spanY, R.string.N0);
        if (info.resizable) {
            addSizeOption(sizes, info.minSpanX, info.minSpanY, R.string.M0);
            addSizeOption(sizes, Math.min(info.spanX + 1, 4), info.spanY, R.string.P0);
            addSizeOption(sizes, info.spanX, Math.min(info.spanY + 1, 3), R.string.O0);
        }
        return new ArrayList<>(sizes.values());
    }

    /**
     * Clamps to the 4 x 3 grid before building the key. A requested 5 x 2 becomes "4x2" and is
     * skipped if that size is already listed.
     */
    private void addSizeOption(@NonNull LinkedHashMap<String, SpanSize> sizes, int spanX, int spanY, int labelRes) {
        int safeX = Math.max(1, Math.min(spanX, 4));
        int safeY = Math.max(1, Math.min(spanY, 3));
        String key = safeX + "x" + safeY;
        if (!sizes.containsKey(key)) {
            sizes.put(key, new SpanSize(safeX, safeY, labelRes));
        }
    }

    private void startWidgetBindWithSpan(AppWidgetProviderInfo info, int spanX, int spanY) {
        pendingSpanX = spanX;
        pendingSpanY = spanY;
        pendingSpan = new SpanSize(spanX, spanY, R.string.N0);
        bindAndConfigureWidget(info);
    }

    /**
     * Allocates an id and records it with its provider for onActivityResult. If binding is allowed
     * silently, the configure activity runs if the provider has one, otherwise the widget is
     * placed straight away, and a failed configure start also places it straight away. Without
     * permission the system bind screen opens, and the result continues in the REQUEST_BIND_WIDGET
     * branch.
     */
    private void bindAndConfigureWidget(AppWidgetProviderInfo info) {
        int appWidgetId = widgetHost.allocateAppWidgetId();
        pendingWidgetId = appWidgetId;
        pendingProviderInfo = info;
        if (widgetManager.bindAppWidgetIdIfAllowed(appWidgetId, info.provider)) {
            if (info.configure != null) {
                try {
                    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                    intent.setComponent(info.configure);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    startActivityForResult(intent, REQUEST_CONFIGURE_WIDGET);
                } catch (Exception e) {
                    bindWidgetToPage(appWidgetId, info, pendingSpanX, pendingSpanY, pendingTarget);
                }
            } else {
                bindWidgetToPage(appWidgetId, info, pendingSpanX, pendingSpanY, pendingTarget);
            }
        } else {
            Intent bindIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider);
            startActivityForResult(bindIntent, REQUEST_BIND_WIDGET);
        }
    }

    /**
     * Creates the host view and places the widget. Each span falls back in turn to the argument,
     * then pendingSpanX or pendingSpanY, then the provider's minimum size divided by the cell
     * size: a minimum width of 180 dp with no resize width gives ceil(180 / 74) = 3. The finally
     * block clears the pending span and target on every path, including the early return when no
     * cell is found.
     */
    private void bindWidgetToPage(int appWidgetId, AppWidgetProviderInfo providerInfo, int spanXOverride,
                                  int spanYOverride, @Nullable CellPosition forcedPosition) {
        CellPosition position = forcedPosition;
        try {
            AppWidgetHostView hostView = widgetHost.createView(requireContext(), appWidgetId, providerInfo);
            hostView.setId(View.generateViewId());
            if (spanXOverride <= 0) {
                spanXOverride = pendingSpanX;
                if (spanXOverride <= 0) {
                    spanXOverride = spanForSize(minWidthFor(providerInfo), CELL_WIDTH_DP);
                }
            }
            if (spanYOverride <= 0) {
                spanYOverride = pendingSpanY;
                if (spanYOverride <= 0) {
                    spanYOverride = spanForSize(minHeightFor(providerInfo), CELL_HEIGHT_DP);
                }
            }
            if (spanXOverride <= 0) {
                spanXOverride = 2;
            }
            if (spanYOverride <= 0) {
                spanYOverride = 2;
            }
            // The forced page is created before the check, so isCellFree can test it. If that
            // target is taken, the widget goes to the first free cell from row 1 (row 0 for a
            // widget three rows tall) on any page, or onto a new page.
            if (forcedPosition != null) {
                ensurePageCount(forcedPosition.screenId + 1);
                if (!isCellFree(forcedPosition.screenId, forcedPosition.cellX, forcedPosition.cellY,
                        spanXOverride, spanYOverride, null)) {
                    position = null;
                }
            }
            if (position == null) {
                // Searches from row 1 on every page, as placeAppOnHome does, and adds a page when
                // every page is full.
                position = findOrCreateCell(spanXOverride, spanYOverride, 1);
            }
            if (position == null) {
                Toast.makeText(requireContext(), R.string.F0, Toast.LENGTH_SHORT).show();
                widgetHost.deleteAppWidgetId(appWidgetId);
                return;
            }
            Bundle options = new Bundle();
            // Minimum and maximum are set to the same size, so the provider is given one fixed
            // size. At density 2 a 2-column widget is 148 * 2 = 296 px wide.
            int widthPx = dpToPx(CELL_WIDTH_DP) * spanXOverride;
            int heightPx = dpToPx(CELL_HEIGHT_DP) * spanYOverride;
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthPx);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthPx);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightPx);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightPx);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);
            if (pendingSpan != null) {
                // The chosen span and size label also go to the provider under these custom keys.
                options.putInt("nowawa_span_x", pendingSpan.spanX);
                options.putInt("nowawa_span_y", pendingSpan.spanY);
                options.putInt("nowawa_size_label", pendingSpan.labelRes);
            }
            widgetManager.updateAppWidgetOptions(appWidgetId, options);
            View wrapped = wrapWidgetHostView(hostView);
            if (wrapped != null) {
                addItemToPage(wrapped, new WorkspaceItem()
                        .setId(nextItemId())
                        .setType(WorkspaceItem.ItemType.WIDGET)
                        .setScreenId(position.screenId)
                        .setCellX(position.cellX)
                        .setCellY(position.cellY)
                        .setSpanX(spanXOverride)
                        .setSpanY(spanYOverride)
                        .setAppWidgetId(appWidgetId)
                        .setProviderPackage(providerInfo.provider.getPackageName())
                        .setProviderClass(providerInfo.provider.getClassName()));
                // Tracked so it can be found for removal; the toast confirms the widget was added.
                widgetViews.add(wrapped);
                Toast.makeText(requireContext(), R.string.s0, Toast.LENGTH_SHORT).show();
                pendingTarget = null;
                return;
            }
            // No wrapper was made, so the id is released rather than left bound with no view.
            widgetHost.deleteAppWidgetId(appWidgetId);
        } catch (Exception e) {
            if (widgetHost != null) {
                widgetHost.deleteAppWidgetId(appWidgetId);
            }
            Toast.makeText(requireContext(), R.string.v0, Toast.LENGTH_SHORT).show();
            pendingTarget = null;
        } finally {
            clearPendingWidget();
        }
    }

    /**
     * Rounds up to whole cells and returns at least 1, with 1 for non-positive sizes. 150 dp on 74
     * dp cells is 2.03, which becomes 3.
     */
    private int spanForSize(int sizeDp, int cellSizeDp) {
        if (cellSizeDp <= 0) {
            return 1;
        }
        if (sizeDp <= 0) {
            return 1;
        }
        return Math.max(1, (int) Math.ceil((float) sizeDp / cellSizeDp));
    }

    /**
     * Finishes the three flows that leave the app. A bind started from a long press in the picker
     * goes to onWidgetBindResult. Any other successful bind continues to the configure activity,
     * or to placement when there is none. A configure result places the widget or releases its id.
     * An uninstall result checks the package after a short delay.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BIND_WIDGET) {
            if (awaitingBindResult) {
                onWidgetBindResult(resultCode);
                return;
            }
            // A failure or a missing id or provider releases the id, so a rejected bind leaves no
            // widget allocated.
            if (resultCode == Activity.RESULT_OK && pendingWidgetId != -1 && pendingProviderInfo != null) {
                if (pendingProviderInfo.configure != null) {
                    try {
                        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                        intent.setComponent(pendingProviderInfo.configure);
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidgetId);
                        startActivityForResult(intent, REQUEST_CONFIGURE_WIDGET);
                        return;
                    } catch (Exception e) {
                        bindWidgetToPage(pendingWidgetId, pendingProviderInfo, pendingSpanX, pendingSpanY, pendingTarget);
                    }
                } else {
                    bindWidgetToPage(pendingWidgetId, pendingProviderInfo, pendingSpanX, pendingSpanY, pendingTarget);
                }
            } else {
                if (pendingWidgetId != -1) {
                    widgetHost.deleteAppWidgetId(pendingWidgetId);
                }
                Toast.makeText(requireContext(), R.string.v0, Toast.LENGTH_SHORT).show();
            }
            // Cleared on every bind path except the one that hands over to the configure activity,
            // which still needs these fields.
            pendingWidgetId = -1;
            pendingProviderInfo = null;
            pendingTarget = null;
        } else if (requestCode == REQUEST_CONFIGURE_WIDGET) {
            if (resultCode == Activity.RESULT_OK && pendingWidgetId != -1) {
                // The provider comes from the pending field, or from the widget manager when the
                // field was lost.
                AppWidgetProviderInfo info = pendingProviderInfo != null
                        ? pendingProviderInfo
                        : widgetManager.getAppWidgetInfo(pendingWidgetId);
                if (info != null) {
                    bindWidgetToPage(pendingWidgetId, info, pendingSpanX, pendingSpanY, pendingTarget);
                } else {
                    widgetHost.deleteAppWidgetId(pendingWidgetId);
                    Toast.makeText(requireContext(), R.string.v0, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (pendingWidgetId != -1) {
                    widgetHost.deleteAppWidgetId(pendingWidgetId);
                }
                Toast.makeText(requireContext(), R.string.v0, Toast.LENGTH_SHORT).show();
            }
            pendingWidgetId = -1;
            pendingProviderInfo = null;
            pendingTarget = null;
            // Cleared after every configure result, whatever its outcome.
            clearPendingWidget();
        } else if (requestCode == REQUEST_UNINSTALL_APP) {
            if (pendingUninstallPackage != null) {
                String packageName = pendingUninstallPackage;
                pendingUninstallPackage = null;
                pendingUninstallView = null;
                // The result code is not used. After 500 ms onPackageRemoved asks PackageManager
                // whether the package is really gone.
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> onPackageRemoved(packageName), 500);
            }
        }
    }

    /**
     * Releases the pending id on either result, then shows a toast that differs for OK and
     * failure. The widget is not placed on this path.
     */
    private void onWidgetBindResult(int resultCode) {
        if (pendingWidgetId != -1 && widgetHost != null) {
            widgetHost.deleteAppWidgetId(pendingWidgetId);
        }
        if (resultCode == Activity.RESULT_OK) {
            Toast.makeText(requireContext(), R.string.w0, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(requireContext(), R.string.v0, Toast.LENGTH_SHORT).show();
        }
        awaitingBindResult = false;
        pendingWidgetId = -1;
        pendingProviderInfo = null;
        clearPendingWidget();
    }

    /**
     * Called at view creation and after an uninstall; each call queues a full rebuild on the
     * executor.
     */
    public void loadAppListAsync() {
        backgroundExecutor.execute(this::loadAppsInBackground);
    }

    /**
     * Collects launchable apps in two passes: launcher activities, then installed packages with a
     * launch intent. The set of package/class keys keeps an activity found by both passes from
     * appearing twice, and this app's own package is excluded. The result is sorted by label
     * before it is published.
     */
    private void loadAppsInBackground() {
        if (!isAdded()) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        List<AppInfo> results = new ArrayList<>();
        Set<String> added = new HashSet<>();
        String ownPackage = context.getPackageName();

        addLauncherApps(context, pm, ownPackage, results, added);

        addInstalledApps(context, pm, ownPackage, results, added);

        Collections.sort(results, (a, b) -> compareAppNames(a, b));

        publishAppList(results);
    }

    /**
     * Assumes every label is non-null, or compareToIgnoreCase fails.
     */
    private static int compareAppNames(@NonNull AppInfo a, @NonNull AppInfo b) {
        return a.getLabel().compareToIgnoreCase(b.getLabel());
    }

    /**
     * Resolves the dock defaults and home picks while still on the worker thread, then hands
     * everything to onAppsLoaded on the UI thread. It stops if the fragment is detached at either
     * step.
     */
    private void publishAppList(@NonNull List<AppInfo> results) {
        if (!isAdded()) {
            return;
        }
        AppInfo[] dockApps = new AppInfo[4];
        fillDockDefaults(dockApps);
        List<AppInfo> mainApps = new ArrayList<>();
        addDefaultApps(mainApps, results);

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> onAppsLoaded(results, dockApps, mainApps));
    }

    private void addLauncherApps(@NonNull Context context,
                                 @NonNull PackageManager pm,
                                 @NonNull String ownPackage,
                                 @NonNull List<AppInfo> results,
                                 @NonNull Set<String> added) {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Queries with a fixed flag value; disabled activities are skipped below.
        List<ResolveInfo> launchers = pm.queryIntentActivities(launcherIntent, 827904);

        for (ResolveInfo ri : launchers) {
            if (ri.activityInfo == null) {
                continue;
            }
            String packageName = ri.activityInfo.packageName;
            String className = ri.activityInfo.name;
            String key = packageName + "/" + className;
            if (packageName.equals(ownPackage) || added.contains(key)) {
                continue;
            }
            if (!ri.activityInfo.enabled) {
                continue;
            }
            results.add(buildAppInfoFromResolve(context, pm, ri));
            added.add(key);
        }
    }

    /**
     * Catches apps whose launch activity the first pass missed. Packages without a launch intent
     * are skipped, as are apps whose AppInfo cannot be built.
     */
    private void addInstalledApps(@NonNull Context context,
                                  @NonNull PackageManager pm,
                                  @NonNull String ownPackage,
                                  @NonNull List<AppInfo> results,
                                  @NonNull Set<String> added) {
        List<ApplicationInfo> apps = pm.getInstalledApplications(41600);
        for (ApplicationInfo ai : apps) {
            Intent launchIntent = pm.getLaunchIntentForPackage(ai.packageName);
            if (launchIntent == null || launchIntent.getComponent() == null) {
                continue;
            }

            String packageName = ai.packageName;
            String className = launchIntent.getComponent().getClassName();
            String key = packageName + "/" + className;

            if (packageName.equals(ownPackage) || added.contains(key)) {
                continue;
            }

            AppInfo item = buildAppInfo(context, pm, ai, className);
            if (item != null) {
                results.add(item);
                added.add(key);
            }
        }
    }

    @Nullable
    private AppInfo buildAppInfo(@NonNull Context context,
                                 @NonNull PackageManager pm,
                                 @NonNull ApplicationInfo ai,
                                 @NonNull String className) {
        try {
            String packageName = ai.packageName;
            String label = labelProvider.getAppLabel(context, ai);
            Drawable icon = loadApplicationIcon(pm, packageName, ai);

            AppInfo item = new AppInfo();
            item.setLabel(label);
            item.setPackageName(packageName);
            item.setClassName(className);
            item.setIcon(icon);
            loadInstallTime(pm, packageName, item);
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A package-info failure stores an install time of 0, which puts the app last in
     * compareAppsByTime.
     */
    private AppInfo buildAppInfoFromResolve(Context context, PackageManager pm, ResolveInfo ri) {
        String packageName = ri.activityInfo.packageName;
        String className = ri.activityInfo.name;

        String label = labelProvider.getActivityLabel(context, ri);
        Drawable icon = loadAppIconForDrawer(pm, packageName, ri.activityInfo);
        AppInfo item = new AppInfo();
        item.setLabel(label);
        item.setPackageName(packageName);
        item.setClassName(className);
        item.setIcon(icon);
        try {
            item.setInstallTime(pm.getPackageInfo(packageName, 0).firstInstallTime);
        } catch (Exception e) {
            item.setInstallTime(0L);
        }
        return item;
    }

    private void loadInstallTime(@NonNull PackageManager pm, @NonNull String packageName, @NonNull AppInfo item) {
        try {
            item.setInstallTime(pm.getPackageInfo(packageName, 0).firstInstallTime);
        } catch (Exception e) {
            item.setInstallTime(0L);
        }
    }

    /**
     * loadAppIcon passes no label provider, while the drawer and application variants pass
     * labelProvider to IconLoader.
     */
    private Drawable loadAppIcon(PackageManager pm, String packageName, ActivityInfo info) {
        return IconLoader.instance.loadActivityIcon(getContext(), pm, null, packageName, info);
    }

    private Drawable loadAppIconForDrawer(PackageManager pm, String packageName, ActivityInfo info) {
        return IconLoader.instance.loadActivityIcon(getContext(), pm, labelProvider, packageName, info);
    }

    private Drawable loadApplicationIcon(PackageManager pm, String packageName, ApplicationInfo info) {
        return IconLoader.instance.loadAppIcon(getContext(), pm, labelProvider, packageName, info);
    }

    private void addDefaultApps(List<AppInfo> mainApps, List<AppInfo> allAppsList) {
        mainApps.addAll(pickDefaultApps(allAppsList));
    }

    /**
     * Each slot is filled by the first activity that resolves the intent and may stay null;
     * bindDockRow then fills null slots from allApps.
     */
    private void fillDockDefaults(AppInfo[] dockApps) {
        // Phone
        dockApps[0] = findAppByAction(Intent.ACTION_DIAL, "Phone");

        // Messages
        dockApps[1] = findAppByIntent(Intent.ACTION_SENDTO, "SMS", "smsto:");

        // Browser
        dockApps[2] = findAppByIntent(Intent.ACTION_VIEW, "Browser", "http://");

        // Camera
        dockApps[3] = findAppByAction(MediaStore.ACTION_IMAGE_CAPTURE, "Camera");
    }

    private void onAppsLoaded(List<AppInfo> allAppsList, AppInfo[] dockApps, List<AppInfo> mainApps) {
        if (!isAdded()) {
            return;
        }

        // The app list load reads allApps on its worker thread, under the same lock.
        synchronized (allApps) {
            allApps.clear();
            allApps.addAll(allAppsList);
        }

        // The saved layout is restored on the first list, because it needs allApps to match saved
        // apps; bindMainApps then only adds default apps that are not already placed.
        if (!workspaceRestored) {
            workspaceRestored = true;
            reloadWorkspace();
        } else if (needsDefaultLayout) {
            loadDefaultWorkspace();
        }

        // The dock and home picks are bound on every load, including the reload after an
        // uninstall.
        bindDockRow(dockApps);
        bindMainApps(mainApps);
    }

    /**
     * Binds the apps found for each slot, then fills the rest. For example, with phone and camera
     * found in slots 0 and 3, fillDockGaps puts allApps[0] in slot 1 and allApps[1] in slot 2.
     */
    private void bindDockRow(AppInfo[] dockApps) {
        hideDockViews();
        int found = 0;

        for (int i = 0; i < 4; i++) {
            if (dockApps[i] != null) {
                bindDockApp(i, dockApps[i]);
                found++;
            }
        }

        if (found < 4) {
            fillDockGaps(found);
        }
    }

    private void hideMainViews() {
        for (int i = 0; i < 4; i++) {
            if (dockSlots[i] != null) {
                dockSlots[i].setVisibility(View.GONE);
            }
            if (dockIcons[i] != null) {
                dockIcons[i].setVisibility(View.GONE);
            }
            if (dockLabels[i] != null) {
                dockLabels[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * At most four picks; entries missing a package or class name are skipped.
     */
    private void bindMainApps(List<AppInfo> mainApps) {
        hideMainViews();
        for (int i = 0; i < Math.min(mainApps.size(), 4); i++) {
            AppInfo item = mainApps.get(i);
            if (item == null || item.getPackageName() == null || item.getClassName() == null) {
                continue;
            }
            placeAppOnHome(item);
        }
    }

    /**
     * Walks the slots in order and gives each hidden one the next app from allApps, which is
     * sorted by label. The index moves on only when a slot is filled.
     */
    private void fillDockGaps(int alreadyFound) {
        if (allApps.isEmpty()) return;

        int appIndex = 0;
        for (int i = 0; i < 4 && appIndex < allApps.size(); i++) {
            if (dockItemIcons[i].getVisibility() != View.VISIBLE) {
                if (appIndex < allApps.size()) {
                    AppInfo item = allApps.get(appIndex);
                    appIndex++;

                    bindDockApp(i, item);
                }
            }
        }
    }

    /**
     * Each slot launches its app on tap and can be dragged by long press. Dock containers carry no
     * Z2 tag, so finishWorkspaceDrop cannot find an item for them and puts the view back.
     */
    private void bindDockApp(int dockIndex, AppInfo item) {
        dockItemIcons[dockIndex].setImageDrawable(item.getIcon());
        dockItemIcons[dockIndex].setVisibility(View.VISIBLE);
        dockItemContainers[dockIndex].setVisibility(View.VISIBLE);

        dockItemContainers[dockIndex].setOnClickListener(v ->
                onDockAppClick(item, v)
        );
        attachLongPressDrag(dockItemContainers[dockIndex], item);
    }

    private void onDockAppClick(@NonNull AppInfo item, @NonNull View anchor) {
        launchApp(item);
    }

    /**
     * Resolves the system settings action first, then tries a fixed list of package names in order
     * against allApps.
     */
    @Nullable
    private AppInfo findSettingsApp() {
        AppInfo item = findAppByAction("android.settings.SETTINGS", "Settings");
        if (item != null) {
            return item;
        }
        List<String> candidates = new ArrayList<>();
        candidates.add("com.android.settings");
        candidates.add("com.google.android.settings");
        candidates.add("com.miui.securitycenter");
        candidates.add("com.coloros.settings");
        candidates.add("com.huawei.systemmanager");
        for (String pkg : candidates) {
            AppInfo installed = findInstalledApp(pkg);
            if (installed != null) {
                return installed;
            }
        }
        return null;
    }

    /**
     * Tries a fixed list of store package names against allApps, then falls back to whatever
     * resolves a market details link.
     */
    @Nullable
    private AppInfo findAppStoreApp() {
        List<String> candidates = new ArrayList<>();
        candidates.add("com.android.vending");
        candidates.add("com.huawei.appmarket");
        candidates.add("com.xiaomi.market");
        candidates.add("com.bbk.appstore");
        candidates.add("com.oppo.market");
        candidates.add("com.sec.android.app.samsungapps");
        for (String pkg : candidates) {
            AppInfo installed = findInstalledApp(pkg);
            if (installed != null) {
                return installed;
            }
        }
        return findAppByIntent(Intent.ACTION_VIEW, "AppStore", "market://details?id=");
    }

    private AppInfo findAppByAction(String action, String name) {
        return findAppByIntent(action, name, null);
    }

    /**
     * Takes the first activity that resolves the intent. If its package is in allApps, that shared
     * AppInfo is returned with its icon replaced; otherwise a new AppInfo is built from the
     * activity. Any exception gives null, as does an empty result.
     */
    private AppInfo findAppByIntent(String action, String name, String dataUri) {
        try {
            PackageManager pm = requireContext().getPackageManager();
            Intent defaultIntent = new Intent(action);
            // A value with a scheme, such as "mailto:", is a data URI; "image/*" is a MIME type.
            if (dataUri != null && dataUri.contains(":")) {
                defaultIntent.setData(Uri.parse(dataUri));
            } else if (dataUri != null) {
                defaultIntent.setType(dataUri);
            }

            List<ResolveInfo> list = pm.queryIntentActivities(defaultIntent, 0);

            if (!list.isEmpty()) {
                ActivityInfo info = list.get(0).activityInfo;

                AppInfo installed = findInstalledApp(info.packageName);
                if (installed != null) {
                    installed.setIcon(loadAppIcon(pm, info.packageName, info));
                    return installed;
                }

                String title = info.loadLabel(pm).toString();
                Drawable icon = loadAppIcon(pm, info.packageName, info);
                AppInfo built = new AppInfo(title, info.packageName, info.name, icon);
                try {
                    built.setInstallTime(pm.getPackageInfo(info.packageName, 0).firstInstallTime);
                } catch (Exception e) {
                    built.setInstallTime(0L);
                }
                return built;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same lookup as findAppByIntent, but matches an action with a category instead of data.
     */
    private AppInfo findAppByCategory(String action, String category, String name) {
        try {
            PackageManager pm = requireContext().getPackageManager();
            Intent defaultIntent = new Intent(action);
            if (category != null) {
                defaultIntent.addCategory(category);
            }

            List<ResolveInfo> list = pm.queryIntentActivities(defaultIntent, 0);

            if (!list.isEmpty()) {
                ActivityInfo info = list.get(0).activityInfo;

                AppInfo installed = findInstalledApp(info.packageName);
                if (installed != null) {
                    installed.setIcon(loadAppIcon(pm, info.packageName, info));
                    return installed;
                }

                String title = info.loadLabel(pm).toString();
                Drawable icon = loadAppIcon(pm, info.packageName, info);
                AppInfo built = new AppInfo(title, info.packageName, info.name, icon);
                try {
                    built.setInstallTime(pm.getPackageInfo(info.packageName, 0).firstInstallTime);
                } catch (Exception e) {
                    built.setInstallTime(0L);
                }
                return built;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the first entry with this package. It holds the allApps lock because the worker
     * thread calls it through the lookups above.
     */
    private AppInfo findInstalledApp(String packageName) {
        synchronized (allApps) {
            for (AppInfo info : allApps) {
                if (info.getPackageName().equals(packageName)) {
                    return info;
                }
            }
        }
        return null;
    }

    private void onDrawerCloseClick(View view) {
        closeDrawer();
    }

    private void onDrawerHeaderClick(View view) {
        closeDrawer();
    }

    private void onDrawerOverlayTap(View v) {
        closeDrawer();
    }

    private boolean onWorkspaceTouch(View view, MotionEvent event) {
        return onDragPreviewTouch(view, event);
    }

    /**
     * Fires once: the first touch-down on the preview starts the drag and removes this listener.
     */
    private boolean onPendingDragTouch(@NonNull View view, @NonNull MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dismissDragPreview();
            view.setOnTouchListener(null);
            return true;
        }
        return false;
    }

    /**
     * Consumes only ACTION_DOWN, which starts dragging the waiting preview.
     */
    private boolean onDragPreviewTouch(@NonNull View source, @NonNull MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dismissDragPreview();
            return true;
        }
        return false;
    }

    private void removeDragPreview() {
        if (dragOverlay != null) {
            dragOverlay.setOnTouchListener(null);
        }
        if (dragPreview != null) {
            ViewGroup parent = (ViewGroup) dragPreview.getParent();
            if (parent != null) {
                parent.removeView(dragPreview);
            }
            dragPreview.setOnTouchListener(null);
            dragPreview = null;
        }
    }

    /**
     * Shows the widget's preview bitmap where the touch was. A NaN drop point means no position
     * was recorded, and nothing is shown. The bitmap is placed at the raw point minus the host's
     * screen position: a touch at (500, 1200) on a host at (0, 80) gives margins 500 and 1120.
     * Without the drag layer it then slides to the center of the host at 0.85 scale: on a 1080 x
     * 1920 host a 200 px preview moves by (440 - 500, 860 - 1120) = (-60, -260).
     */
    private void startWidgetDragPreview(@Nullable PendingWidget info, boolean attachToDragLayer) {
        if (info == null || info.preview == null || Float.isNaN(info.dropX) || Float.isNaN(info.dropY)) {
            return;
        }
        ViewGroup host = attachToDragLayer && dragLayer != null
                ? dragLayer
                : (dragOverlay instanceof ViewGroup ? (ViewGroup) dragOverlay : dragLayer);
        if (host == null) {
            return;
        }
        setDropZoneVisible(false);
        removeDragPreview();
        int[] hostLocation = new int[2];
        host.getLocationOnScreen(hostLocation);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                info.preview.getWidth(), info.preview.getHeight());
        float targetX = info.dropX - hostLocation[0];
        float targetY = info.dropY - hostLocation[1];
        params.leftMargin = Math.round(targetX);
        params.topMargin = Math.round(targetY);
        ImageView preview = new ImageView(requireContext());
        preview.setImageBitmap(info.preview);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        host.addView(preview, params);
        dragPreview = preview;
        if (!attachToDragLayer) {
            preview.setOnTouchListener(this::onPendingDragTouch);
        }
        float hostWidth = host.getWidth();
        float hostHeight = host.getHeight();
        // An overlay that has not been laid out reports zero size, so the drag layer's size is
        // used for centering.
        if (hostWidth <= 0 && host == dragOverlay) {
            hostWidth = dragLayer != null ? dragLayer.getWidth() : 0f;
        }
        if (hostHeight <= 0 && host == dragOverlay) {
            hostHeight = dragLayer != null ? dragLayer.getHeight() : 0f;
        }
        if (!attachToDragLayer) {
            float centeredX = (hostWidth - info.preview.getWidth()) / 2f;
            float centeredY = (hostHeight - info.preview.getHeight()) / 2f;
            preview.setTranslationX(0f);
            preview.setTranslationY(0f);
            preview.animate()
                    .translationX(centeredX - params.leftMargin)
                    .translationY(centeredY - params.topMargin)
                    .scaleX(0.85f)
                    .scaleY(0.85f)
                    .setDuration(220)
                    .start();
        } else {
            preview.setTranslationX(0f);
            preview.setTranslationY(0f);
        }
    }

    // Starts dragging the pending widget from its preview and removes the preview once the drag is running.
    private void dismissDragPreview() {
        if (dragPreview != null && pendingWidget != null && startWidgetDrag(dragPreview, pendingWidget)) {
            removeDragPreview();
        }
    }

    /**
     * Prefers the widget this fragment is placing over the one passed in. Negative cell values
     * mean no cell was highlighted, and nothing is placed.
     */
    private void placePendingWidgetAtDrop(@NonNull PendingWidget info, @NonNull DragObject helixBaseDragObject, int cellX, int cellY, int screenId) {
        PendingWidget target = pendingWidget != null ? pendingWidget : info;
        if (cellX < 0 || cellY < 0 || screenId < 0) {
            return;
        }
        placeWidget(target, new CellPosition(screenId, cellX, cellY));
    }

    /**
     * Looks only at widget views whose plain tag is an Integer id. A view is removed, and its id
     * released, when the id has no provider or isSupportedWidget rejects it. Every exception is
     * swallowed so resume continues.
     */
    private void removeIncompatibleWidgets() {
        try {
            if (widgetContainer == null || widgetViews == null || widgetViews.isEmpty()) {
                return;
            }
            for (View view : new ArrayList<>(widgetViews)) {
                try {
                    Object tag = view.getTag();
                    if (!(tag instanceof Integer)) {
                        continue;
                    }
                    int appWidgetId = (Integer) tag;
                    AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(appWidgetId);
                    if (info != null) {
                        if (isSupportedWidget(info)) {
                            continue;
                        }
                    }
                    widgetHost.deleteAppWidgetId(appWidgetId);
                    widgetContainer.removeView(view);
                    widgetViews.remove(view);
                    Toast.makeText(requireContext(), "Removed incompatible widget", Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rejects widgets from one hard-coded provider package. A provider that throws during the
     * check counts as supported.
     */
    private boolean isSupportedWidget(AppWidgetProviderInfo providerInfo) {
        boolean supported = true;
        try {
            if (providerInfo.provider.getPackageName().equals("com.google.android.deskclock")) {
                supported = false;
            }
        } catch (Exception ignored) {
        }
        return supported;
    }

    /**
     * Resolves the page-level view and its item from the tags. For a wrapper from
     * wrapWidgetHostView, the X2 and Y2 tags are absent and the W2 tag makes host the wrapper
     * itself. The wrapper carries the Z2 item, so it is removed from its page and from widgetViews
     * and its widget id is released. The branches without an item handle views that carry only the
     * other tags or a plain id.
     */
    private void removeWidgetView(@Nullable View widgetView) {
        if (widgetView == null) {
            return;
        }
        View host;
        View wrapper;
        Object candidateHost = widgetView.getTag(R.id.X2);
        if (candidateHost instanceof View) {
            host = (View) candidateHost;
            wrapper = widgetView;
        } else {
            Object candidateWrapper = widgetView.getTag(R.id.Y2);
            if (candidateWrapper instanceof View) {
                wrapper = (View) candidateWrapper;
                host = widgetView;
            } else {
                host = widgetView;
                wrapper = null;
            }
        }

        Object hostTag = widgetView.getTag(R.id.W2);
        if (hostTag instanceof AppWidgetHostView) {
            host = widgetView;
        } else {
            Object hostRef = widgetView.getTag(R.id.V2);
            if (hostRef instanceof View) {
                host = (View) hostRef;
            }
        }
        Object tag = host.getTag(R.id.Z2);
        WorkspaceItem item = tag instanceof WorkspaceItem ? (WorkspaceItem) tag : null;
        if (item != null) {
            removeViewFromPage(host);
            if (wrapper != null) {
                widgetViews.remove(wrapper);
            } else {
                widgetViews.remove(host);
            }
            if (item.getType() == WorkspaceItem.ItemType.WIDGET && item.getAppWidgetId() > 0 && widgetHost != null) {
                widgetHost.deleteAppWidgetId(item.getAppWidgetId());
            }
        } else if (wrapper != null) {
            removeViewFromPage(host);
            widgetViews.remove(wrapper);
        } else if (widgetViews.contains(widgetView)) {
            Object widgetTag = widgetView.getTag();
            if (widgetTag instanceof Integer) {
                int widgetId = (Integer) widgetTag;
                if (widgetId > 0 && widgetHost != null) {
                    widgetHost.deleteAppWidgetId(widgetId);
                }
            } else if (widgetView instanceof AppWidgetHostView) {
                int widgetId = ((AppWidgetHostView) widgetView).getAppWidgetId();
                if (widgetId > 0 && widgetHost != null) {
                    widgetHost.deleteAppWidgetId(widgetId);
                }
            }
            ViewParent parent = widgetView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(widgetView);
            }
            widgetViews.remove(widgetView);
        } else {
            return;
        }
        Toast.makeText(requireContext(), R.string.J0, Toast.LENGTH_SHORT).show();
        if (dragController != null) {
            dragController.resetDrag();
        }
    }

    /**
     * Copies the widget into the pending fields so onActivityResult can finish it after a
     * configure activity. A configurable widget first leaves drag mode without discarding, then
     * opens its configure activity; any other widget is placed right away. AdManager is cleared
     * either way, so onResume does not start the placement again.
     */
    private void placeWidget(@Nullable PendingWidget info, @Nullable CellPosition target) {
        if (info == null || info.providerInfo == null) {
            exitDragMode(true);
            return;
        }
        this.pendingTarget = target;
        pendingSpanX = info.spanX;
        pendingSpanY = info.spanY;
        pendingWidgetId = info.appWidgetId;
        pendingProviderInfo = info.providerInfo;

        if (info.providerInfo.configure != null) {
            exitDragMode(false);
            try {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                intent.setComponent(info.providerInfo.configure);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, info.appWidgetId);
                startActivityForResult(intent, REQUEST_CONFIGURE_WIDGET);
            } catch (Exception e) {
                bindWidgetToPage(info.appWidgetId, info.providerInfo, info.spanX, info.spanY, target);
            }
        } else {
            bindWidgetToPage(info.appWidgetId, info.providerInfo, info.spanX, info.spanY, target);
            exitDragMode(false);
        }
        AdManager.getInstance().clearPendingWidget();
        pendingSpan = null;
    }

    /**
     * Counts only visible children, so a page holding just hidden views is empty.
     */
    private boolean isPageEmpty(HelixWorkspacePage page) {
        if (page == null) {
            return true;
        }
        int childCount = page.getChildCount();
        if (childCount == 0) {
            return true;
        }
        for (int i = 0; i < childCount; i++) {
            View child = page.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes trailing empty pages and always keeps at least one. With pages [full, empty, empty],
     * lastNonEmpty is 0, so one page is kept and two are removed. The pager moves to the last kept
     * page if it was past it.
     */
    private void trimEmptyPages() {
        if (workspace == null || workspace.getPages().isEmpty()) {
            return;
        }
        List<HelixWorkspacePage> pages = workspace.getPages();
        int lastNonEmpty = -1;
        for (int i = pages.size() - 1; i >= 0; i--) {
            HelixWorkspacePage page = pages.get(i);
            if (!isPageEmpty(page)) {
                lastNonEmpty = i;
                break;
            }
        }
        if (lastNonEmpty < 0) {
            lastNonEmpty = 0;
        }
        int keep = lastNonEmpty + 1;
        int toRemove = pages.size() - keep;
        if (toRemove > 0) {
            workspace.trimPages(keep);
            updatePageIndicators();
            if (workspace.getCurrentItem() >= keep) {
                workspace.setCurrentItem(lastNonEmpty);
            }
            notifyPagesChanged();
        }
    }

    /**
     * Trims pages beyond the highest screenId in placedItems. It works from the model, not the
     * views, and never adds pages. With items on screens 0 and 2 it keeps 3 pages, including the
     * empty page 1 between them.
     */
    private void reconcilePageCount() {
        if (workspace == null) {
            return;
        }
        int maxScreen = -1;
        for (WorkspaceItem item : placedItems) {
            if (item == null) {
                continue;
            }
            maxScreen = Math.max(maxScreen, item.getScreenId());
        }
        int desired = Math.max(1, maxScreen + 1);
        if (workspace.getPages().size() > desired) {
            workspace.trimPages(desired);
            if (workspace.getCurrentItem() >= desired) {
                workspace.setCurrentItem(desired - 1, false);
            }
            refreshWorkspaceListeners();
            updatePageIndicators();
        }
    }

    private void clearPageHighlights() {
        if (workspace == null) {
            return;
        }
        List<HelixWorkspacePage> pages = workspace.getPages();
        if (pages == null) {
            return;
        }
        for (HelixWorkspacePage page : pages) {
            if (page != null) {
                page.clearHighlight();
            }
        }
    }

    /**
     * Clears the highlight and the recorded drop target and cancels any queued edge switch.
     */
    private void resetDragState() {
        if (dropPage != null) {
            dropPage.clearHighlight();
            dropPage = null;
        }
        dropCellX = -1;
        dropCellY = -1;
        dropScreen = -1;
        cancelPageSwitch();
    }

    /**
     * A new widget drag hides the drop overlay so it does not cover the workspace. Any other drag
     * hides the source view, except one from the drawer, whose source stays in the drawer list.
     */
    private void handleDragStart(@Nullable DragObject helixBaseDragObject) {
        if (helixBaseDragObject != null && isWidgetDrag(helixBaseDragObject.dragInfo)) {
            setDropZoneVisible(false);
            enterActiveDragMode();
            return;
        }
        DragState state = extractDragState(helixBaseDragObject);
        if (state != null && state.view != null && !state.isFromDrawer()) {
            state.view.setVisibility(View.INVISIBLE);
        }
        enterActiveDragMode();
    }

    /**
     * A cancelled new-widget drag discards the widget and its id. A cancelled placed-item drag
     * shows the hidden source view again. Successful drops are finished by the drop handlers, not
     * here.
     */
    private void finishDrag(@Nullable DragObject helixBaseDragObject) {
        if (helixBaseDragObject != null && isWidgetDrag(helixBaseDragObject.dragInfo)) {
            if (helixBaseDragObject.cancelled) {
                exitDragMode(true);
            }
            exitActiveDragMode();
            return;
        }
        if (helixBaseDragObject != null && helixBaseDragObject.cancelled) {
            restoreDragView(helixBaseDragObject);
        }
        exitActiveDragMode();
    }

    /**
     * Reads the drop cell before resetDragState clears it. A new widget goes to
     * placePendingWidgetAtDrop. A drawer app gets a new icon view and the item built in
     * startDrawerAppDrag. A placed item is moved by placeItemOnScreen and then made visible again.
     * Any missing piece puts the source view back and changes nothing.
     */
    private void finishWorkspaceDrop(@NonNull DragObject helixBaseDragObject) {
        int cellX = dropCellX;
        int cellY = dropCellY;
        int screenId = dropScreen;
        resetDragState();

        if (isWidgetDrag(helixBaseDragObject.dragInfo)) {
            PendingWidget widget = pendingWidget != null
                    ? pendingWidget
                    : AdManager.getInstance().getPendingWidget();
            if (widget != null) {
                placePendingWidgetAtDrop(widget, helixBaseDragObject, cellX, cellY, screenId);
            }
            return;
        }

        DragState state = extractDragState(helixBaseDragObject);
        if (state == null) {
            restoreDragView(helixBaseDragObject);
            return;
        }
        View dragged = state.view;
        WorkspaceItem info = state.item != null ? state.item : getWidgetItem(dragged);
        boolean fromDrawer = state.isFromDrawer();
        if (workspace == null || info == null) {
            restoreDragView(helixBaseDragObject);
            return;
        }
        if (cellX < 0 || cellY < 0 || screenId < 0) {
            restoreDragView(helixBaseDragObject);
            return;
        }
        if (fromDrawer && state.appInfo == null) {
            restoreDragView(helixBaseDragObject);
            return;
        }
        if (fromDrawer) {
            dragged = createAppIconView(state.appInfo);
        }
        if (dragged == null) {
            restoreDragView(helixBaseDragObject);
            return;
        }
        if (fromDrawer) {
            info.setScreenId(screenId).setCellX(cellX).setCellY(cellY);
            addItemToPage(dragged, info);
        } else {
            // The item is already in placedItems, so only its cell and page change here and
            // nothing is added to the list.
            placeItemOnScreen(dragged, info, screenId, cellX, cellY);
            restoreDragView(helixBaseDragObject);
        }
    }

    /**
     * Shrinks and fades pages away from the center. Position 0 gives scale 1 and alpha 1; ±0.5
     * gives 0.95 and 0.75; ±1 or beyond gives 0.9 and 0.5.
     */
    private static void applyPageTransform(@NonNull View page, float position) {
        float offset = Math.abs(position);
        float scale = (1f - Math.min(1f, offset)) * 0.1f + 0.9f;
        float alpha = (1f - Math.min(1f, offset)) * 0.5f + 0.5f;

        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(alpha);
    }

    /**
     * A new widget dropped here is discarded with its id. A placed item is removed through
     * handleDroppedState, which also releases a widget's id.
     */
    private void onDropOnRemoveZone(@Nullable DragObject helixBaseDragObject) {
        resetDragState();
        if (helixBaseDragObject != null && isWidgetDrag(helixBaseDragObject.dragInfo)) {
            DragState state = extractDragState(helixBaseDragObject);
            if (state != null && state.isWidget()) {
                View view = state.view;
                if (view != null) {
                    removeWidgetView(view);
                    Toast.makeText(requireContext(), R.string.J0, Toast.LENGTH_SHORT).show();
                }
            }
            exitDragMode(true);
            return;
        }

        DragState state = extractDragState(helixBaseDragObject);
        if (state != null) {
            handleDroppedState(state);
        }
    }

    /**
     * A new widget is discarded with its id; a placed item just becomes visible again where it
     * was.
     */
    private void onDropOnCancelZone(@Nullable DragObject helixBaseDragObject) {
        resetDragState();
        if (helixBaseDragObject != null && isWidgetDrag(helixBaseDragObject.dragInfo)) {
            exitDragMode(true);
            return;
        }
        restoreDragView(helixBaseDragObject);
    }

    /**
     * The icon is put back first, and the confirm dialog opens only for drags whose state reports
     * the app as uninstallable.
     */
    private void onDropOnUninstallZone(@Nullable DragObject helixBaseDragObject) {
        resetDragState();
        if (helixBaseDragObject != null && isWidgetDrag(helixBaseDragObject.dragInfo)) {
            exitDragMode(true);
            return;
        }
        DragState state = extractDragState(helixBaseDragObject);
        if (state != null) {
            restoreDragView(helixBaseDragObject);
            if (state.isUninstallable()) {
                showUninstallDialog(state);
            }
        }
    }

    /**
     * Confirm, cancel and dismiss all hide the drop target bar; only confirm starts the uninstall.
     */
    private void showUninstallDialog(@Nullable DragState state) {
        if (state == null || state.appInfo == null || state.appInfo.getPackageName() == null) {
            return;
        }
        final AppInfo info = state.appInfo;
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.B)
                .setMessage(getString(R.string.A, info.getLabel()))
                .setPositiveButton(R.string.I, (d, w) -> onUninstallConfirmed(info, state, d, w))
                .setNegativeButton(R.string.g, (d, w) -> onUninstallCancelled(d, w))
                .setOnCancelListener(d -> onUninstallDismissed(d))
                .show();
    }

    private void onUninstallConfirmed(AppInfo info, DragState state, DialogInterface dialog, int which) {
        if (dropTargetBar != null) {
            dropTargetBar.hide();
        }
        uninstallApp(info, state.view);
    }

    private void onUninstallCancelled(DialogInterface dialog, int which) {
        if (dropTargetBar != null) {
            dropTargetBar.hide();
        }
    }

    private void onUninstallDismissed(DialogInterface dialog) {
        if (dropTargetBar != null) {
            dropTargetBar.hide();
        }
    }

    /**
     * removeWidgetView shows its own toast, so only the app branch shows one here.
     */
    private void handleDroppedState(@Nullable DragState state) {
        if (state == null || state.view == null) {
            return;
        }
        if (state.isWidget()) {
            removeWidgetView(state.view);
        } else {
            removeViewFromPage(state.view);
            Toast.makeText(requireContext(), R.string.J0, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Drawer sources were never hidden in handleDragStart, so they are left as they are.
     */
    private void restoreDragView(@Nullable DragObject helixBaseDragObject) {
        DragState state = extractDragState(helixBaseDragObject);
        if (state != null && state.view != null && !state.isFromDrawer()) {
            state.view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refuses this app's own package. A system app gets a toast and its app-info screen instead.
     * Other apps get the uninstall screen with a result requested, and if that cannot start, the
     * app-details settings screen. A NameNotFoundException skips the system check and still tries
     * to uninstall. The pending fields are cleared on every path that will not come back through
     * onActivityResult.
     */
    private void uninstallApp(AppInfo item, @Nullable View view) {
        if (item == null || item.getPackageName() == null) return;

        String packageName = item.getPackageName();

        if (packageName.equals(requireContext().getPackageName())) {
            return;
        }

        pendingUninstallPackage = packageName;
        pendingUninstallView = view;

        try {
            ApplicationInfo appInfo = requireContext().getPackageManager()
                    .getApplicationInfo(packageName, 0);
            boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

            if (isSystemApp) {
                Toast.makeText(requireContext(), R.string.L,
                        Toast.LENGTH_SHORT).show();
                openAppInfo(item);
                pendingUninstallPackage = null;
                pendingUninstallView = null;
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        uninstallIntent.setData(Uri.parse("package:" + packageName));
        uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

        try {
            startActivityForResult(uninstallIntent, REQUEST_UNINSTALL_APP);
        } catch (Exception e) {
            try {
                Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                settingsIntent.setData(Uri.parse("package:" + packageName));
                startActivity(settingsIntent);

                Toast.makeText(requireContext(), R.string.K,
                        Toast.LENGTH_LONG).show();
            } catch (Exception fallbackError) {
                Toast.makeText(requireContext(), R.string.J,
                        Toast.LENGTH_SHORT).show();
            }

            pendingUninstallPackage = null;
            pendingUninstallView = null;
        }
    }

    /**
     * Confirms the removal by asking PackageManager rather than trusting the result code. Placed
     * icons and list entries of the package are removed, then the app list is rebuilt in the
     * background, which refreshes the dock too.
     */
    private void onPackageRemoved(String packageName) {
        if (!isAdded() || getContext() == null) {
            return;
        }

        boolean removed = !isPackageInstalled(packageName);

        if (removed) {
            removePackageItems(packageName);
            removeAppsOfPackage(packageName);

            Toast.makeText(requireContext(), R.string.j,
                    Toast.LENGTH_SHORT).show();

            loadAppListAsync();
        } else {
            Toast.makeText(requireContext(), R.string.J,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isPackageInstalled(String packageName) {
        try {
            requireContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Collects matching APP items first, then finds their views on each page by the Z2 tag, and
     * only then detaches them, so no page loses children while its children are being walked.
     * Widgets from the package are not touched.
     */
    private void removePackageItems(@Nullable String packageName) {
        if (packageName == null || workspace == null) {
            return;
        }
        List<WorkspaceItem> toRemove = new ArrayList<>();
        List<View> viewsToRemove = new ArrayList<>();

        for (WorkspaceItem info : placedItems) {
            if (info == null || info.getType() != WorkspaceItem.ItemType.APP) {
                continue;
            }
            ComponentName component = info.getComponent();
            if (component != null && packageName.equals(component.getPackageName())) {
                toRemove.add(info);
            }
        }

        for (HelixWorkspacePage page : workspace.getPages()) {
            if (page == null) {
                continue;
            }
            for (int i = 0; i < page.getChildCount(); i++) {
                View child = page.getChildAt(i);
                Object tag = child.getTag(R.id.Z2);
                if (tag instanceof WorkspaceItem && toRemove.contains(tag)) {
                    viewsToRemove.add(child);
                }
            }
        }

        for (View view : viewsToRemove) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }

        // Saves the new model and drops trailing pages left empty by the removal.
        placedItems.removeAll(toRemove);
        if (!loadingWorkspace) {
            notifyPagesChanged();
        }
        reconcilePageCount();
        updatePageIndicators();
    }

    private void removeAppsOfPackage(@Nullable String packageName) {
        if (packageName == null || allApps == null) {
            return;
        }
        // Walks backwards so removing an entry does not skip the one after it.
        synchronized (allApps) {
            for (int i = allApps.size() - 1; i >= 0; i--) {
                AppInfo item = allApps.get(i);
                if (item != null && packageName.equals(item.getPackageName())) {
                    allApps.remove(i);
                }
            }
        }
    }

    private void openAppInfo(AppInfo item) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + item.getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            Log.e("LauncherApps", "Failed to open app info", e);
        }
    }

    /**
     * First-run layout. Page 0 gets up to 8 recommended apps in rows 1 and 2, leaving row 0 free:
     * startRowFirstPage is min(1, 2) = 1 and (3 - 1) * 4 = 8. Page 1 gets up to 12 more apps,
     * filling its 4 x 3 grid. Saving is suppressed while loading and done once at the end.
     */
    private void loadDefaultWorkspace() {
        if (workspace == null || allApps == null || allApps.isEmpty()) {
            return;
        }
        loadingWorkspace = true;
        workspace.clearItems();
        placedItems.clear();
        nextItemIdCounter = 0L;

        ensurePageCount(2);

        // Newest install first and one entry per package, so recommendations and the second page
        // prefer recently installed apps.
        List<AppInfo> uniqueApps = dedupeApps(allApps);

        int startRowFirstPage = Math.min(1, Math.max(0, 2));
        int recommendationsToShow = Math.min(8, Math.max(0, 3 - startRowFirstPage) * 4);

        List<AppInfo> recommendations = collectRecommendedApps(uniqueApps, recommendationsToShow);
        Set<String> usedPackages = new HashSet<>();

        for (AppInfo item : recommendations) {
            // Each recommendation takes the first free cell on page 0 from row 1, scanning left to
            // right and then down.
            CellPosition position = findFreeCell(0, 1, 1,
                    startRowFirstPage, 4, 3);
            if (position == null) {
                break;
            }
            // placeAppAt fails only when no icon view can be made; the app is skipped and does not
            // count as used.
            if (!placeAppAt(item, position)) {
                continue;
            }
            usedPackages.add(item.getPackageName());
        }

        int maxAllAppsPageItems = 12;
        int allAppsCount = 0;

        for (AppInfo item : uniqueApps) {
            if (allAppsCount >= maxAllAppsPageItems) {
                break;
            }
            if (item == null || TextUtils.isEmpty(item.getPackageName())) {
                continue;
            }
            if (usedPackages.contains(item.getPackageName())) {
                continue;
            }

            // The second page is filled from row 0, up to 12 apps, which is its whole 4 x 3 grid.
            CellPosition position = findFreeCell(1, 1, 1, 0, 4, 3);
            if (position == null) {
                break;
            }
            if (placeAppAt(item, position)) {
                allAppsCount++;
            }
        }

        loadingWorkspace = false;
        workspace.setAlpha(1f);
        notifyPagesChanged();
        // Left true when nothing could be placed, so the next onAppsLoaded tries again.
        needsDefaultLayout = placedItems.isEmpty();
    }

    @NonNull
    private List<AppInfo> collectRecommendedApps(@NonNull List<AppInfo> source, int maxCount) {
        List<AppInfo> selected = new ArrayList<>();
        Set<String> usedPackages = new HashSet<>();

        addUniqueApp(selected, usedPackages, findSettingsApp());

        addUniqueApp(selected, usedPackages,
                findAppByIntent(Intent.ACTION_VIEW, "Browser", "http://"));

        addUniqueApp(selected, usedPackages,
                findAppByAction(MediaStore.ACTION_IMAGE_CAPTURE, "Camera"));

        addUniqueApp(selected, usedPackages, findAppStoreApp());

        addUniqueApp(selected, usedPackages,
                findAppByIntent(Intent.ACTION_SENDTO, "Email", "mailto:"));
        addUniqueApp(selected, usedPackages,
                findAppByIntent(Intent.ACTION_PICK, "Gallery", "image/*"));
        addUniqueApp(selected, usedPackages,
                findAppByIntent(Intent.ACTION_VIEW, "Gallery", "image/*"));

        List<String> socialChoices = new ArrayList<>();
        socialChoices.add("com.facebook.katana");   // Facebook
        socialChoices.add("com.twitter.android");   // Twitter
        socialChoices.add("com.zhiliaoapp.musically");
        socialChoices.add("com.instagram.android");
        socialChoices.add("com.snapchat.android");
        socialChoices.add("org.telegram.messenger");

        for (String pkg : socialChoices) {
            if (selected.size() >= maxCount) {
                break;
            }
            addUniqueApp(selected, usedPackages, findInstalledApp(pkg));
        }

        return selected;
    }

    /**
     * Skips apps whose component is already placed, so running this after a restore adds only
     * missing apps. It uses the first free cell from row 1, or a new page.
     */
    private void placeAppOnHome(@NonNull AppInfo item) {
        if (findAppItem(new ComponentName(item.getPackageName(), item.getClassName())) != null) {
            return;
        }

        CellPosition position = findOrCreateCell(1, 1, 1);
        if (position == null) {
            return;
        }

        View view = createAppIconView(item);
        if (view == null) {
            return;
        }

        WorkspaceItem info = buildAppItem(item)
                .setId(nextItemId())
                .setScreenId(position.screenId)
                .setCellX(position.cellX)
                .setCellY(position.cellY)
                .setSpanX(1)
                .setSpanY(1);
        addItemToPage(view, info);
    }

    /**
     * Searches every page from startRow, moved up when the span would reach past the 3 rows. When
     * all are full, one page is added and its first cell at that row is returned.
     */
    @Nullable
    private CellPosition findOrCreateCell(int spanX, int spanY, int startRow) {
        if (workspace == null) {
            return null;
        }
        // A span taller than the rows below startRow moves the start up: a 3-row widget starts at
        // row min(1, 3 - 3) = 0. When every page is full, a new page is added and (pageCount, 0,
        // startRow) is returned without testing it, since the page is empty.
        startRow = Math.max(0, Math.min(startRow, 3 - spanY));
        int pageCount = Math.max(1, workspace.getPages().size());
        for (int page = 0; page < pageCount; page++) {
            CellPosition candidate = findFreeCell(page, spanX, spanY, startRow, 4, 3);
            if (candidate != null) {
                return candidate;
            }
        }
        ensurePageCount(pageCount + 1);
        return new CellPosition(pageCount, 0, startRow);
    }

    /**
     * Places a 1 x 1 icon at the given cell without testing occupancy; callers pass cells from
     * findFreeCell.
     */
    private boolean placeAppAt(@Nullable AppInfo item, @Nullable CellPosition position) {
        if (item == null || position == null) {
            return false;
        }
        View view = createAppIconView(item);
        if (view == null) {
            return false;
        }
        WorkspaceItem info = buildAppItem(item)
                .setId(nextItemId())
                .setScreenId(position.screenId)
                .setCellX(position.cellX)
                .setCellY(position.cellY)
                .setSpanX(1)
                .setSpanY(1);
        addItemToPage(view, info);
        return true;
    }

    /**
     * Sorts a copy by compareAppsByTime and keeps the first entry per package, so a package with
     * several launcher activities keeps the one that sorts first. Entries without a package are
     * dropped.
     */
    @NonNull
    private List<AppInfo> dedupeApps(@NonNull List<AppInfo> source) {
        List<AppInfo> copy = new ArrayList<>(source);
        copy.sort((a, b) -> compareAppsByTime(a, b));
        List<AppInfo> result = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        for (AppInfo item : copy) {
            if (item == null || TextUtils.isEmpty(item.getPackageName())) {
                continue;
            }
            if (packages.add(item.getPackageName())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Newer install times first: 2000 comes before 1000. Equal times fall back to a
     * case-insensitive label order, with a null label compared as empty text.
     */
    private static int compareAppsByTime(@NonNull AppInfo a, @NonNull AppInfo b) {
        int timeCompare = Long.compare(b.getInstallTime(), a.getInstallTime());
        if (timeCompare != 0) {
            return timeCompare;
        }
        String aName = a.getLabel() == null ? "" : a.getLabel();
        String bName = b.getLabel() == null ? "" : b.getLabel();
        return aName.compareToIgnoreCase(bName);
    }

    /**
     * Adds an app only when it has a package and the package is not used yet; the set records each
     * package added.
     */
    private void addUniqueApp(@NonNull List<AppInfo> output,
                              @NonNull Set<String> usedPackages,
                              @Nullable AppInfo item) {
        if (item == null || TextUtils.isEmpty(item.getPackageName())) {
            return;
        }
        if (!usedPackages.add(item.getPackageName())) {
            return;
        }
        output.add(item);
    }

    /**
     * Rebuilds the workspace from saved items. Items without an id get a fresh one, and the
     * counter then jumps to the largest id, so saved ids 3 and 7 make the next id 8. Apps whose
     * component is no longer in allApps are skipped. Widgets whose view cannot be made are skipped
     * and their ids released. If nothing was restored, the cleared workspace is saved and false is
     * returned so the default layout is built.
     */
    private boolean restoreWorkspace() {
        if (workspace == null || itemStore == null) {
            return false;
        }
        List<WorkspaceItem> saved = itemStore.loadItems();
        if (saved.isEmpty()) {
            return false;
        }

        loadingWorkspace = true;
        workspace.clearItems();
        placedItems.clear();
        nextItemIdCounter = 0L;
        boolean restored = false;
        long maxId = 0L;
        for (WorkspaceItem item : saved) {
            if (item == null) {
                continue;
            }
            if (item.getId() <= 0L) {
                item.setId(nextItemId());
            }
            maxId = Math.max(maxId, item.getId());
            View view;
            if (item.getType() == WorkspaceItem.ItemType.APP) {
                AppInfo appInfo = findAppByComponent(item.getComponent());
                if (appInfo == null) {
                    continue;
                }
                view = createAppIconView(appInfo);
                if (view == null) {
                    continue;
                }
                addItemToPage(view, item);
                restored = true;
            } else if (item.getType() == WorkspaceItem.ItemType.WIDGET) {
                view = createWidgetView(item);
                if (view == null) {
                    if (item.getAppWidgetId() > 0 && widgetHost != null) {
                        widgetHost.deleteAppWidgetId(item.getAppWidgetId());
                    }
                    continue;
                }
                addItemToPage(view, item);
                widgetViews.add(view);
                restored = true;
            }
        }
        nextItemIdCounter = Math.max(nextItemIdCounter, maxId);
        loadingWorkspace = false;
        refreshWorkspaceListeners();
        if (restored) {
            workspace.setAlpha(1f);
            notifyPagesChanged();
        } else {
            workspace.clearItems();
            placedItems.clear();
            notifyPagesChanged();
        }
        return restored;
    }

    /**
     * Widget views are tracked again from the restore. If the restore fails, the default layout is
     * built and needsDefaultLayout is set, so a default that places nothing is retried on a later
     * load.
     */
    private void reloadWorkspace() {
        if (widgetViews != null) {
            widgetViews.clear();
        }
        boolean restored = restoreWorkspace();
        if (!restored) {
            needsDefaultLayout = true;
            loadDefaultWorkspace();
        } else {
            needsDefaultLayout = false;
        }
        updatePageIndicators();
    }

    /**
     * Increments before returning, so the first id is 1.
     */
    private long nextItemId() {
        nextItemIdCounter += 1L;
        return nextItemIdCounter;
    }

    /**
     * Attaches the view, tags it with its item under Z2 and adds the item to the model. The drag,
     * removal and occupancy code all rely on that tag.
     */
    private void addItemToPage(@Nullable View view, @Nullable WorkspaceItem info) {
        if (workspace == null || view == null || info == null) {
            return;
        }
        workspace.addItemView(view, info);
        view.setTag(R.id.Z2, info);
        placedItems.add(info);
        if (!loadingWorkspace) {
            notifyPagesChanged();
        }
        updatePageIndicators();
    }

    /**
     * The launch intent targets the exact component with FLAG_ACTIVITY_NEW_TASK. The component and
     * intent are left unset when the package or class name is missing.
     */
    @NonNull
    private WorkspaceItem buildAppItem(@NonNull AppInfo item) {
        WorkspaceItem info = new WorkspaceItem()
                .setType(WorkspaceItem.ItemType.APP)
                .setTitle(item.getLabel())
                .setSpanX(1)
                .setSpanY(1);
        if (item.getPackageName() != null && item.getClassName() != null) {
            ComponentName component = new ComponentName(item.getPackageName(), item.getClassName());
            info.setComponent(component);
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setComponent(component);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            info.setIntent(launchIntent);
        }
        return info;
    }

    /**
     * Finds the placed APP item whose component equals the given one.
     */
    @Nullable
    private WorkspaceItem findAppItem(@NonNull ComponentName component) {
        for (WorkspaceItem info : placedItems) {
            if (info == null || info.getType() != WorkspaceItem.ItemType.APP) {
                continue;
            }
            ComponentName existing = info.getComponent();
            if (existing != null && existing.equals(component)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Saves a copy of the model, so later changes to placedItems do not alter what was handed to
     * the store.
     */
    private void notifyPagesChanged() {
        if (loadingWorkspace || itemStore == null) {
            return;
        }
        itemStore.saveItems(new ArrayList<>(placedItems));
    }

    /**
     * Moves an item that is already in placedItems. It updates the item in place, makes sure the
     * target page exists, reattaches the view there, then saves and trims pages beyond the highest
     * screenId used.
     */
    private void placeItemOnScreen(@NonNull View child,
                                   @NonNull WorkspaceItem info,
                                   int screenId,
                                   int cellX,
                                   int cellY) {
        if (workspace == null) {
            return;
        }
        info.setScreenId(screenId).setCellX(cellX).setCellY(cellY);
        ensurePageCount(screenId + 1);
        workspace.addItemView(child, info);
        refreshWorkspaceListeners();
        if (!loadingWorkspace) {
            notifyPagesChanged();
        }
        reconcilePageCount();
        updatePageIndicators();
    }

    /**
     * A view with no parent is hidden instead. Its item still leaves the model and the change is
     * saved.
     */
    private void removeViewFromPage(@Nullable View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        } else {
            view.setVisibility(View.GONE);
        }
        Object tag = view.getTag(R.id.Z2);
        if (tag instanceof WorkspaceItem) {
            placedItems.remove(tag);
        }
        if (!loadingWorkspace) {
            notifyPagesChanged();
        }
        reconcilePageCount();
        updatePageIndicators();
    }

    /**
     * End action of the fade-out in setFadeViewsVisible.
     */
    private static void hideView(@Nullable View view) {
        view.setVisibility(View.GONE);
    }

    public void scrollToFirstPage() {
        if (workspace == null) {
            return;
        }
        if (workspace.getCurrentItem() != 0) {
            workspace.setCurrentItem(0, true);
        }
    }

    /**
     * Also true while no workspace exists.
     */
    public boolean isOnFirstPage() {
        return workspace == null || workspace.getCurrentItem() == 0;
    }

    public void closeDrawer() {
        resetDrawerState(true);
    }

    /**
     * Ignores targets outside the page range and a repeat of the queued target. Only a new target
     * restarts the 450 ms wait.
     */
    private void schedulePageSwitch(int targetItem) {
        if (workspace == null) {
            return;
        }
        List<HelixWorkspacePage> pages = workspace.getPages();
        if (targetItem < 0 || targetItem >= pages.size()) {
            return;
        }
        if (pendingPageSwitch == targetItem) {
            return;
        }
        cancelPageSwitch();
        pendingPageSwitch = targetItem;
        pageSwitchHandler.postDelayed(pageSwitchRunnable, PAGE_SWITCH_DELAY_MS);
    }

    private void cancelPageSwitch() {
        pendingPageSwitch = -1;
        pageSwitchHandler.removeCallbacks(pageSwitchRunnable);
    }

    /**
     * The target is checked against the pages again because the pages may have changed during the
     * delay. The old page's highlight is cleared before the pager moves.
     */
    private void runPendingPageSwitch() {
        if (workspace == null) {
            pendingPageSwitch = -1;
            return;
        }
        List<HelixWorkspacePage> pages = workspace.getPages();
        if (pendingPageSwitch < 0 || pages == null || pendingPageSwitch >= pages.size()) {
            pendingPageSwitch = -1;
            return;
        }
        if (dropPage != null) {
            dropPage.clearHighlight();
            dropPage = null;
        }
        int target = pendingPageSwitch;
        pendingPageSwitch = -1;
        workspace.setCurrentItem(target, true);
    }

    @Nullable
    private CellPosition findFreeCell(int screen, int spanX, int spanY, int startY, int columns, int rows) {
        boolean[][] occupied = new boolean[columns][rows];
        for (WorkspaceItem info : placedItems) {
            if (info.getScreenId() != screen) {
                continue;
            }
            for (int dx = info.getCellX(); dx < Math.min(columns, info.getCellX() + info.getSpanX()); dx++) {
                for (int dy = info.getCellY(); dy < Math.min(rows, info.getCellY() + info.getSpanY()); dy++) {
                    occupied[dx][dy] = true;
                }
            }
        }

        for (int y = Math.max(0, startY); y <= rows - spanY; y++) {
            for (int x = 0; x <= columns - spanX; x++) {
                boolean free = true;
                for (int sx = 0; sx < spanX && free; sx++) {
                    for (int sy = 0; sy < spanY; sy++) {
                        if (occupied[x + sx][y + sy]) {
                            free = false;
                            break;
                        }
                    }
                }
                if (free) {
                    return new CellPosition(screen, x, y);
                }
            }
        }
        return null;
    }

    /**
     * False when the block leaves the 4 x 3 grid. exclude lets a dragged item ignore its own
     * current cells.
     */
    private boolean isCellFree(int screen,
                               int startX,
                               int startY,
                               int spanX,
                               int spanY,
                               @Nullable WorkspaceItem exclude) {
        if (startX < 0 || startY < 0 || startX + spanX > 4 || startY + spanY > 3) {
            return false;
        }
        for (WorkspaceItem item : placedItems) {
            if (item == null || item == exclude) {
                continue;
            }
            if (item.getScreenId() != screen) {
                continue;
            }
            if (cellsOverlap(item.getCellX(), item.getCellY(), item.getSpanX(), item.getSpanY(),
                    startX, startY, spanX, spanY)) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private CellPosition findNearestFreeCell(int screen,
                                             int startX,
                                             int startY,
                                             int spanX,
                                             int spanY,
                                             @Nullable WorkspaceItem exclude) {
        CellPosition best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int y = 0; y <= 3 - spanY; y++) {
            for (int x = 0; x <= 4 - spanX; x++) {
                if (!isCellFree(screen, x, y, spanX, spanY, exclude)) {
                    continue;
                }
                int dx = x - startX;
                int dy = y - startY;
                int dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    best = new CellPosition(screen, x, y);
                    bestDist = dist;
                }
            }
        }
        return best;
    }

    /**
     * Overlap of half-open rectangles, so blocks that only touch do not overlap: (0,0) spanning 2
     * x 1 and (2,0) spanning 1 x 1 fail the test 2 > 2.
     */
    private boolean cellsOverlap(int startX1,
                                 int startY1,
                                 int spanX1,
                                 int spanY1,
                                 int startX2,
                                 int startY2,
                                 int spanX2,
                                 int spanY2) {
        return startX1 < startX2 + spanX2
                && startX1 + spanX1 > startX2
                && startY1 < startY2 + spanY2
                && startY1 + spanY1 > startY2;
    }

    /**
     * Needs both package and class to match, so a saved icon for an activity that no longer
     * launches is not restored.
     */
    private AppInfo findAppByComponent(@Nullable ComponentName component) {
        if (component == null) {
            return null;
        }
        for (AppInfo item : allApps) {
            if (component.getPackageName().equals(item.getPackageName())
                    && component.getClassName().equals(item.getClassName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Stops at the last page; a swipe never adds a page.
     */
    private void scrollToNextPage() {
        if (workspace == null) {
            return;
        }
        int current = workspace.getCurrentItem();
        List<HelixWorkspacePage> pages = workspace.getPages();
        int last = pages != null ? Math.max(0, pages.size() - 1) : 0;
        if (current < last) {
            workspace.setCurrentItem(current + 1, true);
        }
    }

    /**
     * Returns whether the pager moved, so the caller can fall back to other handling on the first
     * page.
     */
    public boolean scrollToPreviousPage() {
        if (workspace == null) {
            return false;
        }
        int current = workspace.getCurrentItem();
        if (current > 0) {
            workspace.setCurrentItem(current - 1, true);
            return true;
        }
        return false;
    }

    /**
     * Starts a drag from an app in the drawer. The item gets its id now, so a drag that is
     * abandoned still uses up an id.
     */
    public boolean startDrawerAppDrag(@NonNull AppInfo item, @NonNull View view) {
        if (dragController == null) {
            return false;
        }
        DragState state = DragState.fromDrawerApp(
                view,
                item,
                buildAppItem(item).setId(nextItemId())
        );
        ClipData clipData = ClipData.newPlainText(
                "app",
                item.getPackageName() == null ? "" : item.getPackageName()
        );
        dragController.setDragSource(this);
        DragOptions options = new DragOptions();
        options.dragSource = this;
        boolean started = dragController.startDrag(view, state, clipData, 0, options);
        if (started) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
        return started;
    }

    public boolean isDrawerOpen() {
        return drawerOverlay != null && drawerOverlay.getVisibility() == View.VISIBLE;
    }

    /**
     * Full-screen and not cancelable, so only taps move the guide on. The state is reset to the
     * first page each time the guide is built.
     */
    private void showFullscreenGuide() {
        if (guideDialog != null && guideDialog.isShowing()) {
            return; // Already showing
        }

        if (!isAdded() || getContext() == null) {
            return;
        }

        guideDialog = new Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View guideView = LayoutInflater.from(requireContext()).inflate(R.layout.Q, null);
        guideDialog.setContentView(guideView);
        guideDialog.setCancelable(false);
        guideDialog.setCanceledOnTouchOutside(false);

        if (guideDialog.getWindow() != null) {
            guideDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        View firstLayout = guideView.findViewById(R.id.O2);
        View secondLayout = guideView.findViewById(R.id.Q2);
        View buttonLayout = guideView.findViewById(R.id.S2);

        guideState = STATE_START;

        // Only the first page is visible initially
        if (firstLayout != null) firstLayout.setVisibility(View.VISIBLE);
        if (secondLayout != null) secondLayout.setVisibility(View.GONE);
        if (buttonLayout != null) buttonLayout.setVisibility(View.GONE);

        guideView.setOnClickListener(v -> onGuideClick(firstLayout, secondLayout, buttonLayout, v));

        guideDialog.show();
    }

    // Each tap advances the guide by one page; the tap on the last page closes it.
    private void onGuideClick(View firstLayout, View secondLayout, View buttonLayout, View clicked) {
        if (guideState == STATE_START) {
            if (firstLayout != null) firstLayout.setVisibility(View.GONE);
            if (secondLayout != null) secondLayout.setVisibility(View.VISIBLE);
            if (buttonLayout != null) buttonLayout.setVisibility(View.GONE);
            guideState = 2;
        } else if (guideState == 2) {
            if (firstLayout != null) firstLayout.setVisibility(View.GONE);
            if (secondLayout != null) secondLayout.setVisibility(View.GONE);
            if (buttonLayout != null) buttonLayout.setVisibility(View.VISIBLE);
            guideState = 3;
        } else if (guideState == 3) {
            if (guideDialog != null && guideDialog.isShowing()) {
                guideDialog.dismiss();
                guideDialog = null;
            }
        }
    }

    /**
     * Prefers the resize minimum over the plain minimum, with 296 when neither is set or there is
     * no info.
     */
    private int minWidthFor(AppWidgetProviderInfo info) {
        if (info == null) {
            return 296;
        }
        if (info.minResizeWidth > 0) {
            return info.minResizeWidth;
        }
        if (info.minWidth > 0) {
            return info.minWidth;
        }
        return 296;
    }

    /**
     * Same order for height. When both are unset the height is 0.6 × minWidthFor: a minWidth of
     * 250 gives 150.
     */
    private int minHeightFor(AppWidgetProviderInfo info) {
        if (info == null) {
            return 172;
        }
        if (info.minResizeHeight > 0) {
            return info.minResizeHeight;
        }
        if (info.minHeight > 0) {
            return info.minHeight;
        }
        return (int) (minWidthFor(info) * MIN_HEIGHT_RATIO);
    }

    /**
     * Does nothing during a widget placement, which already runs preview mode, or when a drag is
     * already active.
     */
    private void enterActiveDragMode() {
        if (widgetDragMode || dragActive) {
            return;
        }
        dragActive = true;
        updateHomeSwipe();
        if (statusText != null) {
            statusText.setText(R.string.W0);
        }
        if (cancelView != null) {
            cancelView.setVisibility(View.GONE);
        }
        setPreviewMode(true);
    }

    /**
     * Preview mode stays on while a widget placement continues after the drag; exitDragMode ends
     * it later.
     */
    private void exitActiveDragMode() {
        if (!dragActive) {
            return;
        }
        dragActive = false;
        updateHomeSwipe();
        if (!widgetDragMode) {
            setPreviewMode(false);
            resetDragState();
            clearPageHighlights();
        }
    }

    /**
     * Null views, such as ones missing from the layout, are skipped. The rest start fully opaque.
     */
    private void registerFadeView(@Nullable View view) {
        if (view == null) {
            return;
        }
        view.setAlpha(1f);
        fadeViews.add(view);
    }

    /**
     * Cancelling first stops a running fade-out's end action from hiding a view that is being
     * shown again. A view fades in over 200 ms once set VISIBLE, or fades out over 150 ms and is
     * then set GONE.
     */
    private void setFadeViewsVisible(boolean visible) {
        for (View view : fadeViews) {
            if (view == null) {
                continue;
            }
            view.animate().cancel();
            if (visible) {
                view.setVisibility(View.VISIBLE);
                view.animate()
                        .alpha(1f)
                        .setDuration(200)
                        .start();
            } else {
                view.animate()
                        .alpha(0f)
                        .setDuration(150)
                        .withEndAction(() -> hideView(view))
                        .start();
            }
        }
    }

    /**
     * Only a HelixLauncherActivity host is told; other hosts are ignored.
     */
    private void setParentTouchIntercept(boolean suspended) {
        FragmentActivity activity = getActivity();
        if (activity instanceof HelixLauncherActivity) {
            ((HelixLauncherActivity) activity).setSuspended(suspended);
        }
    }

    /**
     * One row of the widget picker. Spans are in grid cells, already clamped to 4 columns and 3
     * rows, and minSpan is never larger than the default span.
     */
    static class WidgetItem {
        AppWidgetProviderInfo appWidgetInfo;
        String label;
        String packageName;
        Drawable icon;
        CharSequence description;
        int spanX;
        int spanY;
        int minSpanX;
        int minSpanY;
        boolean resizable;
        boolean configurable;

        private WidgetItem() {
        }
    }

    /**
     * Reads filteredWidgets directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class WidgetListAdapter extends RecyclerView.Adapter<WidgetListAdapter.WidgetViewHolder> {
        @Override
        public void onBindViewHolder(@NonNull WidgetViewHolder holder, int position) {
            holder.bind(filteredWidgets.get(position));
        }

        @NonNull
        @Override
        public WidgetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            WidgetCellView cell = new WidgetCellView(parent.getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            return new WidgetViewHolder(cell);
        }

        @Override
        public int getItemCount() {
            return filteredWidgets.size();
        }

        class WidgetViewHolder extends RecyclerView.ViewHolder {
            final WidgetCellView cellView;

            WidgetViewHolder(@NonNull View itemView) {
                super(itemView);
                cellView = (WidgetCellView) itemView;
            }

            private void onWidgetClick(WidgetItem item, WidgetCellView cell, AppWidgetProviderInfo info) {
                showWidgetPreviewSheet(item);
            }

            private boolean onWidgetLongClick(WidgetItem item, WidgetCellView cell) {
                startWidgetFromCell(item, item.spanX, item.spanY, cell);
                return true;
            }

            /**
             * A tap opens the size preview sheet. A long press starts a drag from the cell at the
             * default span.
             */
            void bind(WidgetItem item) {
                cellView.bind(item.appWidgetInfo, item.description, item.spanX, item.spanY, item.configurable);
                cellView.setOnWidgetClickListener((cell, info) -> onWidgetClick(item, cell, info));
                cellView.setOnWidgetLongClickListener(cell -> onWidgetLongClick(item, cell));
            }
        }
    }

    /**
     * A page index with the column and row of a block's top-left cell.
     */
    private static class CellPosition {
        final int screenId;
        final int cellX;
        final int cellY;

        CellPosition(int screenId, int cellX, int cellY) {
            this.screenId = screenId;
            this.cellX = cellX;
            this.cellY = cellY;
        }
    }

    /**
     * A span in cells plus the string resource naming that size option.
     */
    private static class SpanSize {
        final int spanX;
        final int spanY;
        final int labelRes;

        SpanSize(int spanX, int spanY, int labelRes) {
            this.spanX = spanX;
            this.spanY = spanY;
            this.labelRes = labelRes;
        }
    }

    /**
     * Long-press drag for widgets already on the workspace. The timer is posted on ACTION_DOWN,
     * when the ancestors and the host activity are also told not to intercept, so a scrolling
     * parent cannot steal the press. Moving past touch slop cancels the timer and hands the
     * gesture back. The drag always starts from dragSource, the wrapper, even when the touch lands
     * on the inner host view.
     */
    private class WorkspaceTouchListener implements View.OnTouchListener {
        private boolean disallowingIntercept;
        private float downX;
        private float downY;
        private boolean dragStarted;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final View dragSource;
        private final View touchSurface;
        private final String surfaceTag;
        private final int touchSlop;
        private final Runnable longPressRunnable;

        WorkspaceTouchListener(@NonNull View dragSource, @NonNull View touchSurface) {
            this.dragSource = dragSource;
            this.touchSurface = touchSurface;
            this.surfaceTag = touchSurface.getClass().getSimpleName() + "@"
                    + Integer.toHexString(System.identityHashCode(touchSurface));
            this.touchSlop = ViewConfiguration.get(touchSurface.getContext()).getScaledTouchSlop();
            this.longPressRunnable = this::startDrag;
        }

        private void startDrag() {
            dragStarted = true;
            startWidgetDragFromView(dragSource);
        }

        /**
         * Walks every ancestor of the touch surface. The flag skips repeated calls with the same
         * value during ACTION_MOVE.
         */
        private void requestDisallowIntercept(boolean disallow) {
            if (disallowingIntercept == disallow) {
                return;
            }
            disallowingIntercept = disallow;
            for (ViewParent parent = touchSurface.getParent(); parent != null; parent = parent.getParent()) {
                parent.requestDisallowInterceptTouchEvent(disallow);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    dragStarted = false;
                    handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                    setParentTouchIntercept(true);
                    requestDisallowIntercept(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                        handler.removeCallbacks(longPressRunnable);
                        setParentTouchIntercept(false);
                        requestDisallowIntercept(false);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(longPressRunnable);
                    setParentTouchIntercept(false);
                    requestDisallowIntercept(false);
                    // An ACTION_UP after a drag is consumed so the widget does not also get a
                    // click.
                    if (dragStarted) {
                        dragStarted = false;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(longPressRunnable);
                    dragStarted = false;
                    setParentTouchIntercept(false);
                    requestDisallowIntercept(false);
                    break;
            }
            return dragStarted;
        }
    }
}
