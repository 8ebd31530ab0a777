package unnamed;

/**
 * Something ordered by an index (BookPageView.SORT_KEY_COMPARATOR).
 */
public interface IndexedItem {
    int getIndex();
}
