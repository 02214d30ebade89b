package com.zaldevel.cleaner.mntyao.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zaldevel.cleaner.mntyao.LauncherTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Goes from the app's start to a clean-page entry: launcher -> clean page -> entry tap. */
final class CleanPageEntry {

    /** The target activity, built from the intent the entry started, not yet created. */
    static <T extends Activity> ActivityController<T> open(Class<T> target, int entryId, boolean storageAccess) {
        HelixLauncherActivity launcher = LauncherTestSupport.startLauncher(storageAccess).get();
        launcher.showCleanPage(false);
        launcher.findViewById(entryId).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(target, intent);
    }
}
