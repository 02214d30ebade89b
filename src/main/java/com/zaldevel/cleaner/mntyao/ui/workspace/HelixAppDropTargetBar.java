/*
 * A horizontal bar with three zones of equal width that acts as a drop target while a drag runs.
 * The drag calls enter, over and exit to move the highlight, and zoneAt maps the drag's x to a
 * child zone, first shifting it from drag layer space into bar space when a drag layer is set.
 * onDrop finds the zone in the same way and calls one of the three callbacks. For widgets the
 * Uninstall zone is hidden, so only Cancel and Remove can be hit. The bar starts hidden and
 * accepts drops only while it is visible.
 */
package com.zaldevel.cleaner.mntyao.ui.workspace;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldevel.cleaner.mntyao.R;

import drag.DragObject;
import drag.DropTarget;

/**
 * The bar shown during a drag, with three drop zones: Cancel, Remove and Uninstall. The zone under
 * the finger is marked; a drop on a zone goes to its callback.
 */
public class HelixAppDropTargetBar extends LinearLayout implements DropTarget {

    public interface Callbacks {
        void onCancelDrop(DragObject dragObject);

        void onRemoveDrop(DragObject dragObject);

        void onUninstallDrop(DragObject dragObject);
    }

    private static final int ZONE_COLOR = Color.parseColor("#CC37474F");
    private static final int ZONE_ACTIVE_COLOR = Color.parseColor("#CCD84315");

    private final TextView cancelZone;
    private final TextView removeZone;
    private final TextView uninstallZone;
    /**
     * These arrays are reused on every zoneAt call, so no new arrays are made during the drag.
     */
    private final int[] barLocation = new int[2];
    private final int[] layerLocation = new int[2];
    private HelixAppDragLayer dragLayer;
    private Callbacks callbacks;

    public HelixAppDropTargetBar(Context context) {
        this(context, null);
    }

    public HelixAppDropTargetBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        cancelZone = addZone(R.string.drop_cancel);
        removeZone = addZone(R.string.drop_remove);
        uninstallZone = addZone(R.string.drop_uninstall);
        setVisibility(GONE);
    }

    private TextView addZone(int textRes) {
        TextView zone = new TextView(getContext());
        zone.setText(textRes);
        zone.setTextColor(Color.WHITE);
        zone.setGravity(Gravity.CENTER);
        zone.setBackgroundColor(ZONE_COLOR);
        // Zero width with weight 1 splits the bar evenly, so each zone takes half the width when
        // Uninstall is gone and a third when all three are shown.
        addView(zone, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        return zone;
    }

    public void setDragLayer(HelixAppDragLayer dragLayer) {
        this.dragLayer = dragLayer;
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void showForApp() {
        uninstallZone.setVisibility(VISIBLE);
        show();
    }

    public void showForWidget() {
        uninstallZone.setVisibility(GONE);
        show();
    }

    private void show() {
        // Clears any highlight left over from the previous drag before the bar appears again.
        markZone(null);
        setVisibility(VISIBLE);
        // Puts the bar above its siblings so it is drawn and hit-tested over the workspace.
        bringToFront();
    }

    public void hide() {
        markZone(null);
        setVisibility(GONE);
    }

    @Override
    public boolean isDropEnabled() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void onDragEnter(DragObject dragObject) {
        markZone(zoneAt(dragObject));
    }

    @Override
    public void onDragOver(DragObject dragObject) {
        markZone(zoneAt(dragObject));
    }

    @Override
    public void onDragExit(DragObject dragObject) {
        markZone(null);
    }

    /**
     * A drop between zones counts as Cancel.
     */
    @Override
    public void onDrop(DragObject dragObject) {
        // The zone has to be found before markZone clears the highlight, because the callback
        // choice depends on it.
        View zone = zoneAt(dragObject);
        markZone(null);
        if (callbacks == null) {
            return;
        }
        if (zone == removeZone) {
            callbacks.onRemoveDrop(dragObject);
        } else if (zone == uninstallZone) {
            callbacks.onUninstallDrop(dragObject);
        } else {
            callbacks.onCancelDrop(dragObject);
        }
    }

    private View zoneAt(DragObject dragObject) {
        float x = dragObject.x;
        if (dragLayer != null) {
            getLocationOnScreen(barLocation);
            dragLayer.getLocationOnScreen(layerLocation);
            // The drag x is in drag layer coordinates and the zones' left and right edges are in
            // bar coordinates. For example, with the bar at screen x 100, the layer at 0 and a
            // drag x of 350, the x tested is 250. Without a drag layer the x is used unchanged.
            x -= barLocation[0] - layerLocation[0];
        }
        for (int i = 0; i < getChildCount(); i++) {
            View zone = getChildAt(i);
            // The left edge counts as inside and the right edge does not, so a point on a shared
            // border belongs to the zone on its right. A hidden zone can never match.
            if (zone.getVisibility() == VISIBLE && x >= zone.getLeft() && x < zone.getRight()) {
                return zone;
            }
        }
        return null;
    }

    private void markZone(View active) {
        for (int i = 0; i < getChildCount(); i++) {
            View zone = getChildAt(i);
            // Every zone gets a background on each call, so at most one zone is highlighted; a
            // null argument clears all of them.
            zone.setBackgroundColor(zone == active ? ZONE_ACTIVE_COLOR : ZONE_COLOR);
        }
    }
}
