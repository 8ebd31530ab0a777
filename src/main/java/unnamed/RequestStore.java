package unnamed;

/**
 * Hands a pending request to a listener: a listener that is a Runnable is run.
 */
public final class RequestStore {
    private RequestStore() {
    }

    public static void process(Object listener) {
        if (listener instanceof Runnable) {
            ((Runnable) listener).run();
        }
    }
}
