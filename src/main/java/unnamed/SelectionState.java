package unnamed;

/**
 * The viewer's text selection: collapsed (nothing selected) or a range.
 */
public final class SelectionState {
    /** The native selection type; the ordinal comes from native code. */
    public enum SelectionType {
        COLLAPSED,
        RANGE
    }

    public final SelectionType type;
    public final SelectionRange range;

    private SelectionState(SelectionType type, SelectionRange range) {
        this.type = type;
        this.range = range;
    }

    public static SelectionState collapsed() {
        return new SelectionState(SelectionType.COLLAPSED, null);
    }

    public static SelectionState of(SelectionRange range) {
        return new SelectionState(SelectionType.RANGE, range);
    }
}
