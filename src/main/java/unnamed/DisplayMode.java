package unnamed;

/**
 * Which loaded pages PageLayoutController shows.
 */
public enum DisplayMode {
    SHOW,
    NONE,
    SHOW_IF_BOTH_REFLOWABLE
}
