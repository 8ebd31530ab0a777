package unnamed;

/**
 * How a spread of two fixed-layout pages is scaled; the ordinal is what the native layout engine
 * sends and receives in page count caches.
 */
public enum PageOrientation {
    FILL_EACH_HALF,
    EQUAL_SCALE,
    JOIN_CENTER
}
