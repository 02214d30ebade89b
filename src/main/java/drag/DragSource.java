package drag;

/**
 * Where a drag started; told how it ended.
 */
public interface DragSource {

    void onDropCompleted(DragObject dragObject, boolean isFlingToDelete, boolean success);
}
