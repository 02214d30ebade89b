/*
 * Immutable description of one drag: the view being dragged, its workspace item, the app for app
 * drags, and a private record of where the drag began. That record is set only through the three
 * factory methods and read through the yes/no questions below.
 */
package workspace;

import android.view.View;

import model.AppInfo;

/**
 * What a drag carries: the source view, its workspace item and, for apps, the app.
 */
public class DragState {

    private enum Source {
        DRAWER_APP,
        WORKSPACE_APP,
        WIDGET
    }

    public final View view;
    public final WorkspaceItem item;
    public final AppInfo appInfo;
    private final Source source;

    private DragState(View view, AppInfo appInfo, WorkspaceItem item, Source source) {
        this.view = view;
        this.appInfo = appInfo;
        this.item = item;
        this.source = source;
    }

    public static DragState fromDrawerApp(View view, AppInfo appInfo, WorkspaceItem item) {
        return new DragState(view, appInfo, item, Source.DRAWER_APP);
    }

    public static DragState fromWorkspaceApp(View view, AppInfo appInfo, WorkspaceItem item) {
        return new DragState(view, appInfo, item, Source.WORKSPACE_APP);
    }

    public static DragState fromWidget(View view, WorkspaceItem item) {
        // Widget drags carry no app, so appInfo is null.
        return new DragState(view, null, item, Source.WIDGET);
    }

    /**
     * False for workspace apps and widgets.
     */
    public boolean isFromDrawer() {
        return source == Source.DRAWER_APP;
    }

    public boolean isWidget() {
        return source == Source.WIDGET;
    }

    /**
     * Only apps can be uninstalled.
     */
    public boolean isUninstallable() {
        // True for drawer and workspace app drags whose app is known; false for widgets and for
        // app drags made with a null app.
        return !isWidget() && appInfo != null;
    }
}
