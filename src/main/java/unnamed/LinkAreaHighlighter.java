package unnamed;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the link areas of the pages on screen (in view pixels) so that a touched link can be
 * highlighted; the highlight view comes from the application's ViewFactory.
 */
public class LinkAreaHighlighter {
    public final View host;
    public final List<RectF> areas = new ArrayList<>();
    public ViewFactory viewProvider;
    public RectF touched;

    public LinkAreaHighlighter(View host) {
        this.host = host;
    }

    public void clear() {
        areas.clear();
        touched = null;
    }

    /** Takes the link rectangles of each page status (page pixels) into view pixels. */
    public void update(List pageStatuses, float zoom) {
        areas.clear();
        for (Object item : pageStatuses) {
            jp.welvimex.android.chogazo.core.BookView.PageStatus status = (jp.welvimex.android.chogazo.core.BookView.PageStatus) item;
            RectF area = status.drawingArea;
            float scale = status.size != null && status.size.width > 0 ? area.width() / status.size.width : zoom;
            for (Object link : status.linkBoundingBoxes) {
                RectF bounds = ((jp.welvimex.android.chogazo.core.link.LinkBox.Link) link).getBounds();
                areas.add(new RectF(area.left + bounds.left * scale, area.top + bounds.top * scale,
                        area.left + bounds.right * scale, area.top + bounds.bottom * scale));
            }
        }
    }

    public void onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touched = null;
            for (RectF area : areas) {
                if (area.contains(event.getX(), event.getY())) {
                    touched = area;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touched = null;
        }
        host.invalidate();
    }

    public ViewFactory getViewProvider() {
        return viewProvider;
    }

    public void setViewProvider(ViewFactory provider) {
        viewProvider = provider;
    }
}
