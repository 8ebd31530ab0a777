package unnamed;

/**
 * Screen (or page) orientation; the ordinal is what the native layout engine sends.
 */
public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
