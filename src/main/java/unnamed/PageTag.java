package unnamed;

/**
 * The screen orientation a page is locked to, if any.
 */
public enum PageTag {
    PORTRAIT,
    LANDSCAPE,
    BOTH
}
