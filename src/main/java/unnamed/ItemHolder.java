package unnamed;

/**
 * One item (spine page) of a book's package, as HolderProvider lists them.
 */
public interface ItemHolder {
    /** The title the table of contents shows for this item. */
    String getTitle();

    /** The 1-based page number at which this item starts. */
    int getPageNumber();

    /** The location the viewer moves to for this item, or null when it has none. */
    default String getHref() {
        return null;
    }
}
