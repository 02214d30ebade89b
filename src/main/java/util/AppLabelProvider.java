package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Reads the labels the launcher shows for apps and their launcher activities. A missing label
 * falls back to the package name.
 */
public class AppLabelProvider {

    public String getAppLabel(Context context, ApplicationInfo info) {
        PackageManager pm = context.getPackageManager();
        CharSequence label = pm.getApplicationLabel(info);
        return label != null && label.length() > 0 ? label.toString() : info.packageName;
    }

    public String getActivityLabel(Context context, ResolveInfo info) {
        CharSequence label = info.loadLabel(context.getPackageManager());
        return label != null && label.length() > 0 ? label.toString() : info.activityInfo.packageName;
    }
}
