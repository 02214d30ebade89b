package drag;

/**
 * Options of one drag.
 */
public class DragOptions {

    public DragSource dragSource;
}
