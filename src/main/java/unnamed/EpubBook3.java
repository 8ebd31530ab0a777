package unnamed;

/**
 * A content document inside an EPUB container, named by its path.
 */
public class EpubBook3 implements Resource {
    public final Container container;
    public final String href;

    public EpubBook3(Container container, String href) {
        this.container = container;
        this.href = href;
    }
}
