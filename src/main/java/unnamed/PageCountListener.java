package unnamed;

/**
 * Receives the page count caches that the native viewer computed.
 */
public interface PageCountListener {
    void onPageCountsUpdated(PageCountCache[] caches);
}
