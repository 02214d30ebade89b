package drag;

/**
 * A view that takes drops. The drag controller finds the target under the finger and tells it
 * when the drag enters, moves over, leaves or drops on it.
 */
public interface DropTarget {

    /**
     * False while the target is hidden or takes no drops.
     */
    boolean isDropEnabled();

    void onDragEnter(DragObject dragObject);

    void onDragOver(DragObject dragObject);

    void onDragExit(DragObject dragObject);

    void onDrop(DragObject dragObject);
}
