package unnamed;

/**
 * Notified on start and stop.
 */
public interface Listener {

    /**
     * Called on start.
     */
    void onStart();

    /**
     * Called on stop.
     */
    void onStop();
}
