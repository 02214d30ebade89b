/*
 * Starts HelixLauncherActivity with the sample apps installed and prints what the home screen
 * shows, as a quick look rather than as assertions. Each visible dock slot is clicked, and the
 * started intent's package is turned into an app label. Each workspace page is printed as a line
 * of labels.
 */
package com.zaldevel.cleaner.mntyao;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.zaldevel.cleaner.mntyao.ui.activity.HelixLauncherActivity;
import com.zaldevel.cleaner.mntyao.ui.workspace.HelixAppWorkspace;
import com.zaldevel.cleaner.mntyao.ui.workspace.HelixWorkspacePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host here: installs sample apps in Robolectric's package manager, starts
 * HelixLauncherActivity and prints what the home screen shows. Run it with
 * mvn -B -ntp test -Dtest=LauncherStart
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        LauncherTestSupport.installSampleApps();
        HelixLauncherActivity launcher = LauncherTestSupport.startLauncher(false).get();
        int[] dockIds = {R.id.z, R.id.B, R.id.D, R.id.F};
        // The dock fills in after start, so the first slot becoming visible is the cue that the
        // home screen is ready.
        LauncherTestSupport.waitFor(() -> launcher.findViewById(R.id.z).getVisibility() == View.VISIBLE);
        PackageManager pm = launcher.getPackageManager();
        System.out.println("Clock: " + ((TextView) launcher.findViewById(R.id.a3)).getText());
        System.out.println("Date:  " + ((TextView) launcher.findViewById(R.id.w)).getText());
        StringBuilder dock = new StringBuilder("Dock:");
        for (int id : dockIds) {
            View slot = launcher.findViewById(id);
            // Hidden slots are skipped, so only apps the dock actually offers are listed.
            if (slot.getVisibility() != View.VISIBLE) {
                continue;
            }
            slot.performClick();
            // The click's intent is taken off the application's queue right away, so each slot is
            // matched with its own launch.
            Intent started = shadowOf(launcher.getApplication()).getNextStartedActivity();
            dock.append(' ').append(pm.getApplicationLabel(
                    pm.getApplicationInfo(started.getComponent().getPackageName(), 0)));
        }
        System.out.println(dock);
        HelixAppWorkspace workspace = launcher.findViewById(R.id.I3);
        for (int i = 0; i < workspace.getPages().size(); i++) {
            HelixWorkspacePage page = workspace.getPage(i);
            StringBuilder line = new StringBuilder("Workspace page " + (i + 1) + ":");
            for (int c = 0; c < page.getChildCount(); c++) {
                View item = page.getChildAt(c);
                TextView label = item.findViewById(R.id.K3);
                // A child without the label view is printed as "[widget]", and commas go between
                // entries but not after the last.
                line.append(' ').append(label != null ? label.getText() : "[widget]");
                line.append(c + 1 < page.getChildCount() ? "," : "");
            }
            System.out.println(line);
        }
    }
}
