/*
 * Static helpers. One decides whether the app holds the storage access the junk scan depends on;
 * the other starts an app's launcher activity and reports a failure with a short toast.
 */
package util;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zaldevel.cleaner.mntyao.R;

import model.AppInfo;

/**
 * Storage access checks and app launching.
 */
public final class PermissionChecker {

    /**
     * No instances; every member is static.
     */
    private PermissionChecker() {
    }

    /**
     * The storage access the junk scan needs: all-files access on API 30+, the write permission
     * below.
     */
    public static boolean isGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void launchApp(Context context, AppInfo app) {
        try {
            // A main/launcher intent aimed explicitly at the stored package and class.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(app.getPackageName(), app.getClassName()));
            // NEW_TASK lets this start from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as a missing activity, is shown to the user with the app's label
            // instead of being thrown.
            Toast.makeText(context, context.getString(R.string.launch_failed, app.getLabel()), Toast.LENGTH_SHORT).show();
        }
    }
}
