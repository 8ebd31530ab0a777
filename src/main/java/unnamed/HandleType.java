package unnamed;

/**
 * The kind of handle at one end of a text selection; the ordinal comes from native code.
 */
public enum HandleType {
    NONE,
    LEFT,
    RIGHT,
    CENTER
}
