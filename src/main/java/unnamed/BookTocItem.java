package unnamed;

import java.io.Serializable;

/**
 * One entry of a book's table of contents: its position in the navigation list, its title, the
 * page label shown beside it and the location it links to. The TOC lists sort by position.
 */
public class BookTocItem implements Serializable {
    private int index;
    private String title;
    private String pageLabel;
    private String href;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSortKey() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPageLabel() {
        return pageLabel;
    }

    public void setPageLabel(String pageLabel) {
        this.pageLabel = pageLabel;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
