/*
 * Contract for a source that pushes its values into a ValueCollector, taking a continuation for
 * completion.
 */
package unnamed;

public interface Collectable {
    Object collect(ValueCollector collector, SuspendContinuation $completion);
}
