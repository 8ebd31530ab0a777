/*
 * No-op trace hook: trace accepts a tag and does nothing with it.
 */
package unnamed;

public abstract class Tracer {
    public static void trace(String tag) {
        // Intentionally empty.
    }
}
