// Stand-in for the mars EPUB renderer's view (jp.welvimex.android.mars.core.MarsView), which hosts
// the native layout and render engine (ViewerCore, a Chromium-based runtime) that is not part of
// this build. It holds the value types that the reader passes to and gets from the view, and the
// settings the reader gives it; it lays out and draws nothing.
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.DisplayMode;
import unnamed.ItemKey;
import unnamed.LayoutDirection;
import unnamed.MarsViewEventAdapter;
import unnamed.Orientation;
import unnamed.PageCountCache;
import unnamed.PageCountListener;
import unnamed.SearchOptions;
import unnamed.SwipeDirection;
import unnamed.ValueCallback;
import unnamed.ViewerErrorListener;

public class MarsView extends FrameLayout {

    private final ContentViewStyle contentViewStyle = new ContentViewStyle();
    private boolean verticalScroll;
    private boolean keepScale;
    private float maxScale = 4f;
    private float zoomScale = 1f;
    private int slideAnimationDuration;
    private int curlAnimationDuration;
    private float pageTransitionThreshold;
    private PageTransitionAnimation pageTransitionAnimation = PageTransitionAnimation.SLIDE;
    private PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    private Orientation screenOrientation = Orientation.PORTRAIT;
    private DisplayMode gutterMode = DisplayMode.SHOW_IF_BOTH_REFLOWABLE;
    private boolean fitPrepaginatedToSideEdge;
    private String injectingJavaScript;
    private SearchOptions mediaPlaybackPolicy;
    private ArrayList markers = new ArrayList();
    private PageCountCache[] pageCountCaches;
    private MarsInitParams initParams;
    private GestureDetector gestureDetector;
    private C movingBlockListener;
    private z analysisListener;
    private ViewerErrorListener errorListener;
    private A drawListener;
    private N selectionListener;
    private B pageChangedListener;
    private HighlightTouchListener touchListener;
    private i_2 videoPosterProvider;
    private y accessScrollListener;
    private J pinchListener;
    private F manipulationListener;
    private PageCountListener pageCountListener;
    private OpfErrorHandler opfErrorHandler;
    private NavErrorHandler navErrorHandler;
    private DisplayablePageProvider displayablePageProvider;
    private x javaScriptMessageListener;
    private MarsViewEventAdapter eventAdapter;

    public MarsView(Context context) {
        super(context);
    }

    // --- the book: the native engine that would lay it out is absent, so nothing is shown and no
    // position, page or search result is ever known.

    /** Opens a book through its file provider at a start position. */
    public void J0(FileProvider provider, int scrambleKey, int startSpineIndex, PagePosition start,
                   LayoutDirection direction, int renditionLayout) {
    }

    /** Releases the book. */
    public void k0() {
        markers = new ArrayList();
    }

    /** Re-applies the content style. */
    public void f0() {
        invalidate();
    }

    public void q0(MarsInitParams params) {
        initParams = params;
    }

    /** Runs a script in the content of the item at index. */
    public void l0(int index, String script) {
    }

    /** Answers the current position (a CFI string); none is known. */
    public void N0(ValueCallback callback) {
        callback.accept(null);
    }

    /** Resolves a CFI to a location; none can be resolved. */
    public void m0(String cfi, S callback) {
        callback.b();
    }

    public void X0(Q.b kind, MotionEvent event, Q.d callback) {
    }

    public boolean n0(SwipeDirection direction, Runnable onDone) {
        return false;
    }

    public void T0(int pageIndex, ItemKey result) {
        if (result != null) {
            result.onComplete(false);
        }
    }

    public void x0(String cfi, ItemKey result) {
        T0(-1, result);
    }

    public void w0(String acsPosition, ItemKey result) {
        T0(-1, result);
    }

    public void jumpToPage(int spineIndex, int charIndex, ItemKey result) {
        T0(-1, result);
    }

    public void z0(String itemId, float rate, ItemKey result) {
        T0(-1, result);
    }

    public void A0(String uri, ItemKey result) {
        T0(-1, result);
    }

    public void Z0(float px, float py, float scale) {
        zoomScale = Math.max(1f, Math.min(maxScale, scale));
    }

    public float getZoomScale() {
        return zoomScale;
    }

    public int getPageCount() {
        return 0;
    }

    public List<Integer> getCurrentPageIndexes() {
        return new ArrayList<>();
    }

    public String getCfiFromPreviousSelection() {
        return null;
    }

