/*
 * Keeps a rectangle together with an orientation chosen once, at construction. Bounds wider than
 * tall give TOP_TO_BOTTOM; all others, squares included, give LEFT_TO_RIGHT. Later changes to the
 * RectF do not update the orientation.
 */
package unnamed;

import android.graphics.RectF;

public class OrientationHelper{
    public final Orientation2 orientation;
    public final RectF bounds;
    public final Orientation2 computeOrientation(RectF bounds) {
        if (bounds.width() > bounds.height()) {
            return Orientation2.TOP_TO_BOTTOM;
        } else {
            return Orientation2.LEFT_TO_RIGHT;
        }
    }

    public RectF getBounds() {
        return bounds;
    }

    public Orientation2 getOrientation() {
        return orientation;
    }

    public OrientationHelper(RectF rect) {
        this.orientation = computeOrientation(rect);
        this.bounds = rect;

    }


}
