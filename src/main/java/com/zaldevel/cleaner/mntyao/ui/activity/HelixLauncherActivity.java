package com.zaldevel.cleaner.mntyao.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.OnBackPressedCallback;

import com.zaldevel.cleaner.mntyao.R;

import app.launcher.home.HomeFragment;

/**
 * The app's start and the home screen. It hosts HomeFragment and, to its left, the clean page with
 * entries to the junk cleaner and the device info. A quick sideways swipe moves between the two:
 * left to right on the first workspace page opens the clean page, right to left closes it. While
 * suspended, as during a touch on the workspace, the activity leaves touches alone.
 */
public class HelixLauncherActivity extends HelixAbstractEdgeToEdgeActivity {

    private HomeFragment homeFragment;
    private View cleanPage;
    private GestureDetector gestureDetector;
    private boolean suspended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupEdgeToEdge();
        setContentView(R.layout.activity_launcher);
        applySystemBarInsets(R.id.launcher_root);

        cleanPage = findViewById(R.id.clean_page);
        findViewById(R.id.clean_junk_entry).setOnClickListener(
                v -> startActivity(new Intent(this, HelixStatisticsActivity.class)));
        findViewById(R.id.clean_info_entry).setOnClickListener(
                v -> startActivity(new Intent(this, HelixInfoActivity.class)));
        // Added before the home fragment's callback, so the fragment sees Back first.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The home screen stays on Back; only the clean page closes.
                showHome();
            }
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.home_container, new HomeFragment())
                    .commitNow();
        }
        homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.home_container);
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                return onSwipe(velocityX, velocityY);
            }
        });
    }

    /**
     * Pressing Home again brings the home screen back to its first page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showHome();
        if (homeFragment != null) {
            if (homeFragment.isDrawerOpen()) {
                homeFragment.closeDrawer();
            }
            homeFragment.scrollToFirstPage();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!suspended) {
            gestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean onSwipe(float velocityX, float velocityY) {
        if (Math.abs(velocityX) <= Math.abs(velocityY)) {
            return false;
        }
        boolean cleanPageShown = cleanPage.getVisibility() == View.VISIBLE;
        if (!cleanPageShown && velocityX > 0 && homeFragment != null
                && homeFragment.isOnFirstPage() && !homeFragment.isDrawerOpen()) {
            showCleanPage(true);
            return true;
        }
        if (cleanPageShown && velocityX < 0) {
            showHome();
            return true;
        }
        return false;
    }

    public void showCleanPage(boolean animate) {
        cleanPage.setVisibility(View.VISIBLE);
        cleanPage.bringToFront();
        cleanPage.animate().cancel();
        if (animate && cleanPage.getWidth() > 0) {
            cleanPage.setTranslationX(-cleanPage.getWidth());
            cleanPage.animate().translationX(0f).setDuration(250).start();
        } else {
            cleanPage.setTranslationX(0f);
        }
    }

    private void showHome() {
        cleanPage.animate().cancel();
        cleanPage.setVisibility(View.GONE);
    }

    /**
     * While suspended the activity's own swipe handling sees no touches.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }
}
