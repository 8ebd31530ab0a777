package unnamed;

/**
 * A lock object handed to the media overlay; it holds no state of its own.
 */
public interface Lock {
}
