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

    /** The page layout asks to turn to the previous / next page. */
    void onPreviousPage();

    void onNextPage();

    /** The pages were laid out again / the view changed. */
    void onPageLayout();

    void onViewUpdated();
}
