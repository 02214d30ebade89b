/*
 * Watches every touch that passes through the home screen root and decides whether the gesture is
 * a horizontal page swipe. trackSwipe records where the finger went down and turns on swiping once
 * the sideways movement wins. onInterceptTouchEvent then takes the gesture away from the children,
 * and onTouchEvent reports the finished swipe to the listener when the finger lifts. The swiping
 * flag is shared between both paths and reset on every down, up or cancel.
 */
package com.zaldevel.cleaner.mntyao.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Root of the home screen. A horizontal swipe over it, while enabled, turns the workspace page
 * through the listener: right to left goes to the next page, left to right to the previous one.
 * The swipe is taken from the children once the finger has moved sideways past the touch slop.
 */
public class HelixLauncherHomeRootLayout extends FrameLayout {

    public interface OnHomeSwipeListener {
        void onSwipeToNextPage();

        void onSwipeToPreviousPage();
    }

    private final int touchSlop;
    /**
     * The swipe must cover 48 dp, for example 132 px at a density of 2.75, to turn a page.
     */
    private final float minSwipeDistance;
    private OnHomeSwipeListener swipeListener;
    private boolean homeSwipeEnabled = true;
    private boolean swiping;
    private float downX;
    private float downY;

    public HelixLauncherHomeRootLayout(Context context) {
        this(context, null);
    }

    public HelixLauncherHomeRootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minSwipeDistance = 48f * context.getResources().getDisplayMetrics().density;
    }

    public void setOnHomeSwipeListener(OnHomeSwipeListener listener) {
        swipeListener = listener;
    }

    public void setHomeSwipeEnabled(boolean enabled) {
        homeSwipeEnabled = enabled;
        if (!enabled) {
            swiping = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        trackSwipe(event);
        // Once this returns true the children get a cancel and the rest of the gesture goes to
        // onTouchEvent.
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Tracking also happens here, because when no child takes the down event the events arrive
        // only at this method.
        trackSwipe(event);
        if (swiping) {
            // Stops a pending long press on this layout from firing while the finger slides.
            cancelLongPress();
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // The sign is kept: a move to the left gives a negative dx, which finishSwipe
                // turns into the next page.
                finishSwipe(event.getX() - downX);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                swiping = false;
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void trackSwipe(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                // The sideways distance must pass the slop and be more than twice the vertical
                // distance, for example dx 30 with dy 14 starts a swipe, but dx 30 with dy 16 does
                // not.
                if (homeSwipeEnabled && !swiping && dx > touchSlop && dx > dy * 2) {
                    swiping = true;
                }
                break;
            default:
                break;
        }
    }

    private void finishSwipe(float dx) {
        // Enabled is checked again, because it can be turned off in the middle of a gesture; a
        // swipe shorter than the minimum does nothing.
        if (!homeSwipeEnabled || swipeListener == null || Math.abs(dx) < minSwipeDistance) {
            return;
        }
        if (dx < 0) {
            swipeListener.onSwipeToNextPage();
        } else {
            swipeListener.onSwipeToPreviousPage();
        }
    }
}
