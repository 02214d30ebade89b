/*
 * Opens a chooser for any openable image as soon as the activity is created. It streams the picked
 * image into the system wallpaper, shows a toast saying whether that worked and then finishes. A
 * cancelled or empty pick finishes without a toast.
 */
package com.zaldevel.cleaner.mntyao.ui.activity;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.InputStream;

import com.zaldevel.cleaner.mntyao.R;

/**
 * Lets the user pick an image and sets it as the wallpaper, then closes. A cancelled pick just
 * closes.
 */
public class HelixLauncherWallpaperActivity extends Activity {

    private static final int REQUEST_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the chooser is already open and its result comes back to the new
        // instance, so it is not started a second time.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(pick, getString(R.string.wallpaper_pick)), REQUEST_PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        // A cancelled pick can deliver null data, so it is checked before getData is called.
        Uri image = data != null ? data.getData() : null;
        if (resultCode == RESULT_OK && image != null) {
            // The stream is closed by try-with-resources whether setStream succeeds or fails.
            try (InputStream in = getContentResolver().openInputStream(image)) {
                WallpaperManager.getInstance(this).setStream(in);
                Toast.makeText(this, R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.wallpaper_failed, Toast.LENGTH_SHORT).show();
            }
        }
        // Reached for every result of this request, including a cancel, but not for other request
        // codes, which return above.
        finish();
    }
}