    public int getNumberOfMatches() {
        return 0;
    }

    public void setSelection(float startX, float startY, float endX, float endY) {
    }

    public void setMarkers(ArrayList markers) {
        this.markers = markers;
    }

    public void setPageCountCaches(PageCountCache[] caches) {
        pageCountCaches = caches;
    }

    // --- settings

    public ContentViewStyle getContentViewStyle() {
        return contentViewStyle;
    }

    public void setVerticalScroll(boolean vertical) {
        verticalScroll = vertical;
    }

    public void setScreenOrientation(Orientation orientation) {
        screenOrientation = orientation;
    }

    public void setGutterMode(DisplayMode mode) {
        gutterMode = mode;
    }

    public void setFitPrepaginatedToSideEdge(boolean fit) {
        fitPrepaginatedToSideEdge = fit;
    }

    public void setInjectingJavaScript(String script) {
        injectingJavaScript = script;
    }

    public void setMediaPlaybackPolicy(SearchOptions policy) {
        mediaPlaybackPolicy = policy;
    }

    public void setPageTransitionAnimation(PageTransitionAnimation animation) {
        pageTransitionAnimation = animation;
    }

    public void setPageChangingGesture(PageChangingGesture gesture) {
        pageChangingGesture = gesture;
    }

    public void setMaxScale(float scale) {
        maxScale = scale;
    }

    public void setKeepScale(boolean keep) {
        keepScale = keep;
    }

    public void setSlideAnimationDuration(int duration) {
        slideAnimationDuration = duration;
    }

    public void setCurlAnimationDuration(int duration) {
        curlAnimationDuration = duration;
    }

    public void setPageTransitionThreshold(float threshold) {
        pageTransitionThreshold = threshold;
    }

    // --- listeners

    public void setGestureDetector(GestureDetector detector) {
        gestureDetector = detector;
    }

    public void setOnRequestMovingBlockListener(C listener) {
        movingBlockListener = listener;
    }

    public void setOnAnalysisListener(z listener) {
        analysisListener = listener;
    }

    public void c0(ViewerErrorListener listener) {
        errorListener = listener;
    }

    public void setOnDrawListener(A listener) {
        drawListener = listener;
    }

    public void setSelectionEventListener(N listener) {
        selectionListener = listener;
    }

    public void setOnPageChangedListener(B listener) {
        pageChangedListener = listener;
    }

    public void setTouchEventWithSelectingListener(HighlightTouchListener listener) {
        touchListener = listener;
    }

    public void setDefaultVideoPosterProvider(i_2 provider) {
        videoPosterProvider = provider;
    }

    public void setOnAccessScrollListener(y listener) {
        accessScrollListener = listener;
    }

    public void setPinchGestureListener(J listener) {
        pinchListener = listener;
    }

    public void setPageManipulationCompleteListener(F listener) {
        manipulationListener = listener;
    }

    public void setPageCountsCacheChangeListener(PageCountListener listener) {
        pageCountListener = listener;
    }

    public void setOpfErrorHandler(OpfErrorHandler handler) {
        opfErrorHandler = handler;
    }

    public void setNavErrorHandler(NavErrorHandler handler) {
        navErrorHandler = handler;
    }

    public void setDisplayablePageRestrictor(DisplayablePageProvider provider) {
        displayablePageProvider = provider;
    }

    public void setJavaScriptMessageListener(x listener) {
        javaScriptMessageListener = listener;
    }

    public void b0(MarsViewEventAdapter adapter) {
        eventAdapter = adapter;
    }

    // --- listener types, named as the reader names them

    /** Drawing started / finished. */
    public interface A {
        void onDrawStarted();

        void onDrawFinished();
    }

    /** The page changed: new and old index, step, and whether pages lie on the left and right. */
    public interface B {
        void a(int newIndex, int oldIndex, int step, boolean hasLeft, boolean hasRight);
    }

    /** A move was blocked at the first or the last page. */
    public interface C {
        void a(boolean isFirstPage);

        void b(boolean isLastPage);
    }

    /** Zoom changed / pages changed, with the visible pages. */
    public interface F {
        void a(List pageStatuses);

        void b(List pageStatuses);
    }

    public interface J {
        void onPinch(float scale);

        void onPinchBegin(float scale);

        void onPinchEnd(float scale);
    }

    /** Selection cleared / changed / finished with its text. */
    public interface N {
        void a();

        void b(O highlight);

