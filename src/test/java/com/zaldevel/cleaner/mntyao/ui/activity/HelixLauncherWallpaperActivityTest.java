/*
 * Checks that the wallpaper activity starts an image pick on setup, hands the picked image's bytes
 * to `WallpaperManager` and then closes, and that a cancelled pick closes it without setting
 * anything. The class's nested shadow replaces `setStream` and keeps the bytes in a static field,
 * which each test clears before it runs and reads after the result is delivered.
 */
package com.zaldevel.cleaner.mntyao.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Robolectric 4.18.1's own wallpaper shadow needs a class that android-all 15 lacks, so the
 * wallpaper service is stood in for by {@link WallpaperService}, which keeps what it is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HelixLauncherWallpaperActivityTest.WallpaperService.class)
public class HelixLauncherWallpaperActivityTest {

    /**
     * Stands in for `WallpaperManager.setStream`, reading the whole stream into `wallpaper`;
     * returning 1 gives callers a nonzero id, as a successful set would.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperService {
        /**
         * Static because the activity reaches the manager through the system service while the
         * test reads this field directly; `noWallpaper` resets it so one test's image cannot show
         * up in the next.
         */
        static byte[] wallpaper;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws IOException {
            wallpaper = data.readAllBytes();
            return 1;
        }
    }

    @Before
    public void noWallpaper() {
        WallpaperService.wallpaper = null;
    }

    @Test
    public void pickedImageBecomesTheWallpaper() {
        HelixLauncherWallpaperActivity activity = Robolectric.buildActivity(HelixLauncherWallpaperActivity.class).setup().get();
        // The pick intent the activity started on setup is passed back to `receiveResult`, so the
        // result is matched to that request.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        Uri image = Uri.parse("content://media/external/images/1");
        // The bytes only need to be recognisable, since the test compares them one by one with
        // what reaches `setStream`.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Without a registered stream, opening the picked URI through the content resolver would
        // find no content.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png));

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

        assertArrayEquals(png, WallpaperService.wallpaper);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledPickJustCloses() {
        HelixLauncherWallpaperActivity activity = Robolectric.buildActivity(HelixLauncherWallpaperActivity.class).setup().get();
        // A cancelled result carries no data intent, so the activity must cope with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        // Still null, so `setStream` was never called.
        assertNull(WallpaperService.wallpaper);
        assertTrue(activity.isFinishing());
    }
}
