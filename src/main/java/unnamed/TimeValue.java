/*
 * Immutable holder of a single millisecond count, with no validation.
 */
package unnamed;

public final class TimeValue {
    public final long millis;

    public TimeValue(long millis) {
        this.millis = millis;
    }
}
