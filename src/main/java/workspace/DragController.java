/*
 * Drives one drag at a time for the drag layer. startDrag places a translucent picture at the
 * centre of the source view, turns off workspace scrolling and tells the listeners. Touch events
 * then move the picture and take the drop targets through enter, over and exit. Lifting the finger
 * drops on the last target entered, or marks the drag cancelled; endDrag then restores scrolling,
 * hides the bar, tells the listeners and finally the drag source. resetDrag clears a drag without
 * any drop.
 */
package workspace;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zaldevel.cleaner.mntyao.ui.workspace.HelixAppDragLayer;
import com.zaldevel.cleaner.mntyao.ui.workspace.HelixAppDropTargetBar;
import com.zaldevel.cleaner.mntyao.ui.workspace.HelixAppWorkspace;

import java.util.ArrayList;
import java.util.List;

import drag.DragListener;
import drag.DragObject;
import drag.DragOptions;
import drag.DragSource;
import drag.DropTarget;

/**
 * Runs a drag inside the drag layer. A picture of the dragged view follows the finger; the drop
 * target under the finger is told when the drag enters, moves over and leaves it, and lifting the
 * finger drops on that target. Lifting over no target ends the drag as cancelled. The drag layer
 * hands its touch events here while a drag runs.
 */
public class DragController {

    private static final float DRAG_VIEW_ALPHA = 0.8f;

    private final Context context;
    private final HelixAppDragLayer dragLayer;
    private final List<DragListener> listeners = new ArrayList<>();
    private final List<DropTarget> dropTargets = new ArrayList<>();
    /**
     * Scratch arrays for screen positions, reused on every hit test instead of allocating on each
     * move.
     */
    private final int[] layerLocation = new int[2];
    private final int[] targetLocation = new int[2];
    private HelixAppWorkspace workspace;
    private HelixAppDropTargetBar dropTargetBar;
    private DragSource dragSource;
    private DragObject dragObject;
    /**
     * The target the finger was last over, so the next move can tell whether it entered a new one,
     * stayed, or left.
     */
    private DropTarget lastTarget;
    private ImageView dragView;
    private boolean dragging;

    public DragController(Context context, HelixAppDragLayer dragLayer) {
        this.context = context;
        this.dragLayer = dragLayer;
    }

    /**
     * The workspace does not scroll under a running drag.
     */
    public void setWorkspace(HelixAppWorkspace workspace) {
        this.workspace = workspace;
    }

    /**
     * The bar floats over the workspace, so it is asked first; it is hidden when a drag ends.
     */
    public void setDropTargetBar(HelixAppDropTargetBar dropTargetBar) {
        this.dropTargetBar = dropTargetBar;
    }

