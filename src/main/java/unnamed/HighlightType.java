package unnamed;

/**
 * How a text selection is highlighted; the ordinal comes from native code.
 */
public enum HighlightType {
    SELECTION,
    SEARCH,
    MARKER
}
