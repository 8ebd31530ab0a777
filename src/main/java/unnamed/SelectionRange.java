package unnamed;

/**
 * A text selection from begin to end; backward when it was made from the end towards the start.
 */
public final class SelectionRange {
    public final SelectionPoint begin;
    public final SelectionPoint end;
    public final boolean backward;

    public SelectionRange(SelectionPoint begin, SelectionPoint end, boolean backward) {
        this.begin = begin;
        this.end = end;
        this.backward = backward;
    }
}
