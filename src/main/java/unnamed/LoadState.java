package unnamed;

/**
 * Load state of the native viewer; the ordinal is the state code that native code reports.
 */
public enum LoadState {
    BLANK,
    LOADING,
    LOADED
}
