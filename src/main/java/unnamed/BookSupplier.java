package unnamed;

/**
 * Loads the publication (the page list and its layout data) of a book.
 */
public interface BookSupplier extends java.io.Closeable {
    Publication loadManifest();
}
