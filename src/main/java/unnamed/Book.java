/*
 * Abstract base for a book whose pages are built as PageSpec entries: subclasses supply the page
 * list, page count, reading direction and tile renderer, and use addPage and addPagePair to append
 * specs while counting pages. An optional page range is kept in beginIndex and endPageIndex, where
 * -1 means unset, and the getters turn it into concrete bounds. setRange checks a new range
 * against getPageCount, so the subclass must be able to report its count by then.
 */
package unnamed;

import java.util.List;

public abstract class Book {
    public String title = "";
    public String subtitle = "";
    public String author = "";
    public boolean enabled = true;

    public Alignment alignment = null;
    /**
     * -1 means no range is set; the getters then use 0 and getPageCount instead.
     */
    public int beginIndex = -1;
    public int endPageIndex = -1;

    abstract public List getPages();

    public Alignment defaultAlignment = null;

    public Alignment getDefaultAlignment() {
        return defaultAlignment;
    }
    abstract public TileRenderer getTileRenderer();
    abstract public int getPageCount();
    abstract public boolean isRightToLeft();

    public int getBeginIndex() {
        return beginIndex == -1 ? 0 : beginIndex;
    }
    public int getEndPageIndex() {
        return endPageIndex == -1 ? getPageCount() : endPageIndex;
    }

    /**
     * Appends one centred spec and returns the next page index, or returns pageIndex unchanged
     * when loc is null, so callers can chain calls and skip absent pages.
     */
    public int addPage(List pages, ChogazoLocation loc, int pageIndex, ScrollDirection hideDirection, PageTag tag) {
        if (loc != null) {
            PageSpec pageInfo = new PageSpec(loc, Alignment.CENTER, pageIndex, hideDirection, tag);
            pages.add(pageInfo);
            return pageIndex + 1;
        }
        return pageIndex;
    }

    /**
     * Both halves of a spread get the same pageIndex and together use up one index: with both
     * sides given and pageIndex 4, two specs are added and 5 is returned.
     */
    public int addPagePair(List pages, ChogazoLocation left, ChogazoLocation right, int pageIndex) {
        if (left != null || right != null) {
            // Reading direction only decides list order: right-to-left books add the right half
            // first, others the left half first.
            if (this.isRightToLeft()) {
                if (right != null) {
                    PageSpec pageInfoR = new PageSpec(right, Alignment.RIGHT, pageIndex);
                    pages.add(pageInfoR);
                }
                if (left != null) {
                    PageSpec pageInfoL = new PageSpec(left, Alignment.LEFT, pageIndex);
                    pages.add(pageInfoL);
                }
            } else { // left to right
                if (left != null) {
                    PageSpec pageInfoL = new PageSpec(left, Alignment.LEFT, pageIndex);
                    pages.add(pageInfoL);
                }
                if (right != null) {
                    PageSpec pageInfoR = new PageSpec(right, Alignment.RIGHT, pageIndex);
                    pages.add(pageInfoR);
                }
            }
            return pageIndex + 1;
        }
        return pageIndex;
    }


    public void setDefaultAlignment(Alignment alignment) {
        this.defaultAlignment = alignment;
    }

    /**
     * Bounds are checked in order (begin not negative, end not past getPageCount, begin before
     * end) before either field changes, so a failed call leaves the old range; setRange(2, 2)
     * throws IllegalArgumentException.
     */
    public void setRange(int beginIndex, int endPageIndex) {
        if (beginIndex < 0) throw new IndexOutOfBoundsException("beginIndex = " + beginIndex);
        if (endPageIndex > getPageCount())
            throw new IndexOutOfBoundsException("endPageIndex("+endPageIndex+") > getPageCount("+getPageCount()+")");
        if (beginIndex >= endPageIndex)
            throw new IllegalArgumentException("beginIndex("+beginIndex+") >= endPageIndex("+endPageIndex+")");
        this.beginIndex = beginIndex;
        this.endPageIndex = endPageIndex;
    }
}
