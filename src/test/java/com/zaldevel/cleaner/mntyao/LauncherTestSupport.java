package com.zaldevel.cleaner.mntyao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.robolectric.RuntimeEnvironment;

import com.zaldevel.cleaner.mntyao.ui.activity.HelixLauncherActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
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
        installApp("Gallery", "com.sample.gallery", 5000L, IntentFilter.create(Intent.ACTION_PICK, "image/*"));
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

    /**
     * Lets time pass and draws the window once, which moves the pager's smooth scroll on; the host
     * here draws nothing by itself.
     */
    public static void settle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Bitmap canvas = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(canvas));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The centre of a view in window coordinates. */
    public static float[] center(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[]{location[0] + view.getWidth() * view.getScaleX() / 2f,
                location[1] + view.getHeight() * view.getScaleY() / 2f};
    }

    private static long downTime;

    /** Sends one touch event through the activity, in window coordinates. */
    public static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses on the view and holds it past the long-press timeout. */
    public static void longPress(Activity activity, View view) {
        float[] at = center(view);
        touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
    }

    /** Moves the finger to the point in a few steps, then lets the app see it there. */
    public static void moveTo(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_MOVE, x - 6, y - 6);
        touch(activity, MotionEvent.ACTION_MOVE, x, y);
        touch(activity, MotionEvent.ACTION_MOVE, x, y);
    }

    /**
     * A sideways drag in five steps, starting over the view's centre; a negative dx goes right to
     * left. Steps of 100 ms make a slow swipe, of 10 ms a fling.
     */
    public static void swipe(Activity activity, View over, float dx, long stepMillis) {
        float[] at = center(over);
        touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        for (int step = 1; step <= 5; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            touch(activity, MotionEvent.ACTION_MOVE, at[0] + dx * step / 5, at[1]);
        }
        touch(activity, MotionEvent.ACTION_UP, at[0] + dx, at[1]);
        settle(activity);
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
