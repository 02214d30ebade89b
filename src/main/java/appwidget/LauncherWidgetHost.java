package appwidget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * The launcher's one widget host. Its widget views let the workspace see every touch over them
 * first, so a long press on a widget can drag it.
 */
public class LauncherWidgetHost extends AppWidgetHost {

    private static final int HOST_ID = 1024;

    private static LauncherWidgetHost instance;

    private LauncherWidgetHost(Context context) {
        super(context, HOST_ID);
    }

    public static synchronized LauncherWidgetHost getInstance(Context context) {
        if (instance == null) {
            instance = new LauncherWidgetHost(context.getApplicationContext());
        }
        return instance;
    }

    public void resumeListening() {
        startListening();
    }

    public void pauseListening() {
        stopListening();
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        return new HostView(context);
    }

    /**
     * A widget view whose touches go to the workspace delegate before the widget's own content.
     * Once the delegate has a drag running it keeps the rest of the gesture.
     */
    public static class HostView extends AppWidgetHostView {

        private View.OnTouchListener workspaceTouchDelegate;

        public HostView(Context context) {
            super(context);
        }

        public void setWorkspaceTouchDelegate(View.OnTouchListener delegate) {
            workspaceTouchDelegate = delegate;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (workspaceTouchDelegate == null) {
                return super.dispatchTouchEvent(event);
            }
            if (workspaceTouchDelegate.onTouch(this, event)) {
                return true;
            }
            super.dispatchTouchEvent(event);
            // Kept for the whole gesture, so the delegate sees its moves and its end.
            return true;
        }
    }
}
