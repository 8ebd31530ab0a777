package unnamed;

/**
 * State of a licence's use; active while the content is open.
 */
public interface UseState {
    boolean isActive();
}
