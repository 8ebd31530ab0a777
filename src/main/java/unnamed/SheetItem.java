package unnamed;

/**
 * One page of a book as laid out on sheets: its location, its place in a spread (alignment), the
 * sheet (group) it belongs to, the scroll direction in which it fits the view and the orientation
 * it is meant for.
 */
public class SheetItem {
    public final ChogazoLocation page;
    public final Alignment alignment;
    public final int group;
    public final ScrollDirection direction;
    public final Orientation orientation;

    public SheetItem(ChogazoLocation page, Alignment alignment, int group, ScrollDirection direction, Orientation orientation) {
        this.page = page;
        this.alignment = alignment;
        this.group = group;
        this.direction = direction;
        this.orientation = orientation;
    }

    public boolean isBlank() {
        return page == null;
    }

    /** The same page placed on the given sheet. */
    public SheetItem toSheetItem(int sheetNumber) {
        return new SheetItem(page, alignment, sheetNumber, direction, orientation);
    }
}
