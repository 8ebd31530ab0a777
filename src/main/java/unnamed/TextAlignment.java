package unnamed;

/**
 * Enumeration for TextAlignment.
 */
public enum TextAlignment {

    /**
     * Text alignment by default.
     */
    DEFAULT,

    /**
     * Text alignment for center.
     */
    CENTER,

    /**
     * Text alignment for left.
     */
    LEFT,

    /**
     * Text alignment for right.
     */
    RIGHT;

    /**
     * Returns all values of {@link TextAlignment}.
     *
     * @return list of all values of TextAlignment.
     */
    public static TextAlignment[] allValues() {
        // A new array is built on each call, in declaration order.
        return new TextAlignment[]{
                DEFAULT,
                CENTER,
                LEFT,
                RIGHT
        };
    }
}
