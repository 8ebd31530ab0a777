package unnamed;

import android.content.Context;
import android.view.View;

/**
 * The topmost layer of the reader view; it is cleared whenever the page changes.
 */
public class PageOverlayView extends View {
    public PageOverlayView(Context context) {
        super(context);
    }

    public void reset() {
        invalidate();
    }
}
