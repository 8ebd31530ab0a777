package unnamed;

/**
 * Events that the ID app's broadcasts stand for.
 */
public final class IdEvents {
    private IdEvents() {
    }

    public enum EventType {
        DOCOMOID_AUTHENTICATED
    }
}
