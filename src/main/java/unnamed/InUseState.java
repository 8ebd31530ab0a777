package unnamed;

/**
 * Use state: the licence is in use.
 */
public class InUseState implements UseState {
    @Override
    public boolean isActive() {
        return true;
    }
}
