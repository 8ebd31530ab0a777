package unnamed;

import android.graphics.Rect;

/**
 * One end of a text selection: the page it is on, its bounds and its handle.
 */
public final class SelectionPoint {
    public final int pageIndex;
    public final Rect bounds;
    public final HandleType handle;

    public SelectionPoint(int pageIndex, Rect bounds, HandleType handle) {
        this.pageIndex = pageIndex;
        this.bounds = bounds;
        this.handle = handle;
    }
}
