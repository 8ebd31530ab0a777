package unnamed;

/**
 * Tracks and controls a load.
 */
public interface Request {
    /**
     * Begins a load.
     */
    void begin();

    void clear();

    void pause();

    boolean isCancelled();

    boolean isRunning();

    boolean isFailed();

    boolean isComplete();

    boolean isEquivalentTo(Request other);
}
