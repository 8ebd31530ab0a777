package unnamed;

/**
 * Use state: the licence is no longer valid.
 */
public class InvalidState implements UseState {
    @Override
    public boolean isActive() {
        return false;
    }
}
