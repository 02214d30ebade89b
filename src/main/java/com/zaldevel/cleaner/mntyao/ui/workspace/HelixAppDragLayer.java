package com.zaldevel.cleaner.mntyao.ui.workspace;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import workspace.DragController;

/**
 * Holds everything a drag can start from. While a drag runs, its touch events go to the drag
 * controller; the views under the finger get a cancel once, so their own gestures end.
 */
public class HelixAppDragLayer extends FrameLayout {

    private DragController dragController;
    private boolean handingToController;

    public HelixAppDragLayer(Context context) {
        super(context);
    }

    public HelixAppDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController dragController) {
        this.dragController = dragController;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (dragController != null && dragController.isDragging()) {
            if (!handingToController) {
                handingToController = true;
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            return dragController.onTouchEvent(event);
        }
        handingToController = false;
        return super.dispatchTouchEvent(event);
    }
}
