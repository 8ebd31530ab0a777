package unnamed;

/**
 * Extra layout data of one page: the screen orientation it is meant for, or null for any.
 */
public class PageTag {
    public final Orientation orientation;

    public PageTag(Orientation orientation) {
        this.orientation = orientation;
    }
}
