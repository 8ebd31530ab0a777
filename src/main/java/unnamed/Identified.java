package unnamed;

/**
 * A spine entry that names a manifest item.
 */
public interface Identified {
    String getItemId();
}
