package workspace;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.graphics.Bitmap;

/**
 * A bound widget that waits to be placed on the workspace. dropX and dropY are raw screen
 * coordinates of the touch that picked it, NaN when unknown.
 */
public class PendingWidget {

    public int appWidgetId = -1;
    public int spanX;
    public int spanY;
    public Bitmap preview;
    public boolean autoDrag;
    public float dropX = Float.NaN;
    public float dropY = Float.NaN;
    public final ComponentName componentName;
    public final AppWidgetProviderInfo providerInfo;

    public PendingWidget(AppWidgetProviderInfo providerInfo) {
        this.providerInfo = providerInfo;
        this.componentName = providerInfo != null ? providerInfo.provider : null;
    }
}
