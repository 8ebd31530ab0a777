/*
 * Draws the two selection handles. show stores both handle items with their bounds and
 * invalidates, hide drops only the handle items, and onDraw paints each handle whose item and
 * bounds are both set.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * The layer above the book page that draws the two text-selection handles.
 */
public class SelectionOverlayView extends View {
    private CanvasItem startHandle;
    private OrientationHelper startBounds;
    private CanvasItem endHandle;
    private OrientationHelper endBounds;

    public SelectionOverlayView(Context context) {
        super(context);
    }

    /** Shows each handle at its selection bounds. */
    public void show(CanvasItem startHandle, OrientationHelper startBounds, CanvasItem endHandle, OrientationHelper endBounds) {
        this.startHandle = startHandle;
        this.startBounds = startBounds;
        this.endHandle = endHandle;
        this.endBounds = endBounds;
        invalidate();
    }

    public void hide() {
        // The bounds stay set, but onDraw skips a handle without its item, so they go unused until
        // the next show replaces them.
        startHandle = null;
        endHandle = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (startHandle != null && startBounds != null) {
            startHandle.draw(canvas, startBounds);
        }
        if (endHandle != null && endBounds != null) {
            endHandle.draw(canvas, endBounds);
        }
    }
}
