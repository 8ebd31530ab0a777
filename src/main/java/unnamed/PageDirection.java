package unnamed;

/**
 * Reading (page progression) direction of a book.
 */
public enum PageDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    TOP_TO_BOTTOM
}
