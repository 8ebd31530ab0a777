package unnamed;

/**
 * A page as a Book lists it: its location, its side in a spread, and the index of the spread
 * (pageIndex) that pages of one spread share.
 */
public class PageSpec extends SheetItem {
    public PageSpec(ChogazoLocation location, Alignment alignment, int pageIndex, ScrollDirection direction, PageTag tag) {
        super(location, alignment, pageIndex, direction, tag == PageTag.PORTRAIT ? Orientation.PORTRAIT : tag == PageTag.LANDSCAPE ? Orientation.LANDSCAPE : null);
    }

    public PageSpec(ChogazoLocation location, Alignment alignment, int pageIndex) {
        this(location, alignment, pageIndex, ScrollDirection.NONE, null);
    }
}
