/*
 * allValues returns a new array on each call, in declaration order.
 */
package unnamed;

public enum ScrollDirection {
    NONE,
    HORIZONTAL,
    VERTICAL,
    BOTH;

    public static ScrollDirection[] allValues() {
        return new ScrollDirection[]{NONE, HORIZONTAL, VERTICAL, BOTH};
    }
}
