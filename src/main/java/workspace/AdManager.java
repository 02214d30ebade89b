package workspace;

/**
 * Holds the widget that waits to be placed, so the home screen can pick it up again when it comes
 * back to the front.
 */
public final class AdManager {

    private static final AdManager INSTANCE = new AdManager();

    private PendingWidget pendingWidget;

    private AdManager() {
    }

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public synchronized PendingWidget getPendingWidget() {
        return pendingWidget;
    }

    public synchronized void setPendingWidget(PendingWidget widget) {
        pendingWidget = widget;
    }

    public synchronized void clearPendingWidget() {
        pendingWidget = null;
    }
}
