package unnamed;

/**
 * A content document of an EPUB book (a spine item's target).
 */
public interface Resource {
}
