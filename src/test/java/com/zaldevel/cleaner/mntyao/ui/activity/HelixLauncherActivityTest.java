/*
 * Drives the launcher through its clean page. Clicks on the home button and on both page entries
 * must start the junk and info activities. A sideways swipe on the workspace's first page must
 * open or close the clean page, except while the launcher is suspended.
 */
package com.zaldevel.cleaner.mntyao.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zaldevel.cleaner.mntyao.LauncherTestSupport;
import com.zaldevel.cleaner.mntyao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.launcher.home.HomeFragment;

/**
 * The qualifiers fix a 411 × 891 dp screen, so layout and swipe distances come out the same on
 * every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HelixLauncherActivityTest {

    @Test
    public void startShowsHomeAndCleanButtonOpensCleanPageEntries() {
        HelixLauncherActivity launcher = LauncherTestSupport.startLauncher(false).get();
        assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.home_container) instanceof HomeFragment);
        View cleanPage = launcher.findViewById(R.id.clean_page);
        assertEquals(View.GONE, cleanPage.getVisibility());

        launcher.findViewById(R.id.k).performClick();
        assertEquals(View.VISIBLE, cleanPage.getVisibility());

        launcher.findViewById(R.id.clean_junk_entry).performClick();
        // `getNextStartedActivity` takes intents from a queue in start order, so each click's
        // intent is read right after that click.
        Intent junk = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HelixStatisticsActivity.class.getName(), junk.getComponent().getClassName());
        launcher.findViewById(R.id.clean_info_entry).performClick();
        Intent info = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HelixInfoActivity.class.getName(), info.getComponent().getClassName());
    }

    @Test
    public void swipeRightOnFirstPageOpensCleanPageUnlessSuspended() {
        HelixLauncherActivity launcher = LauncherTestSupport.startLauncher(false).get();
        // Layout must finish before the swipe, or the workspace has no size to take the touch.
        LauncherTestSupport.settle(launcher);
        View cleanPage = launcher.findViewById(R.id.clean_page);

        // While suspended, the same swipe that opens the page below must leave it hidden.
        launcher.setSuspended(true);
        LauncherTestSupport.swipe(launcher, launcher.findViewById(R.id.I3), 300, 10);
        assertEquals(View.GONE, cleanPage.getVisibility());

        launcher.setSuspended(false);
        LauncherTestSupport.swipe(launcher, launcher.findViewById(R.id.I3), 300, 10);
        assertEquals(View.VISIBLE, cleanPage.getVisibility());
        // A swipe the other way, −300 instead of 300, closes the page again.
        LauncherTestSupport.swipe(launcher, launcher.findViewById(R.id.I3), -300, 10);
        assertEquals(View.GONE, cleanPage.getVisibility());
    }
}
