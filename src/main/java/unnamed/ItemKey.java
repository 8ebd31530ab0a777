package unnamed;

/**
 * Told whether a move the viewer was asked to make (show a page, jump to an entry) succeeded.
 */
public interface ItemKey {
    void onComplete(boolean succeeded);
}
