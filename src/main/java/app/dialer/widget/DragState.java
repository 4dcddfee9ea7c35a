package app.dialer.widget;

/**
 * The drag record of one draggable child of a DragLinearLayout, filled while that child is dragged.
 */
public final class DragState {
    // the child's top in the layout when the drag began, and the top it has at its current index
    public int startTop;
    /**
     * Moves by each neighbour's height on a swap, while startTop stays fixed.
     */
    public int currentTop;
    // the top at which the child is drawn now
    public int top;
    // the finger's raw y and the container's scroll when the drag began
    public float startRawY;
    public int startScrollY;
}
