/*
 * Holds a static noop method that takes nothing and does nothing.
 */
package unnamed;

public abstract class NoopHelper {

    public static void noop() {}

}
