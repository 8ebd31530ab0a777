/*
 * Declares an item drawable on a Canvas that can also be hit-tested at a point, both using an
 * OrientationHelper.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.PointF;

public interface CanvasItem {
    boolean hitTest(PointF pointF, OrientationHelper renderContext);

    void draw(Canvas canvas, OrientationHelper renderContext);
}
