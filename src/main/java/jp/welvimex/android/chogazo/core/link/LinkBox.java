package jp.welvimex.android.chogazo.core.link;

import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The links of one page: rectangles in page coordinates, each to a place in the book (an
 * internal location) or to an outside URI.
 */
public class LinkBox {
    public static class Link {
        private final RectF bounds = new RectF();
        private final String internalLocation;
        private final Uri externalUri;

        /** A link to a place in the book. */
        public Link(String internalLocation) {
            this.internalLocation = internalLocation;
            this.externalUri = null;
        }

        /** A link to an outside URI. */
        public Link(Uri externalUri) {
            this.internalLocation = null;
            this.externalUri = externalUri;
        }

        public void setBounds(float x, float y, float width, float height) {
            bounds.set(x, y, x + width, y + height);
        }

        public RectF getBounds() {
            return bounds;
        }

        /** The location in the book this link goes to, or null for an outside link. */
        public String getInternalLocation() {
            return internalLocation;
        }

        /** The outside URI this link opens, or null for a link inside the book. */
        public Uri getExternalUri() {
            return externalUri;
        }
    }

    private final List<Link> links = new ArrayList<>();

    public void add(Link link) {
        links.add(link);
    }

    public List getLinks() {
        return links;
    }

    /** The topmost (last added) link containing the point, or null. */
    public Link findAt(PointF point) {
        for (int i = links.size() - 1; i >= 0; i--) {
            if (links.get(i).getBounds().contains(point.x, point.y)) {
                return links.get(i);
            }
        }
        return null;
    }
}
