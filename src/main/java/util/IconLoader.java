/*
 * Loads app and activity icons through the given package manager. When the lookup throws, it
 * returns the system's default activity icon instead of passing the error on.
 */
package util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Loads app and activity icons from the package manager, with the system's default icon when
 * that fails.
 */
public class IconLoader {

    /**
     * Shared instance; the loader keeps no state, so one is enough.
     */
    public static final IconLoader instance = new IconLoader();

    public Drawable loadActivityIcon(Context context, PackageManager pm, AppLabelProvider labelProvider,
                                     String packageName, ActivityInfo info) {
        try {
            return info.loadIcon(pm);
        } catch (Exception e) {
            return pm.getDefaultActivityIcon();
        }
    }

    public Drawable loadAppIcon(Context context, PackageManager pm, AppLabelProvider labelProvider,
                                String packageName, ApplicationInfo info) {
        try {
            return pm.getApplicationIcon(info);
        } catch (Exception e) {
            return pm.getDefaultActivityIcon();
        }
    }
}
