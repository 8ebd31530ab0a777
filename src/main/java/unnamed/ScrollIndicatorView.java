package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Shows where the reader is in a scrolled page: a vertical and a horizontal indicator drawable,
 * shown after a scroll reports which ends are still to come.
 */
public class ScrollIndicatorView extends View {
    private Drawable verticalIndicator;
    private Drawable horizontalIndicator;
    private boolean hasStart;
    private boolean hasEnd;

    public ScrollIndicatorView(Context context) {
        super(context);
    }

    public void setVerticalIndicator(Drawable drawable) {
        verticalIndicator = drawable;
    }

    public void setHorizontalIndicator(Drawable drawable) {
        horizontalIndicator = drawable;
    }

    public void reset() {
        hasStart = false;
        hasEnd = false;
        invalidate();
    }

    public void onViewSizeChanged(int width, int height) {
        if (verticalIndicator != null) {
            verticalIndicator.setBounds(width - 12, 0, width - 6, height);
        }
        if (horizontalIndicator != null) {
            horizontalIndicator.setBounds(0, height - 12, width, height - 6);
        }
        invalidate();
    }

    /** A scroll reached location; hasStart/hasEnd tell whether content lies before/after it. */
    public void onAccessScroll(String location, boolean hasStart, boolean hasEnd) {
        this.hasStart = hasStart;
        this.hasEnd = hasEnd;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasStart && !hasEnd) {
            return;
        }
        if (verticalIndicator != null) {
            verticalIndicator.draw(canvas);
        }
        if (horizontalIndicator != null) {
            horizontalIndicator.draw(canvas);
        }
    }
}
