package unnamed;

/**
 * Use state: no use is going on.
 */
public class IdleState implements UseState {
    @Override
    public boolean isActive() {
        return false;
    }
}
