package unnamed;

import android.graphics.Rect;

import java.util.List;

/**
 * Draws a source's pages with a given opacity, for the cross-fade between two spreads.
 */
public class CrossFadeRenderer extends EdgeRenderer {
    public int alpha = 255;

    public CrossFadeRenderer setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public void reset() {
        alpha = 255;
    }

    /** Binds the source's texture and draws each of its rectangles. */
    public void draw(ReaderPosition source) {
        if (target == null) {
            return;
        }
        source.reset();
        for (Rect rect : (List<Rect>) source.getItems()) {
            drawPart(rect, source.getOffset(), 0f, 1f, (alpha << 24) | 0xFFFFFF);
        }
    }
}
