package unnamed;

/**
 * The axis along which the reader's pages scroll.
 */
public enum ScrollAxis {
    HORIZONTAL,
    VERTICAL
}
