package unnamed;

/**
 * Lets long work (decoding a page image) see that its request was cancelled.
 */
public interface CancelToken {
    boolean isCancelled();
}
