package unnamed;

/**
 * Receives values emitted by a flow.
 */
public interface Collector<T> {
    /**
     * Collects a value emitted by the upstream.
     */
    public Object emit(T value, Continuation completion);
}
