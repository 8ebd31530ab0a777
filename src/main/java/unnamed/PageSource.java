package unnamed;

/**
 * The file behind one page of a book: its id, its path in the container and any extra file data.
 */
public interface PageSource {
    String getId();

    String getPath();

    Object getExtra();
}
