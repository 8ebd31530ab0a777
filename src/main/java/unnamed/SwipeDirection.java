package unnamed;

/**
 * The direction of a page swipe in the EPUB viewer.
 */
public enum SwipeDirection {
    LEFT,
    RIGHT,
    UP,
    DOWN
}
