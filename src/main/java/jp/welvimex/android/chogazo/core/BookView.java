package jp.welvimex.android.chogazo.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;

import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.link.LinkBox;
import jp.welvimex.android.ramen.gles.SimpleGlSurfaceView;

import unnamed.Book;
import unnamed.BlankPage;
import unnamed.ErrorImage;
import unnamed.GlRenderer;
import unnamed.GlRenderer2;
import unnamed.LoadIndicator;
import unnamed.LogHelper;
import unnamed.PageSize;
import unnamed.Painter;
import unnamed.Texture;

/**
 * A view that displays the contents of books.
 */
public class BookView extends SimpleGlSurfaceView {

    public enum ScaleType {
        /**
         * Fitting the aspect ratio to the screen area.
         */
        FIT_CENTER,
        /**
         * Fitting the width to the screen area.
         */
        FIT_WIDTH,
        /**
         * Fitting the height to the screen area.
         */
        FIT_HEIGHT,
    }

    /**
     *  Direction of page progression.
     */
    public enum ProgressionDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT,
        TOP_TO_BOTTOM,
    }

    /**
     * Page transition styles.
     */
    public enum PageTransition {
        /**
         * Slide transition.
         */
        SLIDE,
        /**
         * Continuous scroll.
         */
        SCROLL,
        /**
         * No transition.
         */
        NONE,
    }

    /**
     * The gesture to change pages
     */
    public enum PageChangingGesture {
        /**
         * Flick and swipe.
         */
        FLICK_AND_SWIPE,
        /**
         * Flick.
         */
        FLICK,
        /**
         * Swipe.
         */
        SWIPE,
        /**
         * No gesture detection.
         */
        DISABLE,
    }

    /**
     * Style to draw pages.
     */
    public enum PageDrawingStyle {
        /**
         * Draw each part of the page sequentially.
         */
        PER_PART,
        /**
         * Draw each layer of the page sequentially.
         */
        PER_LAYER,
        /**
         * Draw all parts of the page at once.
         */
        ALL_AT_ONCE,
    }

    public static final int defaultBackgroundColor = Color.rgb(235, 235, 245);

    public final Renderer renderer;

    public final OverScroller scroller;
    public final PageScroller zoomPanAnimator;

    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleGestureDetector;

    public final int maxFlingVelocity;

    public boolean scrolling;

    public boolean absoluteScroll;

    public PageSize surfaceSize;

    /**
     * A pager to layout book pages.
     */
    public PageLayout pager;

    /**
     * Texture to draw while no page can be drawn.
     */
    public LoadIndicator loadIndicator;

    /**
     * Error image textures.
     */
    public ErrorImage[] errorImages;

    /**
     * Blank page data.
     */
    public BlankPage[] blankPageData;

    /**
     * Slide controller.
     */
    public final SlideController slideController = new SlideController();

    /**
     * Notifier for changes in the drawing area.
     */
    public final DrawingAreaChangedNotifier onDrawingAreaChangedNotifier =
            new DrawingAreaChangedNotifier();

    /**
     * Notifier for page manipulation completed.
     */
    public final PageManipulationCompleteNotifier pageManipulationCompleteNotifier =
            new PageManipulationCompleteNotifier();

    /**
     * Notifier for draw status.
     */
    public final DrawStateNotifier drawStateNotifier = new DrawStateNotifier();

    /**
     * Pending access requests.
     */
    public final PendingAccessRequests pendingAccessRequests = new PendingAccessRequests();

    /**
     * Scroll end processing.
     */
    public Runnable scrollEndAction;

    /**
     * A highlighter for displaying area of link bounds when user tapped on it.
     */
    public final LinkRectHighlight linkRectHighlight;

    /**
     * Listeners to notify errors occurred in this view.
     */
    public final Set<ErrorListener> errorListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<ErrorListener, Boolean>());

    /**
     * Use this to execute loading processes that occurred internally.
     */
    public final ImageLoader loadExecutor = new ImageLoader();

    /**
     * This handler will run in the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * It holds tasks that accumulated before rendering started.
     */
    public final BlockingQueue<Runnable> pendingRunnables = new LinkedBlockingQueue<Runnable>();

    public int backgroundColor = defaultBackgroundColor;
    public int pageLayoutAreaBackgroundColor = Color.TRANSPARENT;

    public boolean spreadMode = false;
    public boolean verticalScroll = false;
    public boolean gutterEnabled = false;
    public ScaleType scaleType = ScaleType.FIT_CENTER;
    public PageDrawingStyle pageDrawingStyle = PageDrawingStyle.ALL_AT_ONCE;
    public PageTransition pageTransitionAnimation = PageTransition.SLIDE;
    public PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    /**
     * Whether a drag is locked to its dominant axis.
     */
    public boolean lockScrollDirection = false;

    /**
     * Gap(padding) between pages.
     */
    public int pageGap = 50;
    /**
     * The maximum zoom scale.
     */
    public float maxScale = 5;
    /**
     * Whether the scale is kept on relayout.
     */
    public boolean keepScale = false;
    public int slideAnimationDuration = 250;
    public int prevSheetCacheExtent = 1000;
    public int nextSheetCacheExtent = 5000;

    public OnPageChangedListener pageChangedListener;
    public OnDrawingAreaChangedListener drawingAreaChangedListener;
    public OnAccessScrollListener accessScrollListener;
    public PageManipulationCompleteListener pageManipulationCompleteListener;
    public TapEventListener tapEventListener;
    public PinchGestureListener pinchGestureListener;
    public OnDrawListener drawListener;
    public ViewerStageChangeListener viewerStageChangeListener;

    /**
     * Initializes a new {@link BookView}
     *
     * @param context
     */
    public BookView(final Context context) {
        this(context, null);
    }

    public BookView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        renderer = new Renderer(context);
        scroller = new OverScroller(context, new DecelerateInterpolator(2.0f));
        zoomPanAnimator = new PageScroller(this);
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        // The fling threshold in onFling is a fraction of this value, so it scales with the
        // device.
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        linkRectHighlight = new LinkRectHighlight(context);

        // This is called last, so every field the render callbacks read is already assigned.
        setRenderer(renderer);
    }

    //--------------------------------------------
    // Public API
    //--------------------------------------------

    /**
     * Sets the content to be displayed in this view, starting at the first page.
     *
     * @param book A book to display this contents.
     * @see #setContent(Book, int)
     * @see #setContent(Book, String)
     */
    public void setContent(@Nullable Book book) {
        setContent(book, 0);
    }

    /**
     * Sets the content to be displayed in this view.<br>
     * Sets the page to be displayed first.
     *
     * @param book   A book to display this contents.
     * @param cfi    The key or location of first page to display. Specifying not existing key
     *               will display the first page.
     * @see #setContent(Book)
     * @see #setContent(Book, int)
     */
    public void setContent(@Nullable final Book book, @NonNull final String cfi) {
        PageLayout newPager = openBook(book);

        if (newPager != null) {
            // The string is tried as a page key first, then as a location. If neither is found,
            // the first page is shown.
            int pageIndex = newPager.findPageIndexById(cfi);
            if (pageIndex == -1) {
                pageIndex = newPager.findPageIndexByLocation(cfi);
            }
            setupPager(newPager, pageIndex == -1 ? 0 : pageIndex);
        }

        requestRender();
    }

    /**
     * Sets the content to be displayed in this view.<br>
     * Sets the page to be displayed first.
     *
     * @param book      A book to display this contents.
     * @param pageIndex Index of first page to display.
     * @see #setContent(Book)
     * @see #setContent(Book, String)
     */
    public void setContent(@Nullable Book book, int pageIndex) {
        PageLayout newPager = openBook(book);

        if (newPager != null) {
            setupPager(newPager, pageIndex);
        }

        requestRender();
    }

    /**
     * Sets the extent of sheets to be cached before the current position
     * when continuous scrolling.
     *
     * @param extent The extent to preload. Must not be negative.
     * @see #setContinuousScrollNextSheetCacheExtent(int)
     * @see #setPageTransitionAnimation(PageTransition)
     * @see PageTransition#SCROLL
     */
    public void setContinuousScrollPrevSheetCacheExtent(int extent) {
        if (extent < 0) {
            throw new IllegalArgumentException("extent=" + extent);
        }

        prevSheetCacheExtent = extent;
    }

    /**
     * Returns the value of {@link #setContinuousScrollPrevSheetCacheExtent(int)}.
     *
     * @return Preloading extent.
     * @see #setContinuousScrollPrevSheetCacheExtent(int)
     */
    public int getContinuousScrollPrevSheetCacheExtent() {
        return prevSheetCacheExtent;
    }

    /**
     * Sets the extent of sheets to be cached after the current position
     * when continuous scrolling.
     *
     * @param extent The extent to preload. Must not be negative.
     * @see #setContinuousScrollPrevSheetCacheExtent(int)
     * @see #setPageTransitionAnimation(PageTransition)
     * @see PageTransition#SCROLL
     */
    public void setContinuousScrollNextSheetCacheExtent(int extent) {
        if (extent < 0) {
            throw new IllegalArgumentException("extent=" + extent);
        }
        nextSheetCacheExtent = extent;
    }

    /**
     * Returns the value of {@link #setContinuousScrollNextSheetCacheExtent(int)}.
     *
     * @return Preloading extent.
     * @see #setContinuousScrollNextSheetCacheExtent(int)
     */
    public int getContinuousScrollNextSheetCacheExtent() {
        return nextSheetCacheExtent;
    }

    /**
     * Sets the texture of LoadIndicator.
     *
     * @param frames Texture of LoadIndicator animation.<br>
     *               Specify null if the animation is not required.
     * @see #setLoadIndicator(Bitmap[], int)
     * @see #getLoadIndicator()
     */
    public void setLoadIndicator(@Nullable Bitmap[] frames) {
        setLoadIndicator(frames, 3);
    }

    /**
     * Sets the texture of LoadIndicator.
     *
     * @param frames Texture of LoadIndicator animation.<br>
     *               Specify null if the animation is not required.
     * @param fps    Animation speed.
     * @see #setLoadIndicator(Bitmap[])
     * @see #getLoadIndicator()
     */
    public void setLoadIndicator(@Nullable Bitmap[] frames, int fps) {
        // The old textures are queued for recycling on the render thread before the field is
        // replaced, so the new frames never share them.
        queueRecycleTextures(loadIndicator);

        if (frames == null) {
            loadIndicator = null;
            requestRedraw();
        } else {
            loadIndicator = new LoadIndicator(frames, fps);
            // Loading ends with a redraw. The null branch redraws directly instead.
            queueLoadTextures(loadIndicator);
        }
    }

    /**
     * Returns the LoadIndicator passed to {@link #setLoadIndicator(Bitmap[])}.
     *
     * @return Texture of LoadIndicator animation
     * @see #setLoadIndicator(Bitmap[])
     */
    @Nullable
    public LoadIndicator getLoadIndicator() {
        return loadIndicator;
    }

    /**
     * Sets the blank page model.
     *
     * @param pageData Array of blank page data.
     * @see #getBlankPageData()
     */
    public void setBlankPageData(@Nullable BlankPage[] pageData) {
        blankPageData = pageData;
    }

    /**
     * Returns the model passed to {@link #setBlankPageData(BlankPage[])}.
     *
     * @return Array of blank page data
     * @see #setBlankPageData(BlankPage[])
     */
    @Nullable
    public BlankPage[] getBlankPageData() {
        return blankPageData;
    }

    /**
     * Returns the ImageLoader that is used internally.
     *
     * @return ImageLoader
     */
    @NonNull
    public ImageLoader getLoadExecutor() {
        return loadExecutor;
    }

    /**
     * Returns the book set to this view.
     *
     * @return The book, or null if no book is set.
     */
    @Nullable
    public Book getBook() {
        final PageLayout layout = pager;
        return layout != null ? layout.getBook() : null;
    }

    /**
     * Returns the key of the page at the specified index.
     *
     * @param pageIndex The index of the page.
     * @return The key corresponding to the page index.<br>
     *         It returns null if the pager is not initialized.
     * @see #setCurrentPageByCfi(String)
     */
    public String getPageCfi(int pageIndex) {
        return pager == null ? null : pager.getPageKey(pageIndex);
    }

    /**
     * The passed key of page will be set as the current page.
     *
     * @param cfi A key of the page.
     * @see #getPageCfi(int)
     */
    public void setCurrentPageByCfi(String cfi) {
        if (pager == null) {
            return;
        }

        final int cfiPageIndex = pager.findPageIndexById(cfi);
        if (cfiPageIndex != -1) {
            pager.onPageSelected(cfiPageIndex);
        }
        requestRedraw();
    }

    /**
     * Returns the location of the page at the specified index.
     *
     * @param pageIndex The index of the page.
     * @return The location corresponding to the page index.<br>
     *         It returns null if the pager is not initialized.
     */
    public String getPageKey(int pageIndex) {
        return pager == null ? null : pager.getPageLocation(pageIndex);
    }

    /**
     * Returns index of the page with specified key.
     *
     * @param cfi of the page.
     * @return The index of the page.
     *         It returns -1 if the key does not exist
     *         or pages have not yet initialized.
     */
    public int getPageIndexByCfi(String cfi) {
        if (cfi == null) {
            throw new IllegalArgumentException("cfi is null");
        }
        return pager == null ? -1 : pager.findPageIndexById(cfi);
    }

    /**
     * Returns index of the page with specified location.
     *
     * @param location of the page.
     * @return The index of the page.
     *         It returns -1 if the location does not exist
     *         or pages have not yet initialized.
     */
    public int getPageIndexByLocation(String location) {
        if (location == null) {
            throw new IllegalArgumentException("location is null");
        }
        return pager == null ? -1 : pager.findPageIndexByLocation(location);
    }

    /**
     * Returns the indexes of the pages connected to the current sheet.
     *
     * @return The indexes, or null if no book is set.
     */
    @Nullable
    public List<Integer> getConnectedPageIndexes() {
        return pager == null ? null : pager.getVisibleSheetIndices();
    }

    /**
     * Returns the page status at {@code (viewX, viewY)} for this view.
     * Returns null if no book is set.
     *
     * @return The page status at the position.
     */
    public PageStatus getPageStatusAt(float viewX, float viewY) {
        return pager == null ? null : pager.findPageInfoAt(viewX, viewY);
    }

    /**
     * Returns the page index to display.
     *
     * @return The index of current page, or 0 if no book is set.
     * @see #setCurrentPageByCfi(String)
     * @see #getPageCount()
     */
    public int getCurrentPageIndex() {
        return pager == null ? 0 : pager.getPageIndex();
    }

    /**
     * Returns the page indexes to display.
     *
     * @return The indexes of current pages, or null if no book is set.
     * @see #getCurrentPageIndex()
     * @see #setLayoutMode(boolean, ScaleType)
     */
    @Nullable
    public List<Integer> getCurrentPageIndexes() {
        return pager == null ? null : pager.getVisiblePageIndices();
    }

    /**
     * Gets pages information of current displayed.
     *
     * @return The information of pages.
     *         Null if the view does not have a book.
     */
    @Nullable
    public List<PageStatus> getCurrentPageStatuses() {
        return pager == null ? null : pager.getVisiblePageInfos();
    }

    /**
     * Returns the number of pages.
     *
     * @return The number of pages in this book, including blank pages.
     */
    public int getPageCount() {
        return pager == null ? 0 : pager.getItemCount();
    }

    /**
     * Returns the number of pages.
     *
     * @return The number of pages in this book, not including blank pages.
     */
    public int getPageCountWithoutBlankPage() {
        return pager == null ? 0 : pager.getRealSheetCount();
    }

    /**
     * Returns whether or not a scroll or zoom animation is running.
     *
     * @return true if animating.
     */
    public boolean isAnimating() {
        // This covers both the page scroller and the zoom animation. While either runs,
        // requestRedraw leaves drawing to the animation.
        return !scroller.isFinished() || zoomPanAnimator.isAnimating();
    }

    /**
     * Returns whether or not this is in landscape.
     *
     * @return true if width greater than height.
     */
    public boolean isLandscape() {
        return getWidth() > getHeight();
    }

    /**
     * Returns whether or not the scroll position is at the end boundary.
     *
     * @return false if the pager is not ready.
     */
    public final boolean isAtEndBoundary() {
        final PageLayout layout = pager;
        if (!isPagerReady(layout)) {
            return false;
        }

        // In reversed horizontal layouts, the end of the book lies at the minimum X scroll.
        if (isVerticalScroll()) {
            return layout.getPositionY() >= layout.getMaxScrollY();
        } else if (layout.isReversed()) {
            return layout.getPositionX() <= layout.getMinScrollX();
        } else {
            return layout.getPositionX() >= layout.getMaxScrollX();
        }
    }

    /**
     * Returns whether or not the scroll position is at the start boundary.
     *
     * @return false if the pager is not ready.
     */
    public final boolean isAtStartBoundary() {
        final PageLayout layout = pager;
        if (!isPagerReady(layout)) {
            return false;
        }

        if (isVerticalScroll()) {
            return layout.getPositionY() <= layout.getMinScrollY();
        } else if (layout.isReversed()) {
            return layout.getPositionX() >= layout.getMaxScrollX();
        } else {
            return layout.getPositionX() <= layout.getMinScrollX();
        }
    }

    /**
     * Returns whether or not a drag is locked to its dominant axis.
     *
     * @return true if the scroll direction is locked.
     */
    public boolean getLockScrollDirection() {
        return this.lockScrollDirection;
    }

    /**
     * Returns whether or not "Flick"-like gestures are allowed for this view.
     *
     * @return true if "Flick"-like gestures are allowed for this view.
     */
    public final boolean allowsFlick() {
        final PageChangingGesture style = this.pageChangingGesture;
        return style == PageChangingGesture.FLICK_AND_SWIPE ||
                style == PageChangingGesture.FLICK;
    }

    /**
     * Returns whether or not "Swipe"-like gestures are allowed for this view.
     *
     * @return true if "Swipe"-like gestures are allowed for this view.
     */
    public final boolean allowsSwipe() {
        final PageChangingGesture style = this.pageChangingGesture;
        return style == PageChangingGesture.FLICK_AND_SWIPE ||
                style == PageChangingGesture.SWIPE;
    }

    /**
     * Returns whether or not the movement mainly follows the page progression axis.
     *
     * @return true if the movement is mostly along the scroll direction.
     */
    public boolean isPageTurnDirection(float velocityX, float velocityY) {
        final float absVelX = Math.abs(velocityX);
        final float absVelY = Math.abs(velocityY);

        // Equal speeds on both axes count as not along the page-turn axis.
        return isVerticalScroll() ? absVelX < absVelY : absVelX > absVelY;
    }

    /**
     * Returns whether or not the display scale of the page is zoomed.
     *
     * @return true if the page is zoomed.<br>
     *         false if the scale at 1.0.
     * @see #zoomTo(float, float, float, boolean)
     */
    public boolean isZoomed() {
        final PageLayout layout = pager;
        // Any scale other than exactly 1.0 counts as zoomed.
        return isPagerReady(layout) && layout.getSheetScale() != 1.0f;
    }

    /**
     * Returns whether or not the {@link PageTransition#SCROLL} is specified to
     * the page transition animation.
     *
     * @return true if set to the continuous scroll.
     * @see #setPageTransitionAnimation(PageTransition)
     * @see #setVerticalScroll(boolean)
     */
    public boolean isContinuousScroll() {
        return pageTransitionAnimation == PageTransition.SCROLL;
    }

    /**
     * Returns whether or not this view shows pages in scroll direction.
     *
     * @return true if shows pages from top direction to bottom direction.
     * @see #setVerticalScroll
     */
    public boolean isVerticalScroll() {
        return verticalScroll;
    }

    /**
     * Returns whether or not gutter is enabled.
     *
     * @return true if gutter is enabled.
     * @see #setGutterEnabled(boolean)
     */
    public boolean isGutterEnabled() {
        return gutterEnabled;
    }

    /**
     * Returns whether or not this view is showing a double
     * pages as one sheet.
     *
     * @return true if two pages show as a book.
     * @see #setSpreadMode(boolean)
     */
    public boolean isPagingSpread() {
        // Spreads need spread mode and a scale type other than FIT_WIDTH. In continuous scroll
        // they additionally need horizontal scrolling in landscape.
        return spreadMode &&
                scaleType != ScaleType.FIT_WIDTH &&
                (!isContinuousScroll() || !isVerticalScroll() && isLandscape());
    }

    /**
     * Returns whether or not the page transition is disabled.
     *
     * @return true if "NONE" is specified to the {@link #setPageTransitionAnimation}.
     */
    public final boolean isNoTransition() {
        return pageTransitionAnimation == PageTransition.NONE;
    }

    /**
     * Returns the current displaying style of page.
     *
     * @return Current style.
     */
    @NonNull
    public PageDrawingStyle getPageDrawingStyle() {
        return pageDrawingStyle;
    }

    /**
     * Returns the current scale mode of this view.<br>
     * During continuous scroll the value depends on the scroll direction
     * and the orientation.
     *
     * @return The current scale mode.
     * @see #setLayoutMode(boolean, ScaleType)
     */
    @NonNull
    public ScaleType getScaleType() {
        // In continuous scroll, the configured scale type is ignored. The axis and the orientation
        // decide it instead.
        if (!isContinuousScroll()) {
            return scaleType;
        } else if (isVerticalScroll()) {
            return ScaleType.FIT_WIDTH;
        } else if (isLandscape()) {
            return ScaleType.FIT_HEIGHT;
        } else {
            return ScaleType.FIT_CENTER;
        }
    }

    /**
     * Returns the direction of page progression for this view.<br>
     * When a vertical scroll is specified by {@link #setVerticalScroll(boolean)},
     * this method return the value {@link ProgressionDirection#TOP_TO_BOTTOM}.<br>
     * Else, the direction depends on the book.
     *
     * @return The direction of page progression.
     */
    @NonNull
    public ProgressionDirection getProgressionDirection() {
        if (isVerticalScroll()) {
            return ProgressionDirection.TOP_TO_BOTTOM;
        }

        final PageLayout layout = pager;
        // This assumes that a pager always has a book.
        return layout != null && layout.getBook().isRightToLeft() ?
                ProgressionDirection.RIGHT_TO_LEFT :
                ProgressionDirection.LEFT_TO_RIGHT;
    }

    /**
     * Returns the link at {@code (viewX, viewY)} for this view.
     *
     * @return The link, or null if no book is set.
     */
    public LinkBox.Link getLinkAt(float viewX, float viewY) {
        return (pager == null ? null : pager.findLinkAt(viewX, viewY));
    }

    /**
     * Returns whether or not a book is set but its pager is not ready yet.
     *
     * @return true if the pager is loading.
     */
    public boolean isPagerLoading() {
        return pager != null && !pager.isReady();
    }

    /**
     * Returns whether or not keep scale is on.
     *
     * @return true if keep scale is on.
     */
    public boolean isKeepScale() {
        return keepScale;
    }

    /**
     * Gets the distance between each page.
     *
     * @return The distance between adjacent pages in pixels.
     * @see #setPageGap(int)
     */
    public int getPageGap() {
        return pageGap;
    }

    /**
     * Gets the time to slide pages with animation.
     *
     * @return The time in milliseconds.
     * @see #setSlideAnimationDuration(int)
     */
    public int getSlideAnimationDuration() {
        return slideAnimationDuration;
    }

    /**
     * Returns the maximum zoom percentage.
     *
     * @return The maximum magnification.
     * @see #setMaxScale(float)
     * @see #zoomTo(float, float, float, boolean)
     */
    public float getMaxScale() {
        return maxScale;
    }

    /**
     * Returns the current scale.
     *
     * @return The current scale.
     * @see #zoomTo(float, float, float, boolean)
     */
    public float getZoomScale() {
        final PageLayout layout = pager;
        return isPagerReady(layout)
                ? layout.getSheetScale()
                : 1.0f;
    }

    /**
     * Returns the color passed to {@link #setPageLayoutAreaBackgroundColor(int)}.
     *
     * @return The background color.
     * @see #setBackgroundColor(int)
     */
    @ColorInt
    public int getPageLayoutAreaBackgroundColor() {
        return pageLayoutAreaBackgroundColor;
    }

    /**
     * Returns the current {@link #setPageTransitionAnimation(PageTransition)}.
     *
     * @return The page transition animation of this view.
     * @see #getPageTransitionThreshold()
     */
    @NonNull
    public PageTransition getPageTransitionAnimation() {
        return pageTransitionAnimation;
    }

    /**
     * Specifies how to change the page on this view.
     *
     * @return How to change pages.
     */
    @NonNull
    public PageChangingGesture getPageChangingGesture() {
        return pageChangingGesture;
    }

    /**
     * Gets the scroll threshold value.
     *
     * @return Percentage of page scrolling to jump to the next page.
     * @see #setPageTransitionThreshold(float)
     * @see #getPageTransitionAnimation()
     */
    @FloatRange(from = 0, to = 1, fromInclusive = false, toInclusive = false)
    public float getPageTransitionThreshold() {
        return slideController.getThreshold();
    }

    /**
     * Returns the {@link PageLayout} used for page display.
     *
     * @return The pager of this view. Null if a book isn't set to this view.
     */
    @Nullable
    public PageLayout getPager() {
        return pager;
    }

    /**
     * Returns the color passed to {@link #setLinkRectColor(int)}.
     *
     * @return The link highlight color.
     * @see #setLinkRectColor(int)
     */
    @ColorInt
    public int getLinkRectColor() {
        return linkRectHighlight.getColor();
    }

    /**
     * Returns the notifier for changes in the drawing area.
     *
     * @see #setOnDrawingAreaChangedListener(OnDrawingAreaChangedListener)
     */
    @NonNull
    public DrawingAreaChangedNotifier getOnDrawingAreaChangedNotifier() {
        return onDrawingAreaChangedNotifier;
    }

    /**
     * Returns the notifier for completed page manipulations.
     *
     * @see #setPageManipulationCompleteListener(PageManipulationCompleteListener)
     */
    @NonNull
    public PageManipulationCompleteNotifier getPageManipulationCompleteNotifier() {
        return pageManipulationCompleteNotifier;
    }

    /**
     * Sets the gap(padding) between pages.
     *
     * @param pageGap [unit: px] Margin to be inserted between adjacent pages.<br>
     *                If the value is set to 0 will set no margin.
     * @see #getPageGap()
     */
    public void setPageGap(int pageGap) {
        if (pageGap < 0) {
            throw new IllegalArgumentException("page gap = " + pageGap);
        }

        // Setting the same gap again skips the relayout.
        if (pageGap == this.pageGap) {
            return;
        }

        this.pageGap = pageGap;

        if (pager != null) {
            pager.relayout(true);
        }
    }

    /**
     * Sets the percentage of movement to jump to the next page.<br>
     * The value is only used when the transition is not continuous scroll.
     *
     * @param threshold Percentage of page scrolling to jump to the next page.<br>
     *                  Represented as a fraction per page and is in the range
     *                  "0.0 to 1.0 (excluding)". The default value is 0.5.
     * @see #getPageTransitionThreshold()
     * @see #setPageTransitionAnimation(PageTransition)
     */
    public void setPageTransitionThreshold(
            @FloatRange(from = 0.0, to = 1.0, fromInclusive = false, toInclusive = false)
            float threshold) {
        // The range is not checked here. The value is used as given in finishSlide.
        slideController.setThreshold(threshold);
    }

    /**
     * Requests an access scroll to the page with the passed location.
     *
     * @param key       The location of the page.
     * @param scaleType The scale of page according to screen presets.
     * @see OnAccessScrollListener#onAccessScroll(String, boolean, boolean)
     * @see #setOnAccessScrollListener(OnAccessScrollListener)
     */
    public void requestPageScale(String key, ScaleType scaleType) {
        pendingAccessRequests.request(key, scaleType);
    }

    /**
     * Sets whether or not to enable gutter.
     *
     * @param enable true if gutter will be enabled.
     * @see #isGutterEnabled()
     */
    public void setGutterEnabled(boolean enable) {
        gutterEnabled = enable;
        requestRedraw();
    }

    /**
     * Sets the maximum valid scale.
     *
     * @param maxScale Maximum zoom ratio. Must be 1.0 or greater.
     * @see #zoomTo(float, float, float, boolean)
     * @see #getMaxScale()
     */
    public void setMaxScale(@FloatRange(from = 1.0) float maxScale) {
        if (maxScale < 1.0f) {
            throw new IllegalArgumentException("scale=" + maxScale);
        }

        // The current zoom is not clamped here. The new limit applies from the next zoom or pinch.
        this.maxScale = maxScale;
    }

    /**
     * Sets whether or not to keep the scale.
     *
     * @param keepScale    true if keep scale enabled
     * @see #isKeepScale()
     */
    public void setKeepScale(boolean keepScale) {
        if (keepScale != this.keepScale) {
            this.keepScale = keepScale;
            if (pager != null) {
                pager.relayout(true);
            }
        }
    }

    /**
     * Sets the time to slide pages with animation.
     *
     * @param duration [unit: ms] The time in milliseconds.
     * @see #getSlideAnimationDuration()
     */
    public void setSlideAnimationDuration(@IntRange(from = 0) int duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("duration=" + duration);
        }

        this.slideAnimationDuration = duration;
    }

    /**
     * Sets the page transition animation.
     *
     * @param pageTransition Specifying {@link PageTransition#SCROLL}
     *                       enables the continuous scroll.<br>
     *                       This argument is not allowed to be null.
     * @see #setVerticalScroll(boolean)
     * @see #isContinuousScroll()
     * @see #getPageTransitionAnimation()
     */
    public void setPageTransitionAnimation(@NonNull PageTransition pageTransition) {
        if (pageTransition == null) {
            throw new IllegalArgumentException("animation is null");
        }

        if (pageTransition == pageTransitionAnimation) {
            return;
        }

        pageTransitionAnimation = pageTransition;

        if (pager != null) {
            pager.relayout(true);
        }
    }

    /**
     * Sets the current displaying style of page.
     *
     * @param drawingStyle Style.
     */
    public void setPageDrawingStyle(@NonNull PageDrawingStyle drawingStyle) {
        pageDrawingStyle = drawingStyle;
        requestRedraw();
    }

    /**
     * How to change the page on this view.
     *
     * @param gesture How to change the page.<br>
     *                This argument is not allowed to be null.<br>
     */
    public void setPageChangingGesture(@NonNull PageChangingGesture gesture) {
        pageChangingGesture = gesture;
    }

    /**
     * Sets the background color of this view.
     *
     * @param color An ARGB color this view fills the background with.
     */
    @Override
    public void setBackgroundColor(@ColorInt int color) {
        backgroundColor = color;
        requestRedraw();
    }

    /**
     * Sets the background color of page display area.<br>
     * This color is used while no pages are drawn and the drawing style
     * is not {@link PageDrawingStyle#ALL_AT_ONCE}.
     *
     * @param color An ARGB color this area fills the background with.
     * @see #setBackgroundColor(int)
     * @see #getPageLayoutAreaBackgroundColor()
     */
    public void setPageLayoutAreaBackgroundColor(@ColorInt int color) {
        pageLayoutAreaBackgroundColor = color;
        requestRedraw();
    }

    /**
     * Sets the color of link area highlight.
     *
     * @param color ARGB color
     * @see #getLinkRectColor()
     */
    public void setLinkRectColor(@ColorInt int color) {
        linkRectHighlight.setColor(color);
    }

    /**
     * Sets whether or not a drag is locked to its dominant axis.
     */
    public void setLockScrollDirection(boolean lock) {
        this.lockScrollDirection = lock;
    }

    /**
     * Sets whether or not to show a double pages as one sheet.<br>
     * This method is equivalent to call
     * {@link #setLayoutMode(boolean, ScaleType) setLayoutMode(spread, scaleType)}.
     *
     * @param spread   true if activates spread display.
     * @see #setLayoutMode(boolean, ScaleType)
     * @see #isPagingSpread()
     */
    public void setSpreadMode(boolean spread) {
        setLayoutMode(spread, scaleType);
    }

    /**
     * Sets the spread mode and the scale type.
     *
     * @param spread    true if activates spread display
     * @param scaleType How scale pages
     * @see #setScaleType(ScaleType)
     * @see #setSpreadMode(boolean)
     * @see #isPagingSpread()
     * @see #getScaleType()
     */
    public void setLayoutMode(boolean spread, @NonNull ScaleType scaleType) {
        if (scaleType == null) {
            throw new IllegalArgumentException("scaleType is null");
        }

        if (spreadMode == spread && this.scaleType == scaleType) {
            return;
        }

        this.spreadMode = spread;
        this.scaleType = scaleType;

        if (pager != null) {
            pager.relayout(true);
        }
    }

    /**
     * Sets how to zoom in pages.
     *
     * @param scaleType An enum to specify the initial scale.
     * @see ScaleType
     * @see #setLayoutMode(boolean, ScaleType)
     * @see #isPagingSpread()
     * @see #getScaleType()
     */
    public void setScaleType(@NonNull ScaleType scaleType) {
        setLayoutMode(spreadMode, scaleType);
    }

    /**
     * Sets the direction of scrolling.<br>
     * A horizontal scroll will be used if you specify false.<br>
     * A vertical scroll will be used if you specify true.
     *
     * @param enabled true if the scroll will be treated as a vertical scroll.
     * @see #isContinuousScroll()
     * @see #setPageTransitionAnimation(PageTransition)
     */
    public void setVerticalScroll(boolean enabled) {
        if (verticalScroll != enabled) {
            verticalScroll = enabled;
            if (pager != null) {
                pager.relayout(true);
            }
        }
    }

    /**
     * Sets the listener which is invoked when page indexes to be displayed
     * on this view has changed.
     *
     * @param listener Listener for page change events.<br>
     *                 No event will be invoked without listener.
     * @see #setContent(Book)
     */
    public void setOnPageChangedListener(@Nullable OnPageChangedListener listener) {
        pageChangedListener = listener;
    }

    /**
     * Sets the pinch gesture listener.
     *
     * @see #getZoomScale()
     */
    public void setPinchGestureListener(@Nullable PinchGestureListener listener) {
        this.pinchGestureListener = listener;
    }

    /**
     * Sets the listener to be invoked when the drawing area changed.
     *
     * @param listener An event will not occur if the argument is null.
     * @see #getOnDrawingAreaChangedNotifier()
     */
    public void setOnDrawingAreaChangedListener(@Nullable OnDrawingAreaChangedListener listener) {
        drawingAreaChangedListener = listener;
        // The reset lets the new listener receive the current area on the next change check.
        onDrawingAreaChangedNotifier.reset();
    }

    /**
     * Sets the listener in order to receive completed page manipulations.
     *
     * @see PageManipulationCompleteListener
     * @see #getPageManipulationCompleteNotifier()
     */
    public void setPageManipulationCompleteListener(
            @Nullable PageManipulationCompleteListener listener) {
        pageManipulationCompleteListener = listener;
        // The reset makes the next notification report a zoom change to the new listener.
        pageManipulationCompleteNotifier.reset();
    }

    /**
     * Sets the listener in order to receive touch events on this view.
     *
     * @see TapEventListener
     */
    public void setTapEventListener(@Nullable TapEventListener listener) {
        tapEventListener = listener;
    }

    /**
     * Registers a callback to be invoked to receive drawing status.
     *
     * @param listener Listeners to receive events.<br>
     *                 Can be removed by specifying null.<br>
     */
    public void setOnDrawListener(@Nullable OnDrawListener listener) {
        drawListener = listener;
    }

    /**
     * Registers a callback to be invoked when the viewer stage changes.
     *
     * @param listener Listeners to receive events.<br>
     *                 Can be removed by specifying null.<br>
     */
    public void setViewerStageChangeListener(@Nullable ViewerStageChangeListener listener) {
        viewerStageChangeListener = listener;
    }

    /**
     * Register a callback to be invoked to request access scroll.
     *
     * @param listener Listeners to request scrolling.
     * @see #setContent(Book)
     * @see #requestPageScale(String, ScaleType)
     */
    public void setOnAccessScrollListener(@Nullable OnAccessScrollListener listener) {
        accessScrollListener = listener;
    }

    /**
     * Sets the error image shown on a page that failed to load, using the first image.
     *
     * @param pageIndex Index of page to draw the error image on.
     * @see #setErrorImage(int, int)
     * @see #clearErrorImage(int)
     * @see #clearAllErrorImages()
     */
    public void setErrorImage(int pageIndex) {
        setErrorImage(pageIndex, 0);
    }

    /**
     * Sets the error image shown on a page that failed to load.
     *
     * @param pageIndex      Index of page to draw the error image on.
     * @param errorImageType Index of the image passed to {@link #setErrorImages(Bitmap[])}.
     * @see #setErrorImage(int)
     * @see #clearErrorImage(int)
     * @see #clearAllErrorImages()
     */
    public void setErrorImage(int pageIndex, int errorImageType) {
        // Without a pager or with a negative page, the call does nothing. A null errorImages array
        // throws, even though that is a valid state after setErrorImages(null).
        if (pager == null || pageIndex < 0) {
            return;
        }

        if (errorImages == null) {
            throw new IllegalArgumentException("ErrorImages=null");
        }

        if (errorImageType >= errorImages.length) {
            throw new IllegalArgumentException("ErrorImages.length=" + errorImages.length + ", imageIndex=" + errorImageType);
        }

        pager.setTileAt(pageIndex, errorImages[errorImageType]);
        requestRedraw();
    }

    /**
     * Replaces all error images with the passed images and clears the
     * error images of the current pages.
     *
     * @param errorImageBitmaps The images, or null to remove them.
     * @see #setErrorImage(int, int)
     * @see #clearErrorImage(int)
     * @see #clearAllErrorImages()
     */
    public void setErrorImages(@Nullable Bitmap[] errorImageBitmaps) {
        queueRecycleTextures(errorImages);

        if (errorImageBitmaps == null) {
            errorImages = null;
            requestRedraw();
        } else {
            // An empty array is rejected. Pass null to remove the images instead.
            if (errorImageBitmaps.length == 0) {
                throw new IllegalArgumentException("length of bitmaps is 0");
            }

            final ErrorImage[] images = new ErrorImage[errorImageBitmaps.length];
            for (int i = 0; i < errorImageBitmaps.length; i++) {
                images[i] = new ErrorImage(errorImageBitmaps[i]);
            }

            errorImages = images;
            queueLoadTextures(errorImages);
        }

        // Only the pages currently shown are cleared. Pages elsewhere keep their tiles.
        clearAllErrorImages();
    }

    /**
     * Returns the index of the passed error image.
     *
     * @return The index, or -1 if not found.
     */
    /** The key of the page marked by the reader's text highlight, or null. */
    public String pageHighlightKey;

    public boolean hasPageHighlight() {
        return pageHighlightKey != null;
    }

    /** Marks the page with the given key (null clears the mark) and redraws. */
    public void setPageHighlight(String key) {
        pageHighlightKey = key;
        requestRedraw();
    }

    /**
     * Whether the pager uploads error-image textures while drawing: only when error images are set.
     */
    public boolean shouldUploadTextures() {
        return errorImages != null;
    }

    public int indexOfErrorImage(ErrorImage image) {
        final ErrorImage[] images = errorImages;
        if (image != null && images != null) {
            for (int i = 0; i < images.length; i++) {
                if (image == images[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Remove the error image of a page.
     *
     * @param pageIndex Index of page to clear error image.
     * @see #setErrorImage(int, int)
     * @see #clearAllErrorImages()
     */
    public void clearErrorImage(int pageIndex) {
        if (pager != null && pageIndex >= 0) {
            pager.setTileAt(pageIndex, null);
            requestRedraw();
        }
    }

    /**
     * Remove the error images of all current pages.
     *
     * @see #setErrorImage(int, int)
     * @see #clearErrorImage(int)
     */
    public void clearAllErrorImages() {
        List<Integer> pages = getCurrentPageIndexes();
        if (pages != null) {
            for (int p : pages) {
                clearErrorImage(p);
            }
        }
    }

    /**
     * Stops the page loading and closes the pager.
     *
     * @see #setContent(Book)
     */
    public void releaseBook() {
        // Pending loads are cancelled before the pager is closed.
        loadExecutor.cancelAll();
        closePager();
    }

    /**
     * Relayouts the pager after resetting it.
     */
    public void resetPager() {
        final PageLayout layout = pager;
        if (layout == null) {
            return;
        }
        layout.initItems();
        layout.relayout(true);
    }

    /**
     * Adds a listener to listen for errors in this view.
     */
    public void addErrorListener(ErrorListener listener) {
        errorListeners.add(listener);
    }

    /**
     * Notifies the listeners that an error occurred in the layout.
     *
     * @param error      occurred.
     * @param pageIndex  Index of the error occurred layout.
     */
    public void notifyError(CgvError error, int pageIndex) {
        for (ErrorListener e : errorListeners) {
            e.onError(error, pageIndex);
        }
    }

    /**
     * Defers or immediately runs the action to be executed after a page turn animation.
     *
     * @see #scrollToPage(int, int)
     */
    public final void deferOrRun(boolean needAnimation, Runnable onDone) {
        if (onDone != null) {
            if (needAnimation) {
                // Only one action can wait at a time. Deferring another replaces the earlier one,
                // which then never runs.
                scrollEndAction = onDone;
            } else {
                onDone.run();
            }
        }
    }

    /**
     * Posts events to notifies the viewer stage has changed.
     *
     * @param stage current stage of viewer.<br>
     * @see #dispatchStage
     * @see #setViewerStageChangeListener
     */
    public void postStage(final ViewerStage stage) {
        // The pager is captured at post time, and dispatchStage ignores the stage if another book
        // has been opened since.
        final PageLayout currentPager = pager;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatchStage(currentPager, stage);
            }
        });
    }

    /**
     * Dispatches a viewer stage to listener if the pager is still the current one.
     *
     * @param stage that viewer status has changed.<br>
     * @see #postStage
     * @see #setViewerStageChangeListener
     */
    public final void dispatchStage(PageLayout source, ViewerStage stage) {
        final ViewerStageChangeListener listener = viewerStageChangeListener;
        if (listener != null && source == pager) {
            listener.onStageChanged(stage);
        }
    }

    /**
     * Sets the current displaying page.<br>
     * Does nothing if no book is set.
     *
     * @param pageIndex Index of page to display.<br>
     * @see #setContent(Book, int)
     */
    public void jumpToPage(int pageIndex) {
        if (pager == null) {
            return;
        }

        // interrupt scroll.
        abortScroll();
        cancelZoomAnimation();

        pager.onPageSelected(pageIndex);

        onDrawingAreaChangedNotifier.notifyIfChanged();
    }

    /**
     * Starts a fling with the passed velocity.
     *
     * @param x Velocity along X.
     * @param y Velocity along Y.
     */
    public void startFling(float x, float y) {
        final PageLayout layout = pager;
        if (!isPagerReady(layout)) {
            return;
        }

        if (isContinuousScroll()) {
            absoluteScroll = false;
            // Continuous flings are bounded by the scroll range of the whole book.
            scroller.fling(
                    (int) layout.getPositionX(),
                    (int) layout.getPositionY(),
                    (int) x,
                    (int) y,
                    (int) layout.getMinScrollX(),
                    (int) layout.getMaxScrollX(),
                    (int) layout.getMinScrollY(),
                    (int) layout.getMaxScrollY());
        } else {
            absoluteScroll = true;
            // Paged flings move the current sheet itself. Its position is bounded between the end
            // offset and 0, so the sheet cannot leave its own extent.
            scroller.fling(
                    (int) layout.getCurrentSheetLeft(),
                    (int) layout.getCurrentSheetTop(),
                    (int) x,
                    (int) y,
                    (int) layout.getEndOffsetX(),
                    0,
                    (int) layout.getEndOffsetY(),
                    0);

        }
        postInvalidateOnAnimation();
    }

    /**
     * Scroll to the passed page index.
     *
     * @param pageIndex index of page to display.
     * @param duration  The duration of the animation, in milliseconds.
     * @return true if the view is scrolling to the passed page.
     */
    public boolean scrollToPage(int pageIndex, int duration) {
        final PageLayout layout = pager;

        if (!isPagerReady(layout)) {
            return false;
        }

        // These are scroll positions, not sheet positions, so computeScroll applies them as
        // deltas.
        startScroll(
                (int) layout.getPositionX(),
                (int) layout.getPositionY(),
                (int) layout.getSheetOffset(pageIndex),
                (int) layout.getSheetOffsetY(pageIndex),
                duration,
                false);

        return true;
    }

    public boolean turnPage(final Runnable doneAction) {
        final PageLayout layout = pager;
        if (layout == null) {
            if (doneAction != null) {
                doneAction.run();
            }
            return false;
        }

        // The direction is taken from isReversed(), so in the same reading order this turns the
        // opposite way to turnPageOpposite.
        return turnPageWithDirection(layout.isReversed(), doneAction);
    }

    public boolean turnPageWithDirection(boolean next, final Runnable doneAction) {
        final PageLayout layout = pager;
        // While another scroll or zoom animation runs, no turn starts, and the done action runs
        // immediately.
        if (!isPagerReady(layout) || isAnimating()) {
            deferOrRun(false, doneAction);
            return false;
        }

        boolean result = false;

        if (isContinuousScroll()) {
            int nextIndex = layout.getCurrentSheetIndex() + (next ? 1 : -1);

            // In continuous mode, a turn is refused past the last sheet, or when it would move
            // forward while at the end boundary. Such a refusal is reported as reaching the end.
            if (nextIndex >= layout.getSheetCountForLayout() || next && isAtEndBoundary()) {
                deferOrRun(false, doneAction);
                notifyEndReached(false);
                return false;
            }
            if (nextIndex < 0 || !next && isAtStartBoundary()) {
                deferOrRun(false, doneAction);
                notifyStartReached(false);
                return false;
            }

            if (layout.isValidSheetIndex(nextIndex)) {
                startScroll(
                        (int) layout.getPositionX(),
                        (int) layout.getPositionY(),
                        (int) (isVerticalScroll()
                                ? layout.getPositionX()
                                : layout.getSheetX(nextIndex, next)),
                        (int) (isVerticalScroll()
                                ? layout.getSheetY(nextIndex, next)
                                : layout.getPositionY()),
                        slideAnimationDuration,
                        false);
                result = true;
            }
        } else {
            int nextPageIndex = layout.getCurrentSheetIndex() + (next ? 1 : -1);
            if (nextPageIndex >= layout.getSheetCountForLayout()) {
                deferOrRun(false, doneAction);
                notifyEndReached(false);
                return false;
            } else if (nextPageIndex < 0) {
                deferOrRun(false, doneAction);
                notifyStartReached(false);
                return false;
            }

            int animationDuration = isNoTransition() ? 0 : slideAnimationDuration;
            result = scrollToPage(nextPageIndex, animationDuration);
            if (result) {
                // Move the sheet to the page boundary before the animation starts.
                if (isVerticalScroll()) {
                    // The sheet is placed at the edge it leaves from, and centring is disabled.
                    // The slide then starts from a boundary rather than from a zoomed pan
                    // position.
                    layout.applyScrollPosition(layout.getCurrentSheetLeft(), next ? layout.getEndOffsetY() : 0f, true);
                } else {
                    float offsetX = next && layout.isReversed() || !next && !layout.isReversed()
                            ? 0
                            : layout.getEndOffsetX();
                    layout.applyScrollPosition(offsetX, layout.getCurrentSheetTop(), true);
                }
                layout.setCenterSheetEnabled(false);
                requestRender();
            }
        }
        // The done action waits for the scroll to finish only when a scroll actually started.
        deferOrRun(result, doneAction);

        return result;
    }

    public boolean turnToNextPage(final Runnable doneAction) {
        return turnPageWithDirection(true, doneAction);
    }

    public boolean turnToPreviousPage(final Runnable doneAction) {
        return turnPageWithDirection(false, doneAction);
    }

    public boolean turnPageOpposite(final Runnable doneAction) {
        final PageLayout layout = pager;
        if (layout == null) {
            if (doneAction != null) {
                doneAction.run();
            }
            return false;
        }

        return turnPageWithDirection(!layout.isReversed(), doneAction);
    }

    /**
     * Immediately stops a scroll in progress.
     */
    public void abortScroll() {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
    }

    /**
     * Scrolls the pages by the passed delta.
     *
     * @param x The amount of scrolling along X in pixels.
     * @param y The amount of scrolling along Y in pixels.
     */
    public void scrollBy(float x, float y) {
        final PageLayout layout = pager;
        if (!isPagerReady(layout)) {
            return;
        }
        layout.scrollBy(x, y);
        layout.disableSheets();
        requestRender();
    }

    /**
     * Starts a scroll animation between the passed positions.
     *
     * @param startX   Start X coordinate.
     * @param startY   Start Y coordinate.
     * @param endX     End X coordinate.
     * @param endY     End Y coordinate.
     * @param duration The duration of the animation, in milliseconds.
     * @param absolute true if the positions are sheet positions, false if they are scroll positions.
     */
    public void startScroll(int startX, int startY, int endX, int endY, int duration, boolean absolute) {
        absoluteScroll = absolute;
        // The end positions are converted to deltas, as OverScroller expects. A later call
        // replaces any scroll in progress.
        scroller.startScroll(startX, startY, endX - startX, endY - startY, duration);
        postInvalidateOnAnimation();
    }

    /**
     * Notifies the page indexes displayed on this view.
     */
    public void notifyPageChanged() {
        final PageLayout layout = pager;
        final OnPageChangedListener listener = pageChangedListener;
        if (layout == null || listener == null) {
            return;
        }

        List<Integer> visiblePageIndices = layout.getVisiblePageIndices();
        // The first and final flags are true whenever that page is among the visible ones, not
        // only when it is the current page.
        listener.onPageChanged(
                getCurrentPageIndex(),
                visiblePageIndices,
                visiblePageIndices.contains(0),
                visiblePageIndices.contains(layout.getItemCount() - 1));
        String location = layout.getPageLocation(getCurrentPageIndex());
        if (location != null) {
            // A pending access request for the page that has just become current is dispatched
            // here.
            pendingAccessRequests.consumePending(location);
        }
    }

    /**
     * Notifies that no page exists further ahead.
     */
    public final void notifyEndReached(boolean fromFlick) {
        final OnPageChangedListener listener = pageChangedListener;
        if (listener == null) {
            return;
        }
        listener.onEndReached(getProgressionDirection(), fromFlick);
    }

    /**
     * Notifies that no page exists further back.
     */
    public final void notifyStartReached(boolean fromFlick) {
        final OnPageChangedListener listener = pageChangedListener;
        if (listener == null) {
            return;
        }
        listener.onStartReached(getProgressionDirection(), fromFlick);
    }

    /**
     * Records the sheet where a slide starts.
     */
    public void onSlideStarted(float x, float y) {
        slideController.beginSlide();
    }

    /**
     * Records the current sheet as the sheet where a slide starts.
     */
    public void recordSlideStartPage() {
        slideController.recordPage();
    }

    /**
     * Immediately stops a zoom animation in progress.
     */
    public void cancelZoomAnimation() {
        zoomPanAnimator.cancel();
    }

    /**
     * Zooms to the passed scale around the passed point.
     *
     * @param x        A new visual center of the view.
     * @param y        A new visual center of the view.
     * @param scale    A new zoom scale, clamped to 1.0 and the maximum scale.
     * @param duration true if the zoom is animated.
     * @see #getZoomScale()
     * @see #getMaxScale()
     * @see #isZoomed()
     */
    public void zoomTo(float x, float y, float scale, boolean duration) {
        zoomToInternal(x, y, scale, duration, false);
    }

    /**
     * Processing of {@link #zoomTo(float, float, float, boolean)}.
     */
    public final void zoomToInternal(float x, float y, float scale, boolean duration, boolean force) {
        PageLayout layout = pager;
        // force is used to bypass this check only when resetting the zoom on a blank page.
        if (!force && layout != null && layout.isBlankAt(getCurrentPageIndex())) {
            // inhibit zooming on a blank page.
            return;
        }

        // The scale is clamped to the range from 1.0 to maxScale.
        if (scale < 1.0f) {
            scale = 1.0f;
        } else if (scale > maxScale) {
            scale = maxScale;
        }

        zoomPanAnimator.startScroll(x, y, scale, duration);
    }

    /**
     * Notifies that the displaying area on the view may have changed.
     *
     * @param moved Whether the page manipulation should be notified too.
     */
    public void notifyViewChanged(boolean moved) {
        onDrawingAreaChangedNotifier.notifyIfChanged();
        if (moved) {
            pageManipulationCompleteNotifier.notifyIfIdle();
        }
    }

    //--------------------------------------------
    // Protected API - View
    //--------------------------------------------

    /**
     * Applies the scroll position of the running animation to the pager.
     */
    @Override
    public final void computeScroll() {
        PageLayout layout = pager;
        if (!isPagerReady(layout)) {
            return;
        }

        // scrolling stays true for the whole animation, so onScrollFinished runs exactly once, on
        // the first call after the scroller stops.
        if (scroller.computeScrollOffset()) {
            scrolling = true;
            // In absolute mode, the scroller values are sheet positions. Otherwise the previous
            // scroll position minus the new one gives the delta to apply.
            if (absoluteScroll) {
                layout.setScrollPosition(scroller.getCurrX(), scroller.getCurrY());
                layout.setCenterSheetEnabled(false);
            } else {
                layout.scrollBy(layout.getPositionX() - scroller.getCurrX(), layout.getPositionY() - scroller.getCurrY());
                layout.disableSheets();
            }
            requestRender();
            postInvalidateOnAnimation();

            onDrawingAreaChangedNotifier.notifyIfChanged();
        } else if (scrolling) {
            scrolling = false;
            onScrollFinished();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        LogHelper.logWarning("%s", event);
        switch (event.getAction()) {
            // A new touch stops any fling or page scroll in progress. The finger then takes over
            // from the current position.
            case MotionEvent.ACTION_DOWN:
                abortScroll();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // This runs before the gesture detector sees the same UP event. If the detector
                // then recognises a fling, the fling's scroll replaces the snap scroll started
                // here.
                slideController.finishSlide();
                break;

            default:
                break;
        }
        linkRectHighlight.handleTouch(event);
        scaleGestureDetector.onTouchEvent(event);
        // In paged mode, scroll and fling detection is suspended while a pinch is in progress, so
        // a pinch does not also slide the page. Continuous mode feeds both detectors.
        if (isContinuousScroll() || !scaleGestureDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Touch tracking is updated after the detectors. A fling started on this UP event already
        // makes isAnimating() true, so the completion notification waits for onScrollFinished.
        pageManipulationCompleteNotifier.trackTouch(event);
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean performClick() {
        return true;
    }

    //--------------------------------------------
    // Private API
    //--------------------------------------------

    public final PageLayout openBook(Book book) {
        // The running animations and the old pager are shut down before anything is reset. The
        // clears then drop state and queued work that belonged to the old book.
        abortScroll();
        cancelZoomAnimation();
        closePager();

        pendingRunnables.clear();
        linkRectHighlight.clearHighlight();
        onDrawingAreaChangedNotifier.reset();
        pageManipulationCompleteNotifier.reset();
        pendingAccessRequests.clear();

        if (book != null) {
            // With a null book, pager stays null after closePager, and null is returned.
            pager = new PageLayout(this, book, this::runOnRenderThread);
        }
        return pager;
    }

    /**
     * Sets a data to pager and does initialize page state.<br>
     * The data must be set after openBook.
     *
     * @param pageIndex An index of page to set as a current page.
     */
    public final void setupPager(PageLayout pager, int pageIndex) {
        // The margins are set before rendering starts, so the first cache window already uses
        // them.
        pager.setCurrentPageIndex(pageIndex);
        pager.setFrontMargin(prevSheetCacheExtent);
        pager.setBackMargin(nextSheetCacheExtent);
        pager.startRendering();

        final PageSize size = surfaceSize;
        // Before the first onSurfaceChanged there is no size. Layout is then done when the surface
        // reports one.
        if (size != null) {
            pager.setViewSize(size.width, size.height);
            pager.relayout(true);
        }
    }

    public final void onScrollFinished() {
        // The field is cleared before running, so the action may defer a new one without it being
        // dropped.
        final Runnable doneAction = scrollEndAction;
        scrollEndAction = null;
        if (doneAction != null) {
            doneAction.run();
        }
        pageManipulationCompleteNotifier.notifyOnScrollEnd();
    }

    public final void loadTexturesAndRedraw(Texture[] tiles) {
        Texture.loadAll(tiles);
        requestRedraw();
    }

    /**
     * Requests a rendering pass unless an animation is running.
     */
    public void requestRedraw() {
        if (isAnimating()) {
            // drawing done by computeScroll().
            return;
        }
        requestRender();
    }

    public final void queueLoadTextures(Texture... tiles) {
        if (tiles == null) {
            return;
        }

        runOnRenderThread(() -> loadTexturesAndRedraw(tiles));
    }

    public final void queueRecycleTextures(Texture... tiles) {
        if (tiles == null) {
            return;
        }

        runOnRenderThread(() -> recycleTextures(tiles));
    }

    public final void closePager() {
        final PageLayout layout = pager;
        if (layout != null) {
            // Rendering is stopped before release, so no frame draws from a released pager.
            layout.stopRendering();
            layout.release();
        }
        pager = null;
    }

    public static boolean containsPage(List<PageStatus> pages, PageStatus target) {
        for (PageStatus p : pages) {
            // Pages match only by index and drawing area. Key, size and links are not compared.
            if (p.getPageIndex() == target.getPageIndex() && p.getDrawingArea().equals(target.getDrawingArea())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The comparison is order-sensitive. The same pages in a different order count as changed.
     */
    public static boolean sameStatuses(List<PageStatus> a, List<PageStatus> b) {
        if (a.size() != b.size()) {
            return false;
        }

        for (int i = 0, size = a.size(); i < size; i++) {
            PageStatus pageA = a.get(i);
            PageStatus pageB = b.get(i);
            if (pageA.getPageIndex() != pageB.getPageIndex() || !pageA.getDrawingArea().equals(pageB.getDrawingArea())) {
                return false;
            }
        }

        return true;
    }

    public static boolean isPagerReady(PageLayout pager) {
        return pager != null && pager.isReady();
    }

    public static void recycleTextures(Texture[] tiles) {
        Texture.releaseAll(tiles);
    }

    /**
     * Work for the GL context must run on the render thread. Off that thread it is queued, and
     * until the renderer is ready it waits in pendingRunnables.
     */
    public final void runOnRenderThread(Runnable action) {
        if (isGlThread()) {
            // run immediately if calling thread is rendering thread.
            action.run();
        } else {
            queueEvent(() -> runOrQueue(action));
        }
    }

    public final void runOrQueue(Runnable action) {
        if (renderer.isReady()) {
            action.run();
        } else {
            // The queue is unbounded, so offer never drops a task. The tasks run in order in
            // onSurfaceCreated.
            pendingRunnables.offer(action);
        }
    }

    //--------------------------------------------
    // Classes
    //--------------------------------------------

    /**
     * Defines state of viewer.
     *
     */
    public enum ViewerStage {
        /**
         * Determines the book specifications and prepares to calculate the layout.
         */
        LAYOUT,
        /**
         * While waiting for the arrangement.
         */
        ARRANGING,
        /**
         * Rendering processing is ready.
         */
        READY,
    }

    public interface ViewerStageChangeListener {
        void onStageChanged(ViewerStage stage);
    }

    public interface ErrorListener {
        void onError(CgvError type, int pageIndex);
    }

    /**
     * The listener which is called when an access scroll to a page is requested.
     *
     * @see #setOnAccessScrollListener(OnAccessScrollListener)
     */
    public interface OnAccessScrollListener {

        /**
         * Invoked to require scrolling to the requested page.
         *
         * @param url         The location of target page.
         * @param fitWidth    true if the requested scale type is {@link ScaleType#FIT_WIDTH}.
         * @param fitHeight   true if the requested scale type is {@link ScaleType#FIT_HEIGHT}.
         */
        void onAccessScroll(String url, boolean fitWidth, boolean fitHeight);
    }

    /**
     * The listener which receives tap events on the view.
     */
    public interface TapEventListener {
        /**
         * Calls {@link GestureDetector.SimpleOnGestureListener#onDoubleTap(MotionEvent)}.<br>
         */
        void onDoubleTap(MotionEvent event);

        /**
         * Calls {@link GestureDetector.SimpleOnGestureListener#onLongPress(MotionEvent)}.<br>
         */
        void onLongPress(MotionEvent event);

        /**
         * Calls {@link GestureDetector.SimpleOnGestureListener#onSingleTapConfirmed(MotionEvent)}.<br>
         */
        void onSingleTapConfirmed(MotionEvent event);
    }

    /**
     * The listener we handle in order to receive pinch gesture events.
     *
     * @see #setPinchGestureListener(PinchGestureListener)
     */
    public interface PinchGestureListener {

        /**
         * Notifies current pinch gesture scale value while pinch gesture event.
         */
        void onPinch(float scale);

        /**
         * Notifies that the pinch gesture is recognized.
         */
        void onPinchBegin(float scale);

        /**
         * Notifies that the pinch gesture is finished.
         */
        void onPinchEnd(float scale);
    }

    /**
     * An interface that classes that wish to receive completed page manipulations must implement.
     *
     * @see #setPageManipulationCompleteListener(PageManipulationCompleteListener)
     */
    public interface PageManipulationCompleteListener {

        /**
         * Invoked when the zoom ratio of pages changed.
         *
         * @param pageStatuses The page information that has been changed.
         */
        void onZoomChanged(List<PageStatus> pageStatuses);

        /**
         * Invoked when the displayed pages changed.
         *
         * @param pageStatuses The page information that has been changed.
         */
        void onPagesChanged(List<PageStatus> pageStatuses);
    }

    /**
     * An interface that receives page change events.
     */
    public interface OnPageChangedListener {

        /**
         * Invoked when there is no page further back.
         */
        void onStartReached(ProgressionDirection direction, boolean fromFlick);

        /**
         * Invoked when the page turn occurred.
         *
         * @param pageIndex      The position of the first page.
         * @param visibleIndices The indexes of the pages displayed on the screen.
         * @param isFirstPage    true if the first page of the book is being displayed.
         * @param isFinalPage    true if the last page of the book is being displayed.
         */
        void onPageChanged(int pageIndex, List<Integer> visibleIndices, boolean isFirstPage, boolean isFinalPage);

        /**
         * Invoked when there is no page further ahead.
         */
        void onEndReached(ProgressionDirection direction, boolean fromFlick);
    }

    /**
     * Notifier for changes in the drawing area.
     */
    public class DrawingAreaChangedNotifier {
        public List<PageStatus> lastPages;

        public DrawingAreaChangedNotifier() {
            reset();
        }

        public final void reset() {
            lastPages = null;
        }

        /**
         * Notifies current drawing area if it changed from previous.
         */
        public void notifyIfChanged() {
            final PageLayout layout = pager;
            if (layout == null) {
                return;
            }

            List<PageStatus> currentPages = layout.getVisiblePageInfos();
            // With lastPages null, right after a reset, the current area is always reported.
            if (lastPages != null && sameStatuses(currentPages, lastPages)) {
                return;
            }

            // The link highlight is dropped as soon as its page is no longer shown with the same
            // drawing area.
            linkRectHighlight.clearIfNotInList(currentPages);

            final OnDrawingAreaChangedListener listener = drawingAreaChangedListener;
            if (listener != null) {
                listener.onDrawingAreaChanged(currentPages);
            }

            lastPages = currentPages;
        }
    }

    /**
     * The interface for receiving the current view area.
     */
    public interface OnDrawingAreaChangedListener {
        /**
         * Called when the area of pages changed.
         *
         * @param pages The currently displayed area.
         */
        void onDrawingAreaChanged(final List<PageStatus> pages);
    }

    /**
     * Notifier for page manipulation complete.
     */
    public class PageManipulationCompleteNotifier {
        public boolean touching;
        public List<PageStatus> lastPages;
        public float lastZoom;

        public PageManipulationCompleteNotifier() {
            reset();
        }

        public final void reset() {
            lastPages = null;
            lastZoom = 0;
        }

        public final void notifyPagesChanged() {
            PageLayout layout = pager;
            PageManipulationCompleteListener listener = pageManipulationCompleteListener;
            if (layout == null || listener == null) {
                return;
            }

            List<PageStatus> visiblePages = layout.getVisiblePageInfos();
            float zoom = layout.getSheetScale();

            // After reset, lastZoom is 0, so the first notification reports a zoom change. This
            // also matters because lastPages is still null then, and sameStatuses would
            // dereference it.
            if (zoom != lastZoom) {
                listener.onZoomChanged(visiblePages);
            } else if (!sameStatuses(visiblePages, lastPages)) {
                listener.onPagesChanged(visiblePages);
            }

            lastPages = visiblePages;
            lastZoom = zoom;
        }

        public void notifyIfIdle() {
            // Completion is reported only when the finger is up and no scroll or zoom animation
            // runs. Otherwise it would fire mid-gesture.
            if (touching || isAnimating()) {
                // Do not notify while moving by touch or animation.
                return;
            }

            notifyPagesChanged();
        }

        public void notifyOnScrollEnd() {
            if (touching || isAnimating()) {
                return;
            }

            // The blank-page zoom reset comes first, so the notification reports the final scale.
            resetZoomIfNeeded();
            notifyPagesChanged();
        }

        public void trackTouch(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touching = false;
                    notifyOnScrollEnd();
                    break;
            }
        }

        public void forceNotify() {
            resetZoomIfNeeded();
            notifyPagesChanged();
        }

        public final void resetZoomIfNeeded() {
            final PageLayout layout = pager;

            // inhibit zooming on a blank page.
            if (layout != null && layout.isBlankAt(getCurrentPageIndex()) && isZoomed()) {
                // force bypasses the blank-page check in zoomToInternal, which would otherwise
                // block this very reset. The zoom is centred on the surface and needs surfaceSize
                // to be set.
                zoomToInternal(
                        surfaceSize.width / 2f,
                        surfaceSize.height / 2f,
                        1f,
                        false,
                        true);
            }
        }
    }

    /**
     * Notifies the drawing status to the {@link OnDrawListener} when it changes.
     *
     * @see #setOnDrawListener(OnDrawListener)
     */
    public class DrawStateNotifier {
        public Boolean lastLandscape;

        public final void dispatchDrawState(PageLayout source, boolean isLandscape) {
            final OnDrawListener listener = drawListener;
            if (listener != null && source == pager) {
                // A true value is reported as onDrawStarted and a false one as onDrawFinished.
                if (isLandscape) {
                    listener.onDrawStarted();
                } else {
                    listener.onDrawFinished();
                }
            }
        }

        public void updateDrawState() {
            final PageLayout layout = pager;
            boolean isLandscape = (layout != null) && !layout.isCenterSheetVisible();
            // lastLandscape is null until the first frame, so the first call always dispatches.
            // After that, only a change of the value is posted.
            if (isLandscape && lastLandscape == Boolean.TRUE) {
                return;
            }
            if (!isLandscape && lastLandscape == Boolean.FALSE) {
                return;
            }
            lastLandscape = isLandscape;
            // The pager is captured here, and dispatchDrawState drops the event if the pager has
            // been replaced before the main thread runs it.
            mainHandler.post(() -> dispatchDrawState(layout, isLandscape));
        }
    }

    /**
     * Simple event that receives the draw state.
     */
    public interface OnDrawListener {
        /**
         * Invoked when drawing of the pages has started.
         */
        void onDrawStarted();

        /**
         * Invoked when drawing of the pages is finished.
         */
        void onDrawFinished();
    }

    /**
     * Status of a displayed page.
     */
    public static class PageStatus {
        public final String key;
        public final int pageIndex;
        public final int errorImageIndex;
        public final PageSize surfaceSize;
        public final PageSize size;
        public final RectF drawingArea;
        public final RectF displayedArea;
        public final List linkBoundingBoxes;
        public final boolean isBlankPage;

        public PageStatus(String key, int pageIndex, int errorImageIndex, PageSize surfaceSize, PageSize size,
                          RectF drawingArea, List linkBoundingBoxes, boolean isBlankPage) {
            this.key = key;
            this.pageIndex = pageIndex;
            this.errorImageIndex = errorImageIndex;
            this.surfaceSize = surfaceSize;
            this.size = size;
            this.drawingArea = drawingArea;
            this.displayedArea = computeDisplayedArea(surfaceSize, drawingArea);
            this.linkBoundingBoxes = linkBoundingBoxes;
            this.isBlankPage = isBlankPage;
        }

        /**
         * Returns the part of the drawing area inside the surface, in percent of the drawing area.
         */
        public static RectF computeDisplayedArea(PageSize surfaceSize, RectF drawingArea) {
            // This returns the visible part of the drawing area in percent of the drawing area's
            // own size. For example, on a 1000x800 surface with an area of (-200, 100, 800, 900),
            // the result is (20, 0, 100, 87.5). A zero-width or zero-height area divides by zero
            // and yields NaN or infinite values.
            float width = drawingArea.width();
            float height = drawingArea.height();
            float left = drawingArea.left;
            float visibleLeft = left < 0.0F ? -left : 0.0F;
            float top = drawingArea.top;
            float visibleTop = top < 0.0F ? -top : 0.0F;
            float right = drawingArea.right;
            int surfaceWidth = surfaceSize.width;
            // When the area overflows the right edge, the overflow is subtracted from the full
            // width. Otherwise the visible part reaches the full width.
            float visibleRight = right > surfaceWidth ? width - (right - surfaceWidth) : width;
            float bottom = drawingArea.bottom;
            int surfaceHeight = surfaceSize.height;
            float visibleBottom = bottom > surfaceHeight ? height - (bottom - surfaceHeight) : height;
            return new RectF(visibleLeft / width * 100.0F, visibleTop / height * 100.0F,
                    visibleRight / width * 100.0F, visibleBottom / height * 100.0F);
        }

        public RectF getDisplayedArea() {
            return displayedArea;
        }

        public RectF getDrawingArea() {
            return drawingArea;
        }

        public String getKey() {
            return key;
        }

        public List getLinkBoundingBoxes() {
            return linkBoundingBoxes;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public float getScale() {
            // This is the ratio of the drawn width to the page's native width. For example, 600 /
            // 1200 gives 0.5.
            return drawingArea.width() / size.width;
        }

        public PageSize getSize() {
            return size;
        }

        @Override
        public String toString() {
            return "PageStatus(key=" + key + ", pageIndex=" + pageIndex + ", errorImageIndex=" + errorImageIndex
                    + ", surfaceSize=" + surfaceSize + ", size=" + size + ", drawingArea=" + drawingArea
                    + ", displayedArea=" + displayedArea + ", linkBoundingBoxes=" + linkBoundingBoxes
                    + ", isBlankPage=" + isBlankPage + ")";
        }
    }

    /**
     * Access scroll requests waiting until their page becomes the current page.
     */
    public class PendingAccessRequests {
        public final HashMap<String, AccessRequest> pending = new HashMap<>();

        public void clear() {
            pending.clear();
        }

        public void dispatch(AccessRequest request) {
            final OnAccessScrollListener listener = accessScrollListener;
            if (listener == null) {
                return;
            }
            listener.onAccessScroll(request.key,
                    request.scaleType == ScaleType.FIT_WIDTH,
                    request.scaleType == ScaleType.FIT_HEIGHT);
        }

        public void consumePending(String location) {
            // Each request is dispatched at most once. It is removed before dispatch.
            AccessRequest request = pending.remove(location);
            if (request != null) {
                dispatch(request);
            }
        }

        public void request(String location, ScaleType scaleType) {
            final PageLayout layout = pager;
            if (layout == null) {
                return;
            }
            AccessRequest request = new AccessRequest(location, scaleType);
            // A request for the page already shown is dispatched at once. Any other request is
            // held until notifyPageChanged reaches that location. There is at most one request per
            // location, and a later one replaces the earlier. location must not be null.
            if (location.equals(layout.getPageLocation(getCurrentPageIndex()))) {
                dispatch(request);
            } else {
                pending.put(location, request);
            }
        }
    }

    public static class AccessRequest {
        public final String key;
        public final ScaleType scaleType;

        public AccessRequest(String key, ScaleType scaleType) {
            this.key = key;
            this.scaleType = scaleType;
        }
    }

    /**
     * A highlighter for displaying area of link bounds when user tapped on it.
     */
    public class LinkRectHighlight {

        public HitArea highlight;
        public int color = Color.argb(128, 255, 153, 0);
        public final float density;

        public LinkRectHighlight(Context context) {
            density = context.getResources().getDisplayMetrics().density;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }

        public void handleTouch(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    final PageLayout layout = pager;
                    if (layout != null) {
                        final LinkBox.Link link = layout.findLinkAt(x, y);
                        if (link != null) {
                            final PageStatus status = layout.findPageInfoAt(x, y);
                            if (status != null) {
                                final float scale = status.getScale();
                                final RectF area = status.getDrawingArea();
                                final RectF linkArea = link.getBounds();
                                final float zoom = scale;
                                // This maps link bounds from page coordinates into view
                                // coordinates: the drawing-area origin plus the bounds times the
                                // page scale. For example, with area.left = 100, a scale of 0.5, a
                                // link left of 40 and a width of 200, the result spans x = 120 to
                                // 220.
                                final RectF area2 = new RectF(
                                        area.left + linkArea.left * zoom,
                                        area.top + linkArea.top * zoom,
                                        area.left + linkArea.left * zoom + linkArea.width() * zoom,
                                        area.top + linkArea.top * zoom + linkArea.height() * zoom);
                                highlight = new HitArea(status, area2);
                                requestRedraw();
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // clear highlight when the touch leaves the link area.
                    if (highlight == null || highlight.area.contains(x, y)) {
                        break;
                    }
                    // fall-through

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    clearHighlight();
                    break;

                default:
                    break;
            }
        }

        public void clearHighlight() {
            highlight = null;
            requestRedraw();
        }

        public void clearIfNotInList(List<PageStatus> pages) {
            final HitArea h = highlight;
            if (h == null) {
                return;
            }

            if (!containsPage(pages, h.pageStatus)) {
                clearHighlight();
            }
        }

        public void drawHighlight(Painter graphics) {
            HitArea h = highlight;
            // A transparent colour turns highlighting off without touching the tracked hit area.
            if (h == null || surfaceSize == null || color == Color.TRANSPARENT) {
                return;
            }

            graphics.setColor(color);
            // The stroke scales with density and zoom. For example, a density of 3 at zoom 2 gives
            // a 12 px stroke.
            graphics.setStrokeWidth(density * 2f * getZoomScale());
            graphics.drawRect(h.area, Painter.Style.STROKE);
        }
    }

    public static class HitArea {
        public final PageStatus pageStatus;
        public final RectF area;

        public HitArea(PageStatus status, RectF area) {
            this.pageStatus = status;
            this.area = area;
        }
    }

    /**
     * State of slide.<br>
     * Used for page transition animation.
     *
     * @see #setSlideAnimationDuration(int)
     * @see #setPageTransitionThreshold(float)
     */
    public class SlideController {
        public int startPage;
        public float threshold = 0.5f;

        public float getThreshold() {
            return threshold;
        }

        public void setThreshold(
                @FloatRange(from = 0, to = 1, fromInclusive = false, toInclusive = false) float threshold) {
            this.threshold = threshold;
        }

        public void beginSlide() {
            final PageLayout layout = pager;
            // A new start page is recorded only when the sheet sits exactly in place. A slide that
            // starts mid-transition keeps the original start page.
            if (isPagerReady(layout) && !isContinuousScroll() && layout.getScrollOffset() == 0) {
                startPage = layout.getCurrentSheetIndex();
            }
        }

        public void recordPage() {
            final PageLayout layout = pager;
            if (!isPagerReady(layout)) {
                return;
            }

            startPage = layout.getCurrentSheetIndex();
        }

        public void finishSlide() {
            final PageLayout layout = pager;
            // Continuous scroll has no snapping, so the end of a touch leaves the position as it
            // is.
            if (!isPagerReady(layout) || isContinuousScroll()) {
                return;
            }

            final float offset = layout.getScrollOffset();
            // A sheet exactly in place needs no snap.
            if (offset == 0) {
                return;
            }

            final boolean reversed = layout.isReversed();
            final boolean verticalScroll = isVerticalScroll();
            final PageSize size = surfaceSize;
            // This needs surfaceSize to be set. It is dereferenced without a null check.
            final int total = verticalScroll ? size.height : size.width;

            int hit = layout.getCurrentSheetIndex();
            // The rate is how far the sheet has moved, net of half the page gap, as a fraction of
            // the surface extent along the paging axis. For example, with a width of 1000, a gap
            // of 50 and an offset of -600, the rate is (600 - 25) / 1000 = 0.575. That is above
            // the default threshold of 0.5, so the slide turns the page. An offset of -400 gives
            // 0.375, and the sheet snaps back.
            float hitRate = (Math.abs(offset) - pageGap / 2f) / total;
            // Once the pager has already switched to the adjacent sheet, the offset is measured
            // from that sheet. So 1 - rate is the distance travelled away from the start sheet.
            if (hit != startPage) {
                // adjust range because the sheet offset is flipped.
                hitRate = 1f - hitRate;
            }

            if (hit == startPage && hitRate > threshold) {
                // The sign of the offset, combined with the reading direction, picks the
                // neighbour. A negative offset moves forward in vertical and left-to-right
                // layouts, and a positive offset moves forward in reversed layouts.
                if ((verticalScroll && offset < 0)
                        || (!verticalScroll && ((offset > 0 && reversed) || (offset < 0 && !reversed)))) {
                    hit++;
                } else {
                    hit--;
                }
            } else if (hit != startPage && hitRate <= threshold) {
                // Cancelled
                hit = startPage;
            }

            // This runs even when hit is unchanged, so a short slide animates back to its own
            // page.
            scrollToPage(hit, slideAnimationDuration);
        }
    }

    public enum SwipeDirection {
        FREE, HORIZONTAL, VERTICAL
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public SwipeDirection swipeDirection;

        public final SwipeDirection detectDirection(float vX, float vY) {
            final float absX = Math.abs(vX);
            final float absY = Math.abs(vY);

            // One axis must exceed twice the other to count as dominant. For example, (30, 10) is
            // HORIZONTAL, while (30, 20) is FREE.
            if (absX > absY * 2) {
                return SwipeDirection.HORIZONTAL;
            } else if (absY > absX * 2) {
                return SwipeDirection.VERTICAL;
            } else {
                return SwipeDirection.FREE;
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            swipeDirection = isZoomed()
                    ? null
                    : SwipeDirection.FREE;

            return super.onDown(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            final TapEventListener listener = tapEventListener;
            if (listener != null) {
                listener.onLongPress(e);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            final TapEventListener listener = tapEventListener;
            if (listener != null) {
                listener.onDoubleTap(e);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            final TapEventListener listener = tapEventListener;
            if (listener != null) {
                listener.onSingleTapConfirmed(e);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (swipeDirection == null) {
                swipeDirection = detectDirection(distanceX, distanceY);
            }

            if (lockScrollDirection) {
                if (swipeDirection == SwipeDirection.HORIZONTAL) {
                    distanceY = 0;
                } else if (swipeDirection == SwipeDirection.VERTICAL) {
                    distanceX = 0;
                }
            }

            final PageLayout layout = pager;
            if (!isPagerReady(layout) || zoomPanAnimator.isAnimating()) {
                return true;
            }

            // In continuous mode every scroll is applied. In paged mode, a swipe that does not pan
            // zoomed content only moves the sheet when swipes are allowed and a transition is set.
            if (isContinuousScroll()) {
                scrollBy(distanceX, distanceY);
            } else if (layout.canScrollSheet(-distanceX, -distanceY)) {
                layout.setScrollPosition(
                        layout.getCurrentSheetLeft() - distanceX,
                        layout.getCurrentSheetTop() - distanceY);
                layout.setCenterSheetEnabled(false);
                requestRender();
            } else if (allowsSwipe() && !isNoTransition()) {
                float position = layout.getScrollOffset();
                float offset = isVerticalScroll() ? distanceY : distanceX;
                // stop at the page boundary instead of crossing it.
                if ((position > 0 && position - offset < 0) || (position < 0 && position - offset > 0)) {
                    if (isVerticalScroll()) {
                        distanceY = position;
                    } else {
                        distanceX = position;
                    }
                }
                scrollBy(distanceX, distanceY);
            }

            onDrawingAreaChangedNotifier.notifyIfChanged();

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (swipeDirection == null) {
                swipeDirection = detectDirection(velocityX, velocityY);
            }

            if (lockScrollDirection) {
                if (swipeDirection == SwipeDirection.HORIZONTAL) {
                    velocityY = 0;
                } else if (swipeDirection == SwipeDirection.VERTICAL) {
                    velocityX = 0;
                }
            }

            final PageLayout layout = pager;
            if (!isPagerReady(layout) || zoomPanAnimator.isAnimating()) {
                return true;
            }

            if (isContinuousScroll()) {
                boolean turnToNext = false;
                boolean turnToPrevious = false;

                // Page-boundary notifications are only considered for flicks mainly along the
                // paging axis. Any other flick just scrolls.
                if (isPageTurnDirection(velocityX, velocityY)) {
                    if (isVerticalScroll()) {
                        turnToNext = velocityY > 0 && isAtEndBoundary();
                        turnToPrevious = velocityY < 0 && isAtStartBoundary();
                    } else {
                        if (layout.isReversed()) {
                            turnToNext = velocityX < 0 && isAtEndBoundary();
                            turnToPrevious = velocityX > 0 && isAtStartBoundary();
                        } else {
                            turnToNext = velocityX > 0 && isAtEndBoundary();
                            turnToPrevious = velocityX < 0 && isAtStartBoundary();
                        }
                    }
                }

                if (turnToNext) {
                    notifyEndReached(true);
                } else if (turnToPrevious) {
                    notifyStartReached(true);
                } else {
                    startFling(velocityX, velocityY);
                }
            } else if (layout.canScrollSheet(velocityX, velocityY)) {
                startFling(velocityX, velocityY);
            } else if (allowsFlick() && isPageTurnDirection(velocityX, velocityY)) {
                // Flicks slower than 10% of the platform maximum fling velocity along the paging
                // axis are ignored. For example, with a maximum of 8000 px/s, anything under 800
                // px/s leaves the page where it is.
                if ((!isVerticalScroll() && Math.abs(velocityX) / maxFlingVelocity < 0.1)
                        || (isVerticalScroll() && Math.abs(velocityY) / maxFlingVelocity < 0.1)) {
                    // ignore if velocity is smaller.
                    return true;
                }

                final float relativeX = layout.getRelativeOffsetX();
                final float relativeY = layout.getRelativeOffsetY();

                int nextIndex = layout.getCurrentSheetIndex();
                // When the sheet sits exactly in place, the flick direction alone picks the
                // neighbour. Reversed layouts invert the horizontal sense.
                if (relativeX == 0 && relativeY == 0) {
                    final boolean forward;
                    if (isVerticalScroll()) {
                        forward = !(velocityY > 0);
                    } else {
                        forward = layout.isReversed()
                                ? velocityX > 0
                                : !(velocityX > 0);
                    }
                    nextIndex += (forward ? 1 : -1);
                } else if ((relativeX > 0 && velocityX > 0)
                        || (relativeY > 0 && velocityY > 0)) {
                    nextIndex += isVerticalScroll() || !layout.isReversed() ? -1 : 1;
                } else if ((relativeX < 0 && velocityX < 0)
                        || (relativeY < 0 && velocityY < 0)) {
                    nextIndex += isVerticalScroll() || !layout.isReversed() ? 1 : -1;
                }

                if (nextIndex >= layout.getSheetCountForLayout()) {
                    notifyEndReached(true);
                } else if (nextIndex < 0) {
                    notifyStartReached(true);
                } else {
                    int duration = isNoTransition() ? 0 : slideAnimationDuration;
                    scrollToPage(nextIndex, duration);
                }
            }

            return true;
        }
    }

    /**
     * Renders the pages on the GL thread.<br>
     * Tasks queued before it is ready are run when the surface is created.
     */
    public class Renderer implements SimpleGlSurfaceView.RenderCallback {

        public final GlRenderer2 glCanvas = new GlRenderer2();
        public final GlRenderer glRenderer;

        public Renderer(Context context) {
            glRenderer = new GlRenderer(context);
        }

        /**
         * Readiness follows the GL programs. It becomes true in onSurfaceCreated and false again
         * after releasePrograms, so work arriving in between is queued.
         */
        public boolean isReady() {
            return glCanvas.hasPrograms();
        }

        /**
         * The canvas and the renderer must be initialised before the queued tasks run.
         */
        @Override
        public void onSurfaceCreated(EGLConfig config) {
            LogHelper.logEmptyWarning();
            glCanvas.init();
            glRenderer.setup(glCanvas);

            // run pending tasks for rendering.
            List<Runnable> tasks = new ArrayList<>();
            // Tasks queued before the surface existed run only after the canvas and renderer are
            // set up, because they may create textures.
            pendingRunnables.drainTo(tasks);
            for (Runnable t : tasks) {
                t.run();
            }

            // The indicator and error-image textures are reloaded because a new surface has none
            // of the previous context's textures.
            queueLoadTextures(loadIndicator);
            queueLoadTextures(errorImages);
        }

        @Override
        public void onSurfaceDestroyed(boolean contextLost) {
            LogHelper.logWarning("contextLost=%b", contextLost);

            final PageLayout layout = pager;
            if (layout != null) {
                // The sheets are released before the programs, so their textures are freed while
                // the context can still be used.
                layout.releaseSheets();
            }
            queueRecycleTextures(loadIndicator);
            queueRecycleTextures(errorImages);

            glRenderer.release();
            glCanvas.releasePrograms();
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            LogHelper.logWarning("width=%d, height=%d", width, height);

            surfaceSize = new PageSize(width, height);
            glCanvas.resize(width, height);

            final PageLayout layout = pager;
            if (layout == null) {
                requestRender();
            } else {
                layout.setViewSize(width, height);
                // The relayout is posted to the main thread and skipped if the pager was replaced
                // in the meantime. setViewSize is applied right away, so the next frame already
                // uses the new size.
                mainHandler.post(() -> refreshPageIfSame(layout));
            }
        }

        @Override
        public void onDrawFrame() {
            glCanvas.onInit();

            PageLayout layout = pager;
            boolean renderSheets = isPagerReady(layout);
            // The page-area colour is used only while no sheets can be drawn, the drawing style is
            // not ALL_AT_ONCE, and that colour is not transparent. Otherwise the view background
            // is used.
            if (!renderSheets && pageDrawingStyle != PageDrawingStyle.ALL_AT_ONCE &&
                    pageLayoutAreaBackgroundColor != Color.TRANSPARENT) {
                glCanvas.setClearColor(pageLayoutAreaBackgroundColor);
            } else {
                glCanvas.setClearColor(backgroundColor);
            }
            glCanvas.clear();

            if (renderSheets) {
                // A false return means the sheets are not complete yet. Another frame is requested
                // until they are.
                if (!layout.drawSheets(glRenderer)) {
                    // request to draw next frame
                    requestRedraw();
                }

                linkRectHighlight.drawHighlight(glRenderer.getPainter());
            } else {
                final LoadIndicator indicator = loadIndicator;
                if (indicator != null) {
                    indicator.draw(glRenderer.getTextureDrawer(),
                            0, 0, surfaceSize.width, surfaceSize.height);
                    // The indicator advances one frame per draw, and each draw requests the next.
                    // It keeps animating until the pager is ready.
                    indicator.nextFrame();

                    // request to draw next frame for the animation.
                    requestRedraw();
                }
            }

            glCanvas.onRelease();
            // This runs on the render thread after every frame. The listener is reached through
            // the main handler.
            drawStateNotifier.updateDrawState();
        }

        public final void refreshPageIfSame(PageLayout layout) {
            final PageLayout current = pager;
            if (current == layout) {
                // re-calculate pages if the pager is still the same
                current.relayout(false);
            }
        }
    }

    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        public final PointF startOffset = new PointF();
        public float startScale;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            final PageLayout layout = pager;
            if (!isPagerReady(layout) || !layout.isCenterSheetVisible() || zoomPanAnimator.isAnimating()) {
                return true;
            }

            float newScale = layout.getSheetScale() * detector.getScaleFactor();
            // This returns early when the scale is pinned at a limit and the gesture pushes
            // further. That avoids a relayout, and no pinch or area notification is sent.
            if ((newScale > maxScale && layout.getSheetScale() == maxScale) ||
                    (newScale < 1 && layout.getSheetScale() == 1)) {
                // Already at the limit.
                return true;
            }

            if (newScale < 1.0f) {
                newScale = 1.0f;
            } else if (newScale > maxScale) {
                newScale = maxScale;
            }

            // The zoom and position must change together under the pager lock, or a frame could be
            // drawn with the new scale and the old position.
            synchronized (PageLayout.LOCK) {
                if (isContinuousScroll()) {
                    float positionX = layout.getPositionX();
                    float positionY = layout.getPositionY();
                    float x = detector.getFocusX();
                    float y = detector.getFocusY();
                    // This converts the focus into an offset relative to the scroll position. The
                    // next step shifts it by the page found there, so the zoom pivots inside that
                    // page.
                    x = positionX - x;
                    y = positionY - y;

                    float offset = layout.getGapOffset(x, y);
                    if (isVerticalScroll()) {
                        y += offset;
                    } else {
                        x = x - offset + surfaceSize.width;
                    }

                    float ratio = newScale / layout.getSheetScale();
                    layout.setSheetZoom(newScale);
                    // Scrolling by x * (1 - ratio) keeps the pivot point fixed as the content
                    // grows. For example, with x = 200 and a ratio of 1.5, the scroll delta is 200
                    // - 300 = -100.
                    layout.scrollBy(x - (x * ratio), y - (ratio * y));
                    layout.setSheetsEnabled(true);
                } else {
                    // In paged mode the scale is relative to the scale at pinch start, not the
                    // previous frame. This keeps the sheet corner at startOffset * ratio from the
                    // focus. For example, an offset of (-100, -50), a ratio of 2 and a focus of
                    // (200, 300) put the corner at (0, 200), so the content under the fingers
                    // stays put.
                    float ratio = newScale / startScale;
                    float x = startOffset.x * ratio + detector.getFocusX();
                    float y = startOffset.y * ratio + detector.getFocusY();

                    layout.setSheetZoom(newScale);
                    layout.setScrollPosition(x, y);
                    layout.setCenterSheetEnabled(true);
                }
                layout.layoutNonCenterSheets();
            }
            requestRender();

            onDrawingAreaChangedNotifier.notifyIfChanged();

            final PinchGestureListener listener = pinchGestureListener;
            if (listener != null) {
                listener.onPinch(getZoomScale());
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            final PageLayout layout = pager;
            if (!isPagerReady(layout) ||
                    !layout.isCenterSheetVisible() ||
                    layout.isBlankAt(getCurrentPageIndex()) ||
                    zoomPanAnimator.isAnimating()) {
                return false;
            }

            if (!isContinuousScroll()) {
                // A sheet offset of more than 30 px in either direction means a page slide is in
                // progress. Starting a pinch then would mix the two gestures.
                float scrollTo = layout.getScrollOffset();
                // Do not allow pinch while a page is slid too far.
                if (scrollTo > 30 || scrollTo < -30) {
                    return false;
                } else {
                    scrollBy(isVerticalScroll() ? 0 : scrollTo, isVerticalScroll() ? scrollTo : 0);
                }

                // startScale and startOffset are only captured in paged mode. The continuous
                // branch of onScale never reads them.
                startScale = layout.getSheetScale();
                startOffset.set(
                        layout.getCurrentSheetLeft() - detector.getFocusX(),
                        layout.getCurrentSheetTop() - detector.getFocusY());
            }

            final PinchGestureListener listener = pinchGestureListener;
            if (listener != null) {
                listener.onPinchBegin(getZoomScale());
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Pinch end always reports, even when the finger is still down.
            pageManipulationCompleteNotifier.forceNotify();
            final PinchGestureListener listener = pinchGestureListener;
            if (listener != null) {
                listener.onPinchEnd(getZoomScale());
            }
        }
    }

}
