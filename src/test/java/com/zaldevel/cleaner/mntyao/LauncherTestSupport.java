package com.zaldevel.cleaner.mntyao;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zaldevel.cleaner.mntyao.ui.activity.HelixLauncherActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.function.BooleanSupplier;

/**
 * Sample apps in Robolectric's package manager, the launcher's start, and waiting for the work
 * the app does on its own threads.
 */
public final class LauncherTestSupport {

    private static final int OP_MANAGE_EXTERNAL_STORAGE = 92;

    private LauncherTestSupport() {
    }

    /** Installs an app with a launcher activity PACKAGE.Main and the given extra intent filters. */
    public static ComponentName installApp(String label, String packageName, long installTime, IntentFilter... filters) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        app.enabled = true;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Main";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = app;
        activity.enabled = true;
        activity.exported = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        info.firstInstallTime = installTime;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        packages.addOrUpdateActivity(activity);
        ComponentName component = new ComponentName(packageName, activity.name);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(component, launcher);
        for (IntentFilter filter : filters) {
            packages.addIntentFilterForActivity(component, filter);
        }
        return component;
    }

    public static IntentFilter filter(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        return filter;
    }

    /** A phone's usual apps: dialer, SMS, browser, camera, gallery, mail, settings and a few more. */
    public static void installSampleApps() {
        installApp("Phone", "com.sample.dialer", 1000L, filter(Intent.ACTION_DIAL, null));
        installApp("Messages", "com.sample.sms", 2000L, filter(Intent.ACTION_SENDTO, "smsto"));
        installApp("Browser", "com.sample.browser", 3000L, filter(Intent.ACTION_VIEW, "http"));
        installApp("Camera", "com.sample.camera", 4000L, filter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, null));
        installApp("Gallery", "com.sample.gallery", 5000L, filter(Intent.ACTION_PICK, ""));
        installApp("Mail", "com.sample.mail", 6000L, filter(Intent.ACTION_SENDTO, "mailto"));
        installApp("Settings", "com.sample.settings", 7000L, filter("android.settings.SETTINGS", null));
        installApp("Notes", "com.sample.notes", 8000L);
        installApp("Weather", "com.sample.weather", 9000L);
        installApp("Zebra Game", "com.sample.game", 10000L);
    }

    /**
     * Gives Robolectric a shared storage volume and sets the all-files access app op, which the
     * guide and the junk scan check.
     */
    public static void setStorageAccess(boolean granted) {
        ShadowEnvironment.addExternalDir("storage");
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(OP_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    public static ActivityController<HelixLauncherActivity> startLauncher(boolean storageAccess) {
        setStorageAccess(storageAccess);
        return Robolectric.buildActivity(HelixLauncherActivity.class).setup();
    }

    /** Runs the main looper until the condition holds, for at most about ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("condition not reached");
    }
}
