package unnamed;

import java.util.HashMap;

/**
 * A comic's table of contents as the viewer hands it to BookComicTocActivity: the book title and
 * each entry with its thumbnail.
 */
public class BookComicToc {
    private final String title;
    private final HashMap<BookTocItem, BookTocThumbnail> tocItems;

    public BookComicToc(String title, HashMap<BookTocItem, BookTocThumbnail> tocItems) {
        this.title = title;
        this.tocItems = tocItems;
    }

    public String getTitle() {
        return title;
    }

    public HashMap<BookTocItem, BookTocThumbnail> getTocItems() {
        return tocItems;
    }
}
