package unnamed;

/**
 * Told when the native viewer has finished loading a book.
 */
public interface LoadListener {
    void onLoadCompleted();
}
