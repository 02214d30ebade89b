package drag;

/**
 * The drag that is running: what is dragged and where the finger is, in drag layer coordinates.
 */
public class DragObject {

    public Object dragInfo;
    public float x;
    public float y;
    /**
     * True when the drag ended over no drop target.
     */
    public boolean cancelled;
}
