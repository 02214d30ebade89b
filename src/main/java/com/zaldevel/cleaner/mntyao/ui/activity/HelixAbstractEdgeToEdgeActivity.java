/*
 * Makes the activity's window lay out behind the status and navigation bars, then pads a chosen
 * view by the size of those bars so its content stays clear of them. Subclasses call
 * setupEdgeToEdge before setting the content view, then apply the insets to their root view id.
 */
package com.zaldevel.cleaner.mntyao.ui.activity;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * An activity that draws behind the system bars and pads its content view by their insets.
 */
public abstract class HelixAbstractEdgeToEdgeActivity extends AppCompatActivity {

    protected void setupEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }

    protected void applySystemBarInsets(int viewId) {
        View view = findViewById(viewId);
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // This replaces any padding the layout set on the view. The insets are returned
            // unconsumed, so child views still receive them.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
    }

    protected void applyWindowInsets(int viewId) {
        applySystemBarInsets(viewId);
    }
}