    public void addDragListener(DragListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDragListener(DragListener listener) {
        listeners.remove(listener);
    }

    public void addDropTarget(DropTarget target) {
        if (!dropTargets.contains(target)) {
            dropTargets.add(target);
        }
    }

    public void setDragSource(DragSource source) {
        dragSource = source;
    }

    /**
     * Starts at the centre of the source view. Refused while another drag runs.
     */
    public boolean startDrag(View source, Object dragInfo, ClipData clipData, int flags, DragOptions options) {
        if (dragging || source == null) {
            return false;
        }
        // A source in the options overrides one set earlier with setDragSource and stays in place
        // for later drags.
        if (options != null && options.dragSource != null) {
            dragSource = options.dragSource;
        }
        DragObject d = new DragObject();
        d.dragInfo = dragInfo;
        dragLayer.getLocationOnScreen(layerLocation);
        source.getLocationOnScreen(targetLocation);
        // Centre in drag layer coordinates. With the layer on screen at (0, 48) and an 80 by 80
        // source at (100, 300): x = 100 - 0 + 40 = 140 and y = 300 - 48 + 40 = 292.
        d.x = targetLocation[0] - layerLocation[0] + source.getWidth() / 2f;
        d.y = targetLocation[1] - layerLocation[1] + source.getHeight() / 2f;
        dragObject = d;
        // Cleared so the first move sends onDragEnter even when the finger starts over a target.
        lastTarget = null;
        dragging = true;
        if (workspace != null) {
            workspace.setScrollEnabled(false);
        }
        addDragView(source, dragInfo, d);
        // Iterates a copy, so a listener may add or remove listeners from its callback without
        // breaking the loop.
        for (DragListener listener : new ArrayList<>(listeners)) {
            listener.onDragStart(d, options);
        }
        return true;
    }

    public boolean isDragging() {
        return dragging;
    }

    public DragObject getDragObject() {
        return dragObject;
    }

    /**
     * Drops the drag: the drag view goes and no target keeps it. The listeners hear a running drag
     * end, after the drag object is cleared.
     */
    public void resetDrag() {
        boolean wasDragging = dragging;
        // The drag source hears nothing here; only the listeners are told.
        removeDragView();
        dragging = false;
        lastTarget = null;
        dragObject = null;
        if (wasDragging) {
            notifyDragEnd();
        }
    }

    /**
     * Touch events of the drag layer, in its coordinates.
     */
    public boolean onTouchEvent(MotionEvent event) {
        DragObject d = dragObject;
        // Returns false when no drag runs, so the caller can treat the event as unhandled; while
        // dragging, every event is consumed.
        if (!dragging || d == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                moveTo(d, event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // Moving first gives the target under the final point its enter or over call
                // before onDrop.
                moveTo(d, event.getX(), event.getY());
                drop(d);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel exits the current target without a drop, and the source is told the drop
                // failed.
                if (lastTarget != null) {
                    lastTarget.onDragExit(d);
                }
                d.cancelled = true;
                endDrag(d);
                break;
            default:
                break;
        }
        return true;
    }

    private void moveTo(DragObject d, float x, float y) {
        d.x = x;
        d.y = y;
        if (dragView != null) {
            dragView.setTranslationX(x - dragView.getLayoutParams().width / 2f);
            dragView.setTranslationY(y - dragView.getLayoutParams().height / 2f);
        }
        DropTarget target = findDropTarget(x, y);
        // A change of target sends exit to the old one and enter to the new one; moving off every
        // target sends only the exit, and staying on one target sends over.
        if (target != lastTarget) {
            if (lastTarget != null) {
                lastTarget.onDragExit(d);
            }
            lastTarget = target;
            if (target != null) {
                target.onDragEnter(d);
            }
        } else if (target != null) {
            target.onDragOver(d);
        }
    }

    private void drop(DragObject d) {
        DropTarget target = lastTarget;
        lastTarget = null;
        if (target != null) {
            target.onDrop(d);
        } else {
            // With no target the drop counts as cancelled, which the source receives as success
            // false.
            d.cancelled = true;
        }
        endDrag(d);
    }

    private void endDrag(DragObject d) {
        dragging = false;
        lastTarget = null;
        removeDragView();
        if (workspace != null) {
            workspace.setScrollEnabled(true);
        }
        if (dropTargetBar != null) {
            dropTargetBar.hide();
        }
        // onDrop may have called resetDrag, which clears dragObject and has already notified the
        // listeners; this check stops a second onDragEnd. dragObject is not cleared here, so
        // getDragObject still returns the finished drag.
        if (dragObject == d) {
            notifyDragEnd();
        }
        if (dragSource != null) {
            // isFlingToDelete is passed as false; success is true only when a target took the
            // drop.
            dragSource.onDropCompleted(d, false, !d.cancelled);
        }
    }

    private void notifyDragEnd() {
        for (DragListener listener : new ArrayList<>(listeners)) {
            listener.onDragEnd();
        }
    }

    private DropTarget findDropTarget(float x, float y) {
        if (dropTargetBar != null && isUnder(dropTargetBar, x, y)) {
            return dropTargetBar;
        }
        // Other targets are tried in the order they were added and the first hit wins; the bar is
        // skipped here since it was already tested.
        for (DropTarget target : dropTargets) {
            if (target != dropTargetBar && isUnder(target, x, y)) {
                return target;
            }
        }
        return null;
    }

    /**
     * Compares in drag layer coordinates, with the target's scale applied.
     */
    private boolean isUnder(DropTarget target, float x, float y) {
        // Non-view targets, disabled targets and hidden views never match.
        if (!(target instanceof View) || !target.isDropEnabled()) {
            return false;
        }
        View view = (View) target;
        if (!view.isShown()) {
            return false;
        }
        dragLayer.getLocationOnScreen(layerLocation);
        view.getLocationOnScreen(targetLocation);
        float left = targetLocation[0] - layerLocation[0];
        float top = targetLocation[1] - layerLocation[1];
        // Left and top edges are inclusive, right and bottom exclusive: left 0, width 200 and
        // scaleX 0.5 match x from 0 up to, but not including, 100.
        return x >= left && x < left + view.getWidth() * view.getScaleX()
                && y >= top && y < top + view.getHeight() * view.getScaleY();
    }

    /**
     * A waiting widget shows its preview; anything else a picture of the source view.
     */
    private void addDragView(View source, Object dragInfo, DragObject d) {
        Bitmap picture = null;
        // A PendingWidget whose preview is null falls through to a snapshot of the source view.
        if (dragInfo instanceof PendingWidget) {
            picture = ((PendingWidget) dragInfo).preview;
        }
        if (picture == null && source.getWidth() > 0 && source.getHeight() > 0) {
            picture = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            source.draw(new Canvas(picture));
        }
        // Without a picture the drag still runs, with nothing shown under the finger.
        if (picture == null) {
            return;
        }
        dragView = new ImageView(context);
        dragView.setImageBitmap(picture);
        dragView.setAlpha(DRAG_VIEW_ALPHA);
        // The layout size equals the picture size, and moveTo reads these params to keep the
        // picture centred on the finger.
        dragLayer.addView(dragView, new FrameLayout.LayoutParams(picture.getWidth(), picture.getHeight()));
        dragView.setTranslationX(d.x - picture.getWidth() / 2f);
        dragView.setTranslationY(d.y - picture.getHeight() / 2f);
    }

    private void removeDragView() {
        if (dragView != null) {
            dragLayer.removeView(dragView);
            dragView = null;
        }
    }
}
