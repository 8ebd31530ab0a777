// Stand-in for the mars EPUB renderer's view (jp.welvimex.android.mars.core.MarsView), which hosts
// the native layout and render engine (ViewerCore, a Chromium-based runtime) that is not part of
// this build. It holds the value types that the reader passes to and gets from the view, and the
// settings the reader gives it; it lays out and draws nothing.
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.FrameLayout;

import java.util.List;

public class MarsView extends FrameLayout {

    public MarsView(Context context) {
        super(context);
    }

    /** A character position: the item (spine) index and the character offset in it. */
    public static final class CharIndex {
        public final int itemIndex;
        public final int charOffset;

        public CharIndex(int itemIndex, int charOffset) {
            this.itemIndex = itemIndex;
            this.charOffset = charOffset;
        }
    }

    /** A position given as a fraction (0 to 1) of one item. */
    public static final class ItemRate {
        public final String itemId;
        public final float rate;

        public ItemRate(String itemId, float rate) {
            this.itemId = itemId;
            this.rate = rate;
        }
    }

    /** Where to open or move to: a CFI, a character index, an item rate or an ACS position. */
    public static final class PagePosition {
        public final String cfi;
        public final CharIndex charIndex;
        public final ItemRate itemRate;
        public final String acsPosition;

        private PagePosition(String cfi, CharIndex charIndex, ItemRate itemRate, String acsPosition) {
            this.cfi = cfi;
            this.charIndex = charIndex;
            this.itemRate = itemRate;
            this.acsPosition = acsPosition;
        }

        public static PagePosition ofCfi(String cfi) {
            return new PagePosition(cfi, null, null, null);
        }

        public static PagePosition ofCharIndex(CharIndex charIndex) {
            return new PagePosition(null, charIndex, null, null);
        }

        public static PagePosition ofItemRate(ItemRate itemRate) {
            return new PagePosition(null, null, itemRate, null);
        }

        public static PagePosition ofAcsPosition(String acsPosition) {
            return new PagePosition(null, null, null, acsPosition);
        }
    }

    /** A DOM path inside one spine item. */
    public static final class CssSelector {
        public final int spineIndex;
        public final String domPath;

        public CssSelector(int spineIndex, String domPath) {
            this.spineIndex = spineIndex;
            this.domPath = domPath;
        }
    }

    /** A highlighted region: two bounding rectangles, its label, kind and data, and its quads. */
    public static final class HighlightRegion {
        public final RectF primaryRect;
        public final RectF secondaryRect;
        public final String label;
        public final String kind;
        public final Object data;
        public final List quads;

        public HighlightRegion(RectF primaryRect, RectF secondaryRect, String label, String kind, Object data, List quads) {
            this.primaryRect = primaryRect;
            this.secondaryRect = secondaryRect;
            this.label = label;
            this.kind = kind;
            this.data = data;
            this.quads = quads;
        }
    }

    public interface HighlightListener {
        void onHighlightStart();

        void onHighlightChanged(HighlightRegion region);

        void onHighlightEnd(String key);
    }

    public interface HighlightTouchListener {
        boolean onTouch(PointF point, int action);
    }

    public enum PageTransitionAnimation {
        SLIDE,
        CURL,
        FADE
    }

    /** One visible page: its index, the view size and its content rectangle. */
    public static final class PageStatus {
        public final int pageIndex;
        public final int viewWidth;
        public final int viewHeight;
        public final RectF contentRect;

        public PageStatus(int pageIndex, int viewWidth, int viewHeight, RectF contentRect) {
            this.pageIndex = pageIndex;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.contentRect = contentRect;
        }
    }

    /** The content's layout style: margins and gutter, in pixels. */
    public static class ContentViewStyle {
        private int marginLeft;
        private int marginTop;
        private int marginRight;
        private int marginBottom;
        private int gutterSize;

        public int getMarginLeft() {
            return marginLeft;
        }

        public int getMarginTop() {
            return marginTop;
        }

        public int getMarginRight() {
            return marginRight;
        }

        public int getMarginBottom() {
            return marginBottom;
        }

        public int getGutterSize() {
            return gutterSize;
        }
    }
}
