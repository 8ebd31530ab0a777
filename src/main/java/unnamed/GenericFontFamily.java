package unnamed;

/**
 * Enumeration for generic font family types.
 */
public enum GenericFontFamily {

    /**
     * Standard font family type.
     */
    STANDARD,

    /**
     * Serif font family type.
     */
    SERIF,

    /**
     * Sans serif font family type.
     */
    SANS_SERIF,

    /**
     * Cursive font family type.
     */
    CURSIVE,

    /**
     * Fantasy font family type.
     */
    FANTASY,

    /**
     * Fixed font family type.
     */
    FIXED;

    /**
     * Returns all values of {@link GenericFontFamily}.
     *
     * @return list of all values of {@link GenericFontFamily}.
     */
    public static GenericFontFamily[] allValues() {
        // A new array is built on each call, so callers may change it; the order matches the
        // declaration order.
        return new GenericFontFamily[] {
                STANDARD,
                SERIF,
                SANS_SERIF,
                CURSIVE,
                FANTASY,
                FIXED
        };
    }
}
