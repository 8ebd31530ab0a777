package unnamed;

/**
 * A novel's table of contents as the viewer hands it to BookLightNovelTocActivity: the book title
 * and its entries.
 */
public class BookLightNovelToc {
    private final String title;
    private final BookTocItem[] tocItems;

    public BookLightNovelToc(String title, BookTocItem[] tocItems) {
        this.title = title;
        this.tocItems = tocItems;
    }

    public String getTitle() {
        return title;
    }

    public BookTocItem[] getTocItems() {
        return tocItems;
    }
}