        void c(String text);
    }

    /** A selection: its start and end rectangles, whether a is the start, and its quads. */
    public static class O {
        public RectF a;
        public RectF b;
        public boolean e;
        public List f;
    }

    /** Hit tests of taps. */
    public static class Q {
        public enum b {
            SINGLE_TAP,
            DOUBLE_TAP
        }

        /** What lies under a tap. */
        public enum c {
            NONE,
            MARKER,
            IMAGE,
            VIDEO,
            INTERNAL_LINK,
            EXTERNAL_LINK,
            UNKNOWN
        }

        /** A tap's result: its kind, position, whether a selection was hit, target, URI and id. */
        public static class a_2 {
            public b a;
            public float b;
            public float c;
            public boolean d;
            public c e;
            public Uri f;
            public String g;
        }

        public interface d {
            void a(a_2 result);
        }
    }

    /** A location resolved / not resolved. */
    public interface S {
        void a(String location);

        void b();
    }

    public enum PageChangingGesture {
        FLICK_AND_SWIPE,
        FLICK,
        SWIPE,
        DISABLE
    }

    public interface i_2 {
        String getDefaultVideoPosterMimeType();

        InputStream getDefaultVideoPosterStream();
    }

    /** A JavaScript message from the content of a page. */
    public interface x {
        void a(int pageIndex, String message);
    }

    /** A scroll reached a location, with content before and after it or not. */
    public interface y {
        void a(String location, boolean hasLeft, boolean hasRight);
    }

    /** Analysis (layout) started / finished. */
    public interface z {
        void j(boolean isDrawing);

        void n(boolean isDrawing);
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
        /** The start of the book. */
        public static PagePosition first() {
            return ofCharIndex(new CharIndex(0, 0));
        }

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

        public void setMarginLeft(float margin) {
            marginLeft = (int) margin;
        }

        public void setMarginTop(float margin) {
            marginTop = (int) margin;
        }

        public void setMarginRight(float margin) {
            marginRight = (int) margin;
        }

        public void setMarginBottom(float margin) {
            marginBottom = (int) margin;
        }

        public void setGutterSize(float gutter) {
            gutterSize = (int) gutter;
        }

        // The other style values, under the names the reader sets them by.
        public unnamed.ArgbColor topBandColor;
        public unnamed.ArgbColor bottomBandColor;
        public unnamed.ArgbColor marginColor;
        public unnamed.ArgbColor marginColor2;
        public int borderWidth;
        public int textColor;
        public int animationDuration;
        public float zoomScale;
        public float letterSpacing;
        public boolean spread;
        public int linkColor;
        public int textColor2;
        public int highlightColor;
        public int shadowColor;
        public int backgroundColor;
        public String styleSheet;
        public String baseStyleSheet;
        public unnamed.FontFamily fontFamily;
        public boolean animationEnabled;
        public boolean autoAdjust;
        public String language;
        public float gutterWidth;

        public void a0(unnamed.ArgbColor color) {
            topBandColor = color;
        }

        public void Q(unnamed.ArgbColor color) {
            bottomBandColor = color;
        }

        public void G(unnamed.ArgbColor color) {
            marginColor = color;
        }

        public void V(unnamed.ArgbColor color) {
            marginColor2 = color;
        }

        public void W(int width) {
            borderWidth = width;
        }

        public void X(int color) {
            textColor = color;
        }

        public void H(int duration) {
            animationDuration = duration;
        }

        public void b0(float scale) {
            zoomScale = scale;
        }

        public void P(float spacing) {
            letterSpacing = spacing;
        }

        public void c0(boolean spread) {
            this.spread = spread;
        }

        public void D(int color) {
            linkColor = color;
        }

        public void C(int color) {
            textColor2 = color;
        }

        public void O(int color) {
            highlightColor = color;
        }

        public void N(int color) {
            shadowColor = color;
        }

        public void I(int color) {
            backgroundColor = color;
        }

        public void F(String css) {
            styleSheet = css;
        }

        public void E(String css) {
            baseStyleSheet = css;
        }

        public void K(unnamed.FontFamily family) {
            fontFamily = family;
        }

        public void Y(boolean enabled) {
            animationEnabled = enabled;
        }

        public void Z(boolean adjust) {
            autoAdjust = adjust;
        }

        public void L(String language) {
            this.language = language;
        }

        public void M(float width) {
            gutterWidth = width;
        }
    }
}
