package unnamed;

/**
 * A hook of the reader view (BookPageView.setDefaultVideoPosterProvider) that the application may set; the view keeps no
 * reference to it and calls nothing on it.
 */
public interface DefaultVideoPosterProvider {
}
