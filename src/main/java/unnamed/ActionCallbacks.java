package unnamed;

/**
 * Callbacks for the lifecycle of an action.
 */
public interface ActionCallbacks {

    /**
     * The interface does not fix any order for these callbacks.
     */
    void onStart();

    void onStop();

    void onCancel();

    void onFinish();
}
