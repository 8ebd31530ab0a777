package unnamed;

/**
 * Receives the EPUB viewer's search events; each does nothing unless overridden.
 */
public abstract class MarsViewEventAdapter {
    public void onSearchCompleted() {
    }
}
