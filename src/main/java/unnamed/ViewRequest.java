package unnamed;

/**
 * What a ViewFactory is asked to make a view for.
 */
public interface ViewRequest {
}
