/*
 * Hosts a book inside a FrameLayout. EPUB sources get a MarsView and every other source gets a
 * BookView, and both sit beneath fixed overlay views for selection handles, scroll indicators and
 * a page overlay. openBook always calls closeBook first and then creates one content view, so at
 * most one of marsView and bookView is non-null; most public methods try marsView first, then
 * bookView, and otherwise answer false or null. Setters store a value in a field and push it to
 * the existing view; the create methods copy the stored fields into each new view. Inner listener
 * classes turn view events into page numbers, tap events, errors and loading state. LoadingGate
 * holds the shared busy flag and runs queued callbacks when loading ends.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.DrawBaseTileError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.chogazo.core.link.LinkBox;
import jp.welvimex.android.mars.core.DisplayablePageProvider;
import jp.welvimex.android.mars.core.FileProvider;
import jp.welvimex.android.mars.core.MarsInitParams;
import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.NavErrorHandler;
import jp.welvimex.android.mars.core.OpfErrorHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdvertisementDeployment;
import unnamed.AdvertisementViewProvider;
import unnamed.Alignment;
import unnamed.AnnotationList;
import unnamed.ArgbColor;
import unnamed.Book;
import unnamed.BookSource;
import unnamed.CanvasItem;
import unnamed.CfiParser;
import unnamed.CustomViewListener;
import unnamed.DefaultVideoPosterProvider;
import jp.welvimex.android.mars.core.DrawListener;
import unnamed.EpubBook2;
import unnamed.ExternalMediaPlayerListener;
import unnamed.FileScrambleListener;
import unnamed.FontFamily;
import unnamed.DisplayMode;
import unnamed.HolderProvider;
import unnamed.IndexedItem;
import unnamed.ItemKey;
import unnamed.LayoutDirection;
import unnamed.LazyValueHolder;
import unnamed.LinkAreaHighlighter;
import unnamed.LocatorUtils;
import unnamed.Marker2;
import unnamed.MarsViewEventAdapter;
import unnamed.MediaOverlayCallback;
import unnamed.MessageListener;
import unnamed.Orientation;
import unnamed.OrientationHelper;
import unnamed.PackageMetadata;
import unnamed.Page;
import unnamed.PageCacheData;
import unnamed.PageCacheParser;
import unnamed.PageCountCache;
import unnamed.PageCountListener;
import unnamed.PageDirection;
import unnamed.PageNumberMapper;
import unnamed.PageOverlayView;
import unnamed.Quad;
import unnamed.ScaleListener;
import unnamed.ScrollAxis;
import unnamed.ScrollIndicatorView;
import unnamed.ScrollListener;
import unnamed.SearchOptions;
import unnamed.SelectionListener;
import unnamed.SelectionOverlayView;
import unnamed.StateListener;
import unnamed.SwipeDirection;
import unnamed.StateListener2;
import unnamed.TextAnnotation;
import unnamed.ValueCallback;
import unnamed.ViewFactory;
import unnamed.ViewerErrorCallback;
import unnamed.ViewerErrorListener;

/**
 * View class to display books
 * <p>
 * It corresponds to the content of the readers
 */
public class BookPageView extends FrameLayout {
    /**
     * Shared comparator that orders IndexedItem values by ascending getIndex() using subtraction;
     * for indexes 3 and 7, compare returns -4, so 3 sorts first.
     */
    public static final SortKeyComparator SORT_KEY_COMPARATOR = new SortKeyComparator();

    /**
     * EPUB content view. createMarsView sets it, and removeMarsView calls k0 on it and clears it.
     * Because methods check it before bookView, it takes precedence whenever it exists.
     */
    @Nullable private MarsView marsView;
    /**
     * Content view for non-EPUB books. openImageBook creates it through createBookView, and
     * removeBookView releases the book and clears it.
     */
    @Nullable private BookView bookView;
    /**
     * Per-EPUB helper created in openBook with a MediaOverlayCallback listener and released in
     * closeBook. setCustomViewListener reaches it only while an EPUB is open.
     */
    @Nullable private CancellableDownload bookEpubView;
    /**
     * Created in initChildViews, so it exists even before a book is opened. applySelectionColors
     * gives it its scroll drawables, and both content views forward access-scroll updates to it.
     */
    private ScrollIndicatorView selectionLayer;
    /**
     * Draws the start and end selection handles. SelectionEventListener shows it for a non-empty
     * selection, and it is hidden when the selection collapses or clears and in closeBook.
     */
    private SelectionOverlayView selectionOverlay;
    /**
     * Added with a zero width and height. PageChangeTracker resets it on every MarsView page
     * change.
     */
    private PageOverlayView overlayLayer;
    /** Listens to page changes inside the sub-view and forwards them as page numbers to PageChangeListener. */
    private final PageChangeTracker pageChangedListener = new PageChangeTracker();
    /** Forwards the analysis events of MarsView to the loading gate. */
    private final PlaybackStateListener analysisForwarder = new PlaybackStateListener();
    /** Listener that tracks the stage of the BookView. */
    private final ViewerStageListener viewerStageListener = new ViewerStageListener();
    /** Manages the loading state of the sub-view */
    private final LoadingGate loadingGate = new LoadingGate();
    /** JSON string describing the page count cache. */
    @Nullable private String cacheData;
    /** JSON string describing the page count cache waiting to be applied. */
    @Nullable private String pendingCacheData;
    /** Page index of the internal media being played (-1 if none). */
    private int internalMediaIndex = -1;
    /** Error event report target. */
    @Nullable private ViewerErrorCallback viewerErrorListener;
    /** Converts MARS errors into information reported to the application. */
    private final ViewerErrorForwarder errorForwarder = new ViewerErrorForwarder();
    /** Error Event Listener for GetSizeError and DrawBaseTileError */
    private final TileErrorListener tileErrorListener = new TileErrorListener();
    /**
     * Converts annotation locations for markers in onMarkersLoaded. It is built per EPUB and
     * stopped and cleared in closeBook, so marker conversion is skipped whenever it is null.
     */
    @Nullable private PausableDownload bookPageLoader;
    /**
     * Runs single-target conversions for goToLocation with span-format and DOM-position URIs.
     * Every MarsView move first cancels its pending "id" query.
     */
    @Nullable private MediaIdQuery mediaLoader;
    /**
     * Resolves span-format links for resolveLink. It shares the FileProvider, page array and
     * IndexCache with the other two loaders created in openBook.
     */
    @Nullable private MediaQueryQueue mediaQueue;
    /** Settings for the view. */
    @NonNull private final ViewerSettings configuration;
    /** Listener that monitors the drawing in MarsView/BookView. */
    @Nullable private DrawListener drawListener;
    /** Media playback policy handed to MarsView. */
    private final SearchOptions mediaPlaybackPolicy = new SearchOptions();
    /** Listener to monitor tap events of MarsView/BookView. */
    @Nullable private TapListener tapEventListener;
    /** Listener to monitor page changes of MarsView/BookView. */
    @Nullable private PageChangeListener pageChangeListener;
    /** Listener to monitor that the start or the end of the book has been reached. */
    @Nullable private StateListener endOfBookListener;
    /** Listener that monitors changes of the page count cache. */
    private final PageCountCacheListener pageCountCacheListener = new PageCountCacheListener();
    /** Handles errors while parsing OPF documents. **/
    private final OpfErrorForwarder opfErrorPolicy = new OpfErrorForwarder();
    /** Handles errors found in the Nav document. */
    private final NavErrorForwarder navErrorPolicy = new NavErrorForwarder();
    /** Restricts the pages displayable in MarsView. */
    private final DisplayablePageLimiter displayablePageLimiter = new DisplayablePageLimiter();
    /**
     * Per-book list that closeBook empties together with the other per-book state.
     */
    private final List pendingItems = new ArrayList<>();
    /** Highlights link areas of the BookView. */
    private final LinkAreaHighlighter linkAreaController = new LinkAreaHighlighter(this);
    /** Listener that handles the JavaScript messages of the media controller. */
    private final JavaScriptMessageListener javaScriptListener = new JavaScriptMessageListener();
    /** Maps spine indexes to page numbers. */
    private final PageNumberMapper pageCountCache = new PageNumberMapper();

    // Parameters set on the instance in addition to the configuration.
    private PageAnimationType pageAnimationType = PageAnimationType.SLIDE;
    /**
     * Upper zoom limit. createBookView and createMarsView copy it into each new view, and
     * setMaxClampedScale pushes it to the current view.
     */
    private float maxClampedScale = 4.0f;
    /**
     * Slide duration in milliseconds. It is copied into both view types at creation and pushed
     * live by its setter.
     */
    private int slideAnimationDuration = 250;
    /**
     * Curl duration. It reaches the MarsView only, because createBookView does not pass it and
     * setCurlAnimationDuration only updates a MarsView.
     */
    private int curlAnimationDuration = 250;
    /**
     * Cache extent passed only to BookViews at creation. Its setter does not touch an existing
     * view, so a change applies from the next openBook.
     */
    private int scrollPrevCacheExtent = 1000;
    /**
     * Same as the previous-page extent but for following pages. It is also read only in
     * createBookView.
     */
    private int scrollNextCacheExtent = 5000;
    /**
     * Written only by setFlickSwitchingEnabled.
     */
    private boolean flickSwitchingEnabled = false;
    /**
     * Gesture choice that applyPageChangingGesture maps onto the enum of whichever view exists.
     */
    @NonNull private PageChangingGesture pageChangingGesture = PageChangingGesture.FLICK_AND_SWIPE;
    /**
     * Stored after setPageTransitionThreshold has clamped it and cut it to two decimals. It is
     * copied into both view types at creation.
     */
    private float pageTransitionThreshold = 0.5f;
    /**
     * Passed to both view types at creation and pushed by setKeepScale.
     */
    private boolean keepScale = false;
    @ColorInt
    private int linkRectColor = Color.argb(128, 0xff, 0x99, 0x00);
    /**
     * Read in openBook when the MarsView is opened. A later setFileScrambleKey only affects the
     * next book.
     */
    private int fileScrambleKey = 0;
    /**
     * Mapped through toPageDrawingStyle into the BookView drawing style. The MarsView never
     * receives it.
     */
    @NonNull private DrawingColor drawingColorOnLoading = DrawingColor.BLANK_SPACE_COLOR;
    /**
     * Audio pause rule turned into flags by applyMediaPlaybackPolicy.
     */
    @NonNull private MediaPauseType audioPlayingType = MediaPauseType.PAUSE_ON_PAGE_CHANGE;
    /**
     * Video pause rule, handled the same way as the audio one.
     */
    @NonNull private MediaPauseType videoPlayingType = MediaPauseType.PAUSE_ON_PAGE_CHANGE;
    /**
     * Reading direction from the image book's PackageMetadata. TOP_TO_BOTTOM forces vertical
     * scrolling, a zero page gap and the SCROLL transition on the BookView. closeBook clears it,
     * so it never carries over to the next book.
     */
    @Nullable private PageDirection scrollDirection;

    // Selection in the MarsView
    private List selectionRects = null;
    /**
     * Never null after construction, because initChildViews calls setStartSelectionHandle(null),
     * which installs a default SelectionHandle.
     */
    @Nullable private CanvasItem startSelectionHandle;
    /**
     * Same rule as the start handle: a null argument to the setter installs the default END
     * handle.
     */
    @Nullable private CanvasItem endSelectionHandle;
    /**
     * Non-null only while a non-empty selection is shown. TouchSelectionListener ignores touches
     * whenever this or endSelectionBounds is null.
     */
    @Nullable private OrientationHelper startSelectionBounds;
    /**
     * Set together with startSelectionBounds in SelectionEventListener.b and cleared together with
     * it in c.
     */
    @Nullable private OrientationHelper endSelectionBounds;
    /**
     * Reused rectangle for the start handle's bounds, refreshed on each selection update and on
     * each ACTION_DOWN in TouchSelectionListener.
     */
    private final RectF startSelectionRect = new RectF();
    /**
     * Reused rectangle for the end handle's bounds, maintained the same way as startSelectionRect.
     */
    private final RectF endSelectionRect = new RectF();
    /**
     * Last start position sent to the MarsView. While the end handle is dragged, this point holds
     * the start of the selection fixed.
     */
    private final PointF startSelectionPoint = new PointF();
    /**
     * Last end position sent to the MarsView, which pins the end of the selection while the start
     * handle moves.
     */
    private final PointF endSelectionPoint = new PointF();

    /**
     * Registered on each MarsView with b0. It holds at most one pending search callback and
     * completes a replaced one with ERROR.
     */
    private final SearchCallback searchCallback = new SearchCallback();
    // True when the EPUB asks for an external media player
    private boolean hasExternalMedia = false;
    // Loading progress display View for playing media (may be null)
    @Nullable private View videoLoadingProgressView = null;
    /**
     * Annotations that become markers when a MarsView is created. setTextHighlightData replaces
     * the whole list, and onLinkResolved adds resolved locations to it.
     */
    private AnnotationList textHighlightData = new AnnotationList();

    /** Listener that reports the start and the end of the analysis.
     *  Do not call it directly, but go through LoadingGate's methods. */
    @Nullable private StateListener2 analysisListener;
    /** Set of Runnables that should be executed at the end of loading. */
    private final Set<Runnable> pendingCallbacks = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** The most recent Motion event with more than one pointer. */
    private MotionEvent lastMultiTouchEvent;

    /**
     * Builds the settings object and the overlay children only. No content view exists until
     * openBook.
     */
    public BookPageView(@NonNull final Context context) {
        super(context);
        this.configuration = new ViewerSettings(context);
        initChildViews(context);
    }

    /** Change the scale of the page.
     * @param scale 1.0 is 100%.
     * @param pivot Point to be fixed (null indicates the center of the View)
     */
    public void setScale(@FloatRange(from = 1.0) final float scale, @Nullable final PointF pivot) {
        // A null pivot falls back to the view centre; a 1080x1920 view pivots at (540, 960).
        float px = (pivot != null) ? pivot.x : getWidth() / 2f;
        float py = (pivot != null) ? pivot.y : getHeight() / 2f;
        // Only one view receives the scale. With no book open the call does nothing.
        if (marsView != null) {
            marsView.Z0(px, py, scale);
        } else if (bookView != null) {
            // The BookView receives the same pivot and scale with false as the fourth argument.
            bookView.zoomTo(px, py, scale, false);
        }
    }

    /** Change the scale of the page.
     * @param scale 1.0 is 100%.
     */
    public void setScale(@FloatRange(from = 1.0) final float scale) {
        // Delegates with a null pivot, so the scale centres on the view's midpoint.
        setScale(scale, null);
    }

    /**
     * Same initialisation as the single-argument constructor, with the XML attributes passed to
     * FrameLayout.
     */
    public BookPageView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);

        this.configuration = new ViewerSettings(context);

        initChildViews(context);
    }

    /**
     * Compares the calling thread's Looper with the main one and throws IllegalStateException on a
     * mismatch. openBook calls it first, so a book can only be opened from the main thread.
     */
    private static void ensureMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("BookPageView must be invoked from the main thread.");
        }
    }

    /**
     * Shortcut that always returns the converted numbers sorted ascending.
     */
    public static int[] toPageNumbersOf(List pageIndexes) {
        return toPageNumbers(pageIndexes, true);
    }

    /** Converts 0-based page indexes into 1-based page numbers. */
    public static int[] toPageNumbers(List pageIndexes, boolean sort) {
        // Every element must be an Integer, otherwise the cast throws; an empty list gives an
        // empty array. Example: indexes [5, 4] become [6, 5] and, when sorted, [5, 6].
        int[] numbers = new int[pageIndexes.size()];
        int size = pageIndexes.size();
        for (int i = 0; i < size; i++) {
            numbers[i] = ((Integer) pageIndexes.get(i)).intValue() + 1;
        }
        if (sort) {
            Arrays.sort(numbers);
        }
        return numbers;
    }

    /**
     * Only BACKGROUND_COLOR selects PER_LAYER; BLANK_SPACE_COLOR, and any value added later,
     * selects ALL_AT_ONCE.
     */
    public static BookView.PageDrawingStyle toPageDrawingStyle(DrawingColor color) {
        return color == DrawingColor.BACKGROUND_COLOR ? BookView.PageDrawingStyle.PER_LAYER : BookView.PageDrawingStyle.ALL_AT_ONCE;
    }

    /**
     * Null-tolerant helper, so callers can pass optional callbacks without checking.
     */
    private static void invokeCallback(@Nullable final ValueCallback valueCallback, @Nullable final Object result) {
        if (valueCallback != null) {
            valueCallback.accept(result);
        }
    }

    /**
     * Without a MarsView the callback is dropped without being called. Otherwise it replaces the
     * pending one, and SearchCallback completes the old one with ERROR.
     */
    private void setStartSearchCallback(@NonNull final ValueCallback callback) {
        if (marsView == null) {
            return;
        }
        searchCallback.setPendingCallback(callback);
    }

    /**
     * Used by toRunnable, so a completed page turn reports null to the callback.
     */
    private static void acceptNull(@NonNull final ValueCallback callback) {
        callback.accept(null);
    }

    /**
     * Keeps null as null and turns any other string into a Uri with Uri.parse.
     */
    private static void acceptUri(@NonNull final ValueCallback callback, @Nullable final String value) {
        if (value == null) {
            callback.accept(null);
        } else {
            callback.accept(Uri.parse(value));
        }
    }

    /** Reports the current page status of the BookView. */
    private void reportPageStatus() {
        // Reads the field once into a local so that the rest of the method uses one view instance.
        final BookView bookView = this.bookView;
        if (bookView == null) return;

        // The flags are true when the first page or the last page is among the visible indexes.
        // With 10 pages and visible indexes [8, 9], hasLeft is false and hasRight is true.
        final int click = bookView.getCurrentPageIndex();
        final List<Integer> indexes = bookView.getCurrentPageIndexes();
        // Without a visible index list, nothing is reported.
        if (indexes == null) return;

        // isForce is true so that the duplicate check in recordPageChange also runs in SCROLL
        // mode, and an unchanged page set reached through READY is not reported twice.
        pageChangedListener.recordPageChange(click, indexes, indexes.contains(0), indexes.contains(bookView.getPageCount() - 1), true);
    }

    /** Clears the text highlight of the BookView if one is shown, otherwise highlights the matching page. */
    public void toggleTextHighlight(@NonNull final String target) {
        // Works only on a BookView; with a MarsView or no book the call has no effect.
        final BookView bv = bookView;
        if (bv == null) return;

        // When bv.hasPageHighlight() is true, the target is ignored and setPageHighlight receives null.
        if (bv.hasPageHighlight()) {
            bv.setPageHighlight(null);
            return;
        }
        // Only connected pages are searched; a target that matches none of them leaves the
        // highlight unchanged.
        final String locator = findTextHighlight(target);
        if (locator == null) return;
        bv.setPageHighlight(locator);
    }

    /**
     * Errors are silently dropped when no listener is set.
     */
    private void reportViewerError(@NonNull final ViewerError error) {
        final ViewerErrorCallback listener = viewerErrorListener;
        if (listener != null) listener.onViewerError(error);
    }

    /**
     * Redraws and then rebuilds the link highlights from scratch at the current zoom. It clears
     * first, unlike the touch and page listeners, which only update.
     */
    public void refreshPageStatuses() {
        final BookView bv = bookView;
        if (bv != null) {
            bv.requestRedraw();

            final List pageStatuses = bv.getCurrentPageStatuses();
            if (pageStatuses != null) {
                linkAreaController.clear();
                linkAreaController.update(pageStatuses, bv.getZoomScale());
            }
        }
    }

    /**
     * Stops any BookView scroll in progress and, for EPUBs, runs the pause script on the page that
     * last reported internal playback.
     */
    public void onPause() {
        final BookView bv = bookView;
        if (bv != null) {
            bv.abortScroll();
        }
        pauseInternalMedia();
    }

    /** Opens an image book in a BookView. */
    private void openImageBook(@NonNull final LazyValueHolder source, @Nullable final Uri uri) {
        // Marks loading before the source is read, so the failure path below can end it with false
        // and the listener sees a matching start and finish.
        loadingGate.beginLoad(true);
        final Book book;
        try {
            // getValue may throw CgvError. The error is mapped to a ViewerError and reported, and
            // loading ends as not drawing.
            book = source.getValue();
        } catch (final CgvError e) {
            reportViewerError(new ViewerError(ViewerError.ErrorType.fromCgvError(e), e));
            loadingGate.endLoad(false);
            return;
        }
        // A positive page gap smaller than the page count limits the range. With 300 pages and a
        // gap of 50 the range is [0, 50); a gap of 0, a negative gap or a gap of 300 or more keeps
        // the full range.
        final int pageLimit = configuration.getPageGap();
        if (pageLimit > 0 && pageLimit < book.getPageCount()) {
            book.setRange(0, pageLimit);
        } else {
            book.getPageCount();
            book.setRange(0, book.getPageCount());
        }
        // Alignment is set on the Book before any view receives it, so the first layout already
        // uses it.
        applyTextAlignment(book);
        final HolderProvider metadata = source.getMetadata();
        // The scroll direction is taken only from PackageMetadata; for other metadata it keeps the
        // null that closeBook left.
        if (metadata instanceof PackageMetadata) {
            scrollDirection = ((PackageMetadata) metadata).getScrollDirection();
        }
        // Without a start URI the BookView opens at its default page.
        if (uri == null) {
            createBookView().setContent(book);
        } else if (LocatorUtils.isSpineIndex(uri.toString())) {
            // Spine indexes below 1 are raised to 1. The start page index is the mapper's 1-based
            // page number minus one.
            final int spineIndex = LocatorUtils.parseSpineIndex(uri.toString());
            final int firstSpine = spineIndex < 1 ? 1 : spineIndex;
            createBookView().setContent(book, pageCountCache.toPageNumber(firstSpine) - 1);
        } else {
            // Any other URI is decoded into a location string that setContent resolves.
            createBookView().setContent(book, LocatorUtils.decodeLocation(uri));
        }
    }

    /** Opens a book, closing the current one. */
    public void openBook(@Nullable final BookSource source, @Nullable final Uri uri) {
        // Even a null source first closes the current book, so openBook(null, uri) simply empties
        // the view.
        ensureMainThread();
        closeBook();
        if (source == null) {
            return;
        }
        // Clears the busy flag without notifying the analysis listener, so a load cut short by the
        // previous book does not block this one.
        loadingGate.reset();
        // Reset per book; shouldUseExternalPlayer reads it when the media script is built.
        hasExternalMedia = false;
        if (source instanceof EpubBook2) {
            // Begins loading for the EPUB. PlaybackStateListener.n ends it when the MarsView
            // reports the end of analysis.
            loadingGate.beginLoad(true);
            final EpubBook2 epub = (EpubBook2) source;
            final int startSpineIndex = epub.getCurrentIndex();
            final PackageMetadata metadata = epub.getMetadata();
            // A negative current index or missing metadata is reported as EPUB_BROKEN_CONTAINER,
            // and no view is created.
            if (startSpineIndex < 0 || metadata == null) {
                reportViewerError(new ViewerError(ViewerError.ErrorType.EPUB_BROKEN_CONTAINER));
                loadingGate.endLoad(false);
                return;
            }
            if (epub.getMetadata() != null) {
                // Only the first "mediaplayer" meta value counts, compared without case against
                // "external". No value leaves the flag false.
                final List list = epub.getMetadata().getMetaValues("mediaplayer");
                if (list != null && !list.isEmpty()) {
                    hasExternalMedia = "external".equalsIgnoreCase((String) list.get(0));
                }
            }
            // Created before the MarsView. onStateChanged(null) starts it without a custom view
            // listener.
            bookEpubView = new CancellableDownload(getContext(), epub);
            bookEpubView.onStateChanged(null);
            bookEpubView.setListener(new MediaOverlayCallback(this));
            // Only RIGHT_TO_LEFT maps to a right-to-left layout; any other reading direction lays
            // out left to right.
            final LayoutDirection direction = epub.getReadingDirection() == PageDirection.RIGHT_TO_LEFT
                    ? LayoutDirection.RIGHT_TO_LEFT : LayoutDirection.LEFT_TO_RIGHT;
            MarsView.PagePosition startPosition;
            // An unparsable start URI does not stop the open: the error is reported and reading
            // starts at the first position.
            if (uri != null) {
                try {
                    startPosition = ViewerLocation.create(uri).toMarsPosition();
                } catch (final ViewerError e) {
                    startPosition = MarsView.PagePosition.first();
                    reportViewerError(e);
                }
            } else {
                startPosition = MarsView.PagePosition.first();
            }
            // One FileProvider serves all three loaders and the MarsView.
            final FileProvider provider = epub.createFileProvider(getFileScrambleListener());
            final Page[] pages = metadata.getPages();
            // A single IndexCache is shared by the three loaders built from the same provider and
            // pages.
            final IndexCache indexCache = new IndexCache(1048576);
            // The loaders must exist before createMarsView, because restoring span-format
            // annotations there calls onMarkersLoaded, which needs bookPageLoader.
            bookPageLoader = new PausableDownload(provider, pages, indexCache);
            mediaLoader = new MediaIdQuery(provider, pages, indexCache);
            mediaQueue = new MediaQueryQueue(provider, pages, indexCache);
            // Passes the provider, the scramble key, the start spine index, the start position,
            // the layout direction and the rendition layout as its ordinal to J0.
            createMarsView().J0(provider, getFileScrambleKey(), startSpineIndex, startPosition, direction,
                    epub.getRenditionLayout().ordinal());
        } else {
            // Any non-EPUB source must be a LazyValueHolder, otherwise the cast throws. The URI is
            // normalised before openImageBook reads it.
            openImageBook((LazyValueHolder) source, LocatorUtils.normalizeUri(uri));
        }
    }

    /**
     * Injects the JavaScript code that stops the player.
     */
    private void pauseInternalMedia() {
        // Set by JavaScriptMessageListener when a page posts "internal-play"; -1 means nothing is
        // recorded.
        final int index = internalMediaIndex;
        if (index >= 0) {
            final MarsView mv = marsView;
            if (mv != null) {
                // The index is cleared only after the script is sent, so a second call does
                // nothing until another "internal-play" message arrives.
                mv.l0(index, "_PUBLUS_READER.pauseInternalMedia();");
                internalMediaIndex = -1;
            }
        }
    }

    /** Passes the current position as a Uri (or null) to the callback. */
    public void requestCurrentPosition(@NonNull final ValueCallback callback) {
        // The MarsView answers through its callback. The BookView answers at once with the key of
        // its current page, and with no view the answer is null.
        final MarsView mv = marsView;
        if (mv != null) {
            mv.N0(position -> acceptUri(callback, (String) position));
        } else {
            final BookView bv = bookView;
            if (bv != null) {
                final int currentPageIndex = bv.getCurrentPageIndex();
                final String locator = bv.getPageKey(currentPageIndex);
                if (locator == null) {
                    callback.accept(null);
                } else {
                    callback.accept(Uri.parse(locator));
                }
            } else {
                callback.accept(null);
            }
        }
    }

    /**
     * Reapplies all configuration-driven settings with drawing set to true for the loading
     * listener.
     */
    public void applyConfiguration() {
        refreshViewerLayout(true);
    }

    /**
     * Called by applyConfiguration and onSizeChanged. Only a BookView goes through the loading
     * gate; its pager reset leads to a READY stage, which ends loading.
     */
    private void refreshViewerLayout(final boolean isDrawing) {
        applySelectionColors();
        applyContentStyle();
        applyLayoutMode();
        if (bookView != null) {
            loadingGate.beginLoad(isDrawing);
            // Old link rectangles are removed before the reset so that none are left at positions
            // from the previous layout.
            linkAreaController.clear();
            bookView.resetPager();
        }
    }

    /** Resolves a link into a location inside the reflowable content. */
    public void resolveLink(@NonNull final Uri uri, @NonNull final ValueCallback callback) {
        // Span-format locations are converted asynchronously by mediaQueue and come back through
        // resolveFragmentLink.
        if (PositionUtils.containsSpanFormat(uri.toString())) {
            resolveSpanLink(uri.toString(), callback);
            return;
        }
        // Apart from span format, only "#fragment" references are resolved; anything else yields
        // null.
        if (!uri.toString().startsWith("#")) {
            callback.accept(null);
            return;
        }
        final String fragment = uri.toString().substring(1);
        final MarsView mv = marsView;
        if (mv != null) {
            final String cfi;
            try {
                // The fragment is parsed as a CFI and normalised before the MarsView receives it.
                cfi = CfiParser.normalize(CfiParser.parse(fragment));
            } catch (final com.talbeza.bookreader.container.cfi.CfiSyntaxException e) {
                // A fragment that is not a CFI resolves to nothing.
                callback.accept(null);
                return;
            }
            // The anonymous callback passes the string from a(location) to the caller and null
            // from b().
            mv.m0(cfi, new MarsView.S() {
                @Override
                public void a(String location) {
                    callback.accept(location);
                }

                @Override
                public void b() {
                    callback.accept(null);
                }
            });
        } else {
            callback.accept(null);
        }
    }

    /**
     * Without a query queue, which is the case without an EPUB, the result is null. Otherwise the
     * converted fragment is resolved again as "#fragment" through resolveLink.
     */
    private void resolveSpanLink(@NonNull final String location, @Nullable final ValueCallback callback) {
        final MediaQueryQueue queue = mediaQueue;
        if (queue == null) {
            invokeCallback(callback, null);
            return;
        }
        queue.queryMediaWithId(location, fragmentId -> resolveFragmentLink(callback, (String) fragmentId));
    }

    /**
     * Injects the media controller JavaScript into the MarsView content.
     */
    private void injectMediaScript() {
        // The script declares _PUBLUS_READER, lists the media kinds that use an external player,
        // and then appends the bundled controller asset. With audio only it lists ['audio']; with
        // both it lists ['audio', 'video']; with neither it lists [].
        final MarsView mv = marsView;
        if (mv == null) return;

        // The audio decision reads getImageDisplayMode and the video decision reads
        // getImageResizeMode.
        final boolean audioExternal = shouldUseExternalPlayer(configuration.getImageDisplayMode());
        final boolean videoExternal = shouldUseExternalPlayer(configuration.getImageResizeMode());

        final StringBuilder script = new StringBuilder("var _PUBLUS_READER = {};\n");
        script.append("_PUBLUS_READER.externalPlayerMedia = [");
        if (audioExternal || videoExternal) {
            if (audioExternal) script.append("'audio'");
            if (videoExternal) {
                if (audioExternal) script.append(", ");
                script.append("'video'");
            }
        }
        script.append("];\n");

        // An unreadable asset throws a RuntimeException out of createMarsView.
        appendAssetScript(script, "publus_reader/media_controller.js");

        // The listener is attached before the script, so messages from the injected controller
        // reach JavaScriptMessageListener.
        mv.setJavaScriptMessageListener(javaScriptListener);
        mv.setInjectingJavaScript(script.toString());
    }

    /** Applies the layout configuration to the BookView. */
    private void applyLayoutMode() {
        // Without a BookView nothing is applied.
        final BookView bv = bookView;
        if (bv == null) return;

        applyTextAlignment(bv.getBook());

        // SINGLE never uses a spread. SINGLE_SCROLLABLE fits the width in landscape. Any other
        // mode passes isLandscape() as the first argument, so it changes with the view shape.
        switch (configuration.getPageMode()) {
            case SINGLE:
                bv.setLayoutMode(false, BookView.ScaleType.FIT_CENTER);
                break;
            case SINGLE_SCROLLABLE:
                bv.setLayoutMode(false, isLandscape() ? BookView.ScaleType.FIT_WIDTH : BookView.ScaleType.FIT_CENTER);
                break;
            default:
                bv.setLayoutMode(isLandscape(), BookView.ScaleType.FIT_CENTER);
                break;
        }
        // Top-to-bottom content is always scrolled vertically without page gaps
        final ScrollAxis orientation = (scrollDirection == PageDirection.TOP_TO_BOTTOM) ? ScrollAxis.VERTICAL : configuration.getOrientation();

        bv.setVerticalScroll(orientation == ScrollAxis.VERTICAL);
        final int mPageGap = scrollDirection == PageDirection.TOP_TO_BOTTOM ? 0 : configuration.getGutterSize();
        bv.setPageGap(mPageGap);
        // Sets the view background and uses the margin setting as the page layout area colour.
        bv.setBackgroundColor(configuration.getBackgroundColor());
        bv.setPageLayoutAreaBackgroundColor(configuration.getMargin());
        // The gutter is enabled only for VISIBLE captions; INVISIBLE and any other value disable
        // it.
        bv.setGutterEnabled(configuration.getCaptionVisibility() == ViewerSettings.Visibility.VISIBLE);
        bv.setLockScrollDirection(configuration.isVertical());
        // A configured cover image becomes the only error image and lets TileErrorListener change
        // error images; without one they are cleared and tile errors only get reported.
        final Bitmap errorBitmap = configuration.getCoverImage();
        if (errorBitmap != null) {
            bv.setErrorImages(new Bitmap[]{errorBitmap});
            tileErrorListener.setErrorImagesEnabled(true);
        } else {
            bv.setErrorImages(null);
            tileErrorListener.setErrorImagesEnabled(false);
        }
    }

    /**
     * Uses selectionLayer from initChildViews, so it works for either view type or with no book
     * open.
     */
    private void applySelectionColors() {
        selectionLayer.setVerticalIndicator(configuration.getVerticalScrollDrawable());
        selectionLayer.setHorizontalIndicator(configuration.getHorizontalScrollDrawable());
    }

    /**
     * Apply the configured text alignment to the book.
     */
    private void applyTextAlignment(@Nullable final Book book) {
        // A null book is ignored. DEFAULT clears the alignment with null, and a value outside the
        // four cases leaves the book unchanged.
        if (book == null) return;

        switch (configuration.getAlignment()) {
            case LEFT:
                book.setDefaultAlignment(Alignment.LEFT);
                break;
            case RIGHT:
                book.setDefaultAlignment(Alignment.RIGHT);
                break;
            case CENTER:
                book.setDefaultAlignment(Alignment.CENTER);
                break;
            case DEFAULT:
                book.setDefaultAlignment(null);
                break;
            default:
                break;
        }
    }

    /** Applies the configuration to the content style of the MarsView. */
    private void applyContentStyle() {
        // Fills the MarsView style object field by field from the configuration, then calls f0
        // once at the end.
        final MarsView mv = marsView;
        if (mv == null) return;

        final MarsView.ContentViewStyle contentViewStyle = mv.getContentViewStyle();
        final ArgbColor unset = ArgbColor.UNSET;
        final ArgbColor topColor;
        // A configured value of 0 selects ArgbColor.UNSET, so fully transparent black cannot be
        // passed as a colour. Any other value is split into its four ARGB channels.
        if (configuration.getPageDirectionColor() != 0) {
            final int color = configuration.getPageDirectionColor();
            topColor = ArgbColor.fromArgb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        } else {
            topColor = unset;
        }
        contentViewStyle.a0(topColor);
        final ArgbColor bottomColor;
        // Same zero-means-unset rule as the previous colour.
        if (configuration.getPageTitleColor() != 0) {
            final int color = configuration.getPageTitleColor();
            bottomColor = ArgbColor.fromArgb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        } else {
            bottomColor = unset;
        }
        contentViewStyle.Q(bottomColor);
        // The margin colour follows the same zero rule and goes to both G and V.
        ArgbColor marginColor = unset;
        if (configuration.getMargin() != 0) {
            final int color = configuration.getMargin();
            marginColor = ArgbColor.fromArgb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        }
        contentViewStyle.G(marginColor);
        contentViewStyle.V(marginColor);
        contentViewStyle.W(configuration.getBorderWidth());
        contentViewStyle.X(configuration.getTextColor());

        // A negative zoom level means the size is derived from the page width percent
        int animationDuration;
        float zoomScale;
        // For a negative zoom level with a page width of 50 percent, H receives round(0.5*16)=8; 3
        // percent gives round(0.48)=0, which is raised to 1. For a zoom level of 150, b0 receives
        // 1.5 and H receives 16.
        if (configuration.getZoomLevel() < 0.0f) {
            animationDuration = Math.max(Math.round(configuration.getPageWidthPercent() / 100.0f * 16.0f), 1);
            zoomScale = 1.0f;
        } else {
            zoomScale = configuration.getZoomLevel() / 100.0f;
            animationDuration = 16;
        }
        contentViewStyle.H(animationDuration);
        contentViewStyle.b0(zoomScale);
        contentViewStyle.P(configuration.getLetterSpacing());

        // All four content margins come from the text settings.
        contentViewStyle.setMarginTop(configuration.getTextSettings().top);
        contentViewStyle.setMarginBottom(configuration.getTextSettings().bottom);
        contentViewStyle.setMarginLeft(configuration.getTextSettings().left);
        contentViewStyle.setMarginRight(configuration.getTextSettings().right);
        // Change the settings according to the two-page rendering and one-page rendering
        switch (configuration.getPageMode()) {
            case SINGLE_SCROLLABLE:
                // SINGLE_SCROLLABLE is the only mode that fits pre-paginated pages to the side
                // edge.
                contentViewStyle.c0(false);
                mv.setFitPrepaginatedToSideEdge(true);
                break;
            case SINGLE:
                contentViewStyle.c0(false);
                mv.setFitPrepaginatedToSideEdge(false);
                break;
            default:
                // In the default spread mode, c0 follows the current shape of the view, which
                // onSizeChanged refreshes.
                boolean isLandscape = isLandscape();
                contentViewStyle.c0(isLandscape);
                mv.setFitPrepaginatedToSideEdge(false);
                break;
        }
        contentViewStyle.setGutterSize(configuration.getGutterSize());
        contentViewStyle.D(configuration.getLinkColor());
        contentViewStyle.C(configuration.getTextColor2());
        contentViewStyle.O(configuration.getHighlightColor());
        contentViewStyle.N(configuration.getShadowColor());
        contentViewStyle.I(configuration.getBackgroundColor());
        // The default label is appended to both style strings. The one passed to F also limits the
        // size of replaced elements and sets form border widths.
        contentViewStyle.F("div, p, span, img, svg { max-width: 100%; max-height: 100%; }img, svg { max-height: 95% !important; }body { margin: 0; width: auto !important; height: auto !important; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }pre { white-space: pre-wrap; word-break: break-all; }rt { user-select:none; }* { border-width: initial; outline-width: initial; }fieldset, input, iframe { border-width: 2px; }textarea, input[type=\"color\" i], select, hr { border-width: 1px; }input[type=\"range\" i] { border-width: initial; }" + configuration.getDefaultLabel());
        contentViewStyle.E("body { margin: 0; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }* { border-width: initial; outline-width: initial; }" + configuration.getDefaultLabel());
        // SANS_SERIF and SERIF map directly; any other family falls back to DEFAULT.
        switch (configuration.getFontFamily()) {
            case SANS_SERIF:
                contentViewStyle.K(FontFamily.SANS_SERIF);
                break;
            case SERIF:
                contentViewStyle.K(FontFamily.SERIF);
                break;
            default:
                contentViewStyle.K(FontFamily.DEFAULT);
                break;
        }
        contentViewStyle.Y(configuration.isAnimationEnabled());
        // Z receives the auto-adjust setting only while animation is enabled, otherwise false.
        if (configuration.isAnimationEnabled()) {
            contentViewStyle.Z(configuration.isAutoAdjust());
        } else {
            contentViewStyle.Z(false);
        }
        // An empty language passes the header text to L instead; getLanguage must not return null,
        // because isEmpty would throw.
        String lang = configuration.getLanguage();
        if (lang.isEmpty()) {
            contentViewStyle.L(configuration.getHeaderText());
        } else {
            contentViewStyle.L(lang);
        }
        contentViewStyle.M(computeGutterWidth());
        // Unlike the BookView, the MarsView scroll axis comes from the configuration alone,
        // without the top-to-bottom override.
        mv.setVerticalScroll(configuration.getOrientation() == ScrollAxis.VERTICAL);
        mv.setScreenOrientation(isLandscape() ? Orientation.LANDSCAPE : Orientation.PORTRAIT);

        // VISIBLE shows the gutter and INVISIBLE hides it; any other value shows it only for
        // SHOW_IF_BOTH_REFLOWABLE.
        switch (configuration.getCaptionVisibility()) {
            case VISIBLE:
                mv.setGutterMode(DisplayMode.SHOW);
                break;
            case INVISIBLE:
                mv.setGutterMode(DisplayMode.NONE);
                break;
            default:
                mv.setGutterMode(DisplayMode.SHOW_IF_BOTH_REFLOWABLE);
                break;
        }

        // f0 is called once, after every style field above has been set.
        mv.f0();
    }

    /** Converts the annotations into span format locations and sets them as markers. */
    private void onMarkersLoaded(@NonNull final PausableDownload.ConversionType conversionType,
                                 @NonNull final TextAnnotation[] annotations, @Nullable final ValueCallback callback,
                                 final boolean restoring, final boolean force) {
        // Both views must exist; otherwise the callback receives FALSE at once. Targets keep the
        // annotation order, so results[i] belongs to annotations[i] in onMarkersConverted.
        if (marsView != null && bookPageLoader != null) {
            final PausableDownload.SpanTarget[] spanTargets = new PausableDownload.SpanTarget[annotations.length];
            for (int i = 0; i < annotations.length; i++) {
                final TextAnnotation annotation = annotations[i];
                spanTargets[i] = new PausableDownload.SpanTarget(annotation.id, annotation.location);
            }
            bookPageLoader.submit(conversionType, spanTargets, force,
                    results -> onMarkersConverted(callback, spanTargets, annotations, restoring, results));
            return;
        }
        invokeCallback(callback, Boolean.FALSE);
    }

    /**
     * Writes into the same SearchOptions instance on every call and then hands it to the MarsView.
     */
    private void applyMediaPlaybackPolicy() {
        final MarsView mv = marsView;
        if (mv == null) return;

        final SearchOptions FeatureOptions = mediaPlaybackPolicy;
        // Pausing on page change is off only for PAUSE_ON_FILE_CHANGE. Pausing on file change and
        // on close is always on.
        FeatureOptions.audioPauseOnPageChange = audioPlayingType != MediaPauseType.PAUSE_ON_FILE_CHANGE;
        FeatureOptions.audioPauseOnFileChange = true;
        FeatureOptions.audioPauseOnClose = true;
        FeatureOptions.videoPauseOnPageChange = videoPlayingType != MediaPauseType.PAUSE_ON_FILE_CHANGE;
        FeatureOptions.videoPauseOnFileChange = true;
        FeatureOptions.videoPauseOnClose = true;
        mv.setMediaPlaybackPolicy(FeatureOptions);
    }

    /** Apply the page transition animation to the content view. */
    private void applyPageTransitionAnimation() {
        // The MarsView gets CURL and FADE as they are; SLIDE and SCROLL both become SLIDE.
        final MarsView mv = marsView;
        if (mv != null) {
            switch (pageAnimationType) {
                case CURL:
                    mv.setPageTransitionAnimation(MarsView.PageTransitionAnimation.CURL);
                    break;
                case FADE:
                    mv.setPageTransitionAnimation(MarsView.PageTransitionAnimation.FADE);
                    break;
                default:
                    mv.setPageTransitionAnimation(MarsView.PageTransitionAnimation.SLIDE);
                    break;
            }
            return;
        }

        final BookView bv = bookView;
        if (bv != null) {
            // A top-to-bottom BookView always scrolls. Otherwise only SCROLL scrolls, and CURL,
            // FADE and SLIDE all slide.
            if (scrollDirection == PageDirection.TOP_TO_BOTTOM) {
                bv.setPageTransitionAnimation(BookView.PageTransition.SCROLL);
                return;
            }
            switch (pageAnimationType) {
                case SCROLL:
                    bv.setPageTransitionAnimation(BookView.PageTransition.SCROLL);
                    break;
                default:
                    bv.setPageTransitionAnimation(BookView.PageTransition.SLIDE);
                    break;
            }
        }
    }

    /** Apply the page changing gesture to the content view. */
    private void applyPageChangingGesture() {
        // Both views map the four gestures one to one, with FLICK_AND_SWIPE as the default branch.
        final MarsView mv = marsView;
        if (mv != null) {
            switch (pageChangingGesture) {
                case FLICK:
                    mv.setPageChangingGesture(MarsView.PageChangingGesture.FLICK);
                    break;
                case SWIPE:
                    mv.setPageChangingGesture(MarsView.PageChangingGesture.SWIPE);
                    break;
                case DISABLE:
                    mv.setPageChangingGesture(MarsView.PageChangingGesture.DISABLE);
                    break;
                default:
                    mv.setPageChangingGesture(MarsView.PageChangingGesture.FLICK_AND_SWIPE);
                    break;
            }
        } else if (bookView != null) {
            switch (pageChangingGesture) {
                case FLICK:
                    bookView.setPageChangingGesture(BookView.PageChangingGesture.FLICK);
                    break;
                case SWIPE:
                    bookView.setPageChangingGesture(BookView.PageChangingGesture.SWIPE);
                    break;
                case DISABLE:
                    bookView.setPageChangingGesture(BookView.PageChangingGesture.DISABLE);
                    break;
                default:
                    bookView.setPageChangingGesture(BookView.PageChangingGesture.FLICK_AND_SWIPE);
                    break;
            }
        }
    }

    /** Gutter width, limited to 90% of the top margin; half of the top margin when not set. */
    private float computeGutterWidth() {
        // With a top margin of 40: a gutter width of -1 gives 20, a width of 50 is capped at 36,
        // and a width of 10 stays 10.
        final float gutterWidth = configuration.getGutterWidth();
        final float maxWidth = configuration.getTextSettings().top * 0.9f;
        if (gutterWidth < 0.0f) {
            return configuration.getTextSettings().top * 0.5f;
        }
        return Math.min(gutterWidth, maxWidth);
    }

    /**
     * Each element must be a TextAnnotation, otherwise the cast throws. Its int colour is split
     * into ARGB channels for the Marker2.
     */
    private ArrayList toMarkerViews(List annotations) {
        ArrayList results = new ArrayList(annotations.size());
        for (TextAnnotation src : (List<TextAnnotation>) annotations) {
            int color = src.color;
            results.add(new Marker2(src.id, src.location, ArgbColor.fromArgb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color))));
        }
        return results;
    }

    /**
     * A null callback gives a null Runnable, so the view receives no completion action.
     */
    @Nullable
    private Runnable toRunnable(@Nullable final ValueCallback callback) {
        if (callback == null) {
            return null;
        }
        return () -> acceptNull(callback);
    }

    /**
     * <p>Releases everything related to the opened book.</p>
     */
    public void closeBook() {
        // Releases helpers before removing the views and then clears the per-book state. It runs
        // from openBook and from PlaybackStateListener when analysis ends without drawing.
        final CancellableDownload controller = bookEpubView;
        if (controller != null) {
            controller.release();
            bookEpubView = null;
        }

        // Recycles the stored copy of the last multi-touch event so it is not kept across books.
        if (lastMultiTouchEvent != null) {
            lastMultiTouchEvent.recycle();
            lastMultiTouchEvent = null;
        }
        if (bookPageLoader != null) {
            bookPageLoader.stop();
            bookPageLoader = null;
        }
        if (mediaLoader != null) {
            mediaLoader.close();
            mediaLoader = null;
        }
        if (mediaQueue != null) {
            mediaQueue.close();
            mediaQueue = null;
        }

        // Removing the views also stops the BookView scroll and releases both views.
        removeMarsView();
        removeBookView();

        // Queued end-of-load callbacks are dropped without running.
        pendingCallbacks.clear();
        pageChangedListener.reset();
        selectionLayer.reset();
        pendingItems.clear();
        // Only the applied data is cleared. pendingCacheData survives, so getCacheData may still
        // return it.
        cacheData = null;

        // The spine-to-page mapper and link areas are emptied, so the next book starts from fresh
        // page numbers.
        pageCountCache.clear();
        linkAreaController.clear();
        scrollDirection = null;
        selectionRects = null;
        selectionOverlay.hide();
    }

    /**
     * Stops scrolling before the book is released, then detaches the view and clears the field.
     */
    private void removeBookView() {
        final BookView bv = bookView;
        if (bv != null) {
            bv.abortScroll();

            bv.releaseBook();

            removeView(bv);
            bookView = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The link highlighter sees every event before the children do, but only while a BookView
        // is shown.
        if (bookView != null) {
            linkAreaController.onTouchEvent(ev);
        }

        final boolean result = super.dispatchTouchEvent(ev);

        // Keep a copy of the last multi-touch event.
        if (ev.getPointerCount() >= 2) {
            if (lastMultiTouchEvent != null) {
                lastMultiTouchEvent.recycle();
                lastMultiTouchEvent = null;
            }
            // A copy is kept because the framework may reuse the dispatched event; the previous
            // copy is recycled before it is replaced.
            lastMultiTouchEvent = MotionEvent.obtain(ev);
        }

        // An unhandled move is dispatched again as a down event.
        if (!result && ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Works on a copy so the caller's event keeps ACTION_MOVE. The copy is recycled after
            // the second dispatch.
            final MotionEvent bookEvent = MotionEvent.obtain(ev);
            bookEvent.setAction(MotionEvent.ACTION_DOWN);
            super.dispatchTouchEvent(bookEvent);
            bookEvent.recycle();
        }

        // On ACTION_UP the link areas are updated without clearing, unlike refreshPageStatuses.
        if (bookView != null && ev.getAction() == MotionEvent.ACTION_UP) {
            final List pageStatuses = bookView.getCurrentPageStatuses();
            if (pageStatuses != null) {
                linkAreaController.update(pageStatuses, bookView.getZoomScale());
            }
        }

        return result;
    }

    /**
     * Calls k0 on the view before detaching it and clearing the field.
     */
    private void removeMarsView() {
        final MarsView mv = marsView;
        if (mv != null) {
            mv.k0();

            removeView(mv);
            marsView = null;
        }
    }

    /** Returns the locator or CFI of a connected page that equals the target. */
    @Nullable
    private String findTextHighlight(@NonNull final String target) {
        // Returns null without a BookView or without connected pages.
        final BookView bv = bookView;
        if (bv == null) return null;

        final List<Integer> connectedPageIndexes = bv.getConnectedPageIndexes();
        if (connectedPageIndexes == null) return null;

        bv.getBook();

        // For each page, the page key is checked before the CFI, and the first match found is
        // returned.
        for (final int pageIndex : connectedPageIndexes) {
            final String locator = bv.getPageKey(pageIndex);
            if (target.equals(locator)) {
                return locator;
            }

            String cfi = bv.getPageCfi(pageIndex);
            if (cfi != null) {
                if (target.equals(cfi)) {
                    return cfi;
                }
            }
        }

        return null;
    }

    /**
     * Returns the index of the page that matches the target.
     */
    private int findPageIndex(@NonNull final Uri target) {
        // Returns -1 without a BookView.
        final BookView bv = bookView;
        if (bv != null) {
            // Check if a SpineIndex type URI is being specified
            if (LocatorUtils.isSpineIndex(target.toString())) {
                final int spineIndex = LocatorUtils.parseSpineIndex(target.toString());
                // Spine indexes below 1 are rejected here, unlike openImageBook, which raises them
                // to 1.
                if (spineIndex < 1) return -1;
                // It is the page index of the first page of the spine
                return pageCountCache.toPageNumber(spineIndex) - 1;
            }

            // Check if a charIndex type URI is being specified
            final MarsView.CharIndex charIndex = LocatorUtils.parseCharIndex(target.toString());
            if (charIndex != null) {
                int pageIndex = charIndex.itemIndex;
                // With 20 non-blank pages, item indexes 0 to 19 are accepted and 20 gives -1.
                if (pageIndex < 0 || pageIndex >= bv.getPageCountWithoutBlankPage()) return -1;
                return pageIndex;
            }

            // A URI that does not normalise gives -1.
            final Uri targetBook = LocatorUtils.normalizeUri(target);
            if (targetBook != null) {
                final String cfi = LocatorUtils.decodeLocation(targetBook);
                int pageIndex = bv.getPageIndexByCfi(cfi);
                // bv.getPageIndexByLocation is tried only when bv.getPageIndexByCfi returns -1.
                if (pageIndex == -1) {
                    pageIndex = bv.getPageIndexByLocation(cfi);
                }
                return pageIndex;
            }
        }

        return -1;
    }

    @NonNull
    public AdvertisementDeployment[] getAdvertisementDeployments() {
        // Returns a new empty array on each call.
        return new AdvertisementDeployment[0];
    }

    @Nullable
    public AdvertisementViewProvider getAdvertisementViewProvider() {
        return null;
    }

    @Nullable
    public StateListener2 getAnalysisListener() {
        return analysisListener;
    }

    /**
     * @return Playback type of audio data at page transitions
     */
    @NonNull
    public MediaPauseType getAudioPlayingType() {
        return audioPlayingType;
    }

    /**
     * Applied data wins over pending data. After setCacheData("x") without a MarsView this returns
     * "x"; after a page count update it returns the newly serialised caches.
     */
    @Nullable
    public String getCacheData() {
        final String data = cacheData;
        return data == null ? pendingCacheData : data;
    }

    @NonNull
    public ViewerSettings getConfiguration() {
        return configuration;
    }

    public int getCurlAnimationDuration() {
        return curlAnimationDuration;
    }

    /**
     * Numbers are 1-based and sorted; visible indexes [3, 2] return [3, 4]. A BookView reports
     * null while it is loading.
     */
    @Nullable
    public int[] getCurrentPageNumbers() {
        final MarsView mv = marsView;
        int[] numbers = null;
        if (mv != null) {
            final List<Integer> currentPageIndexes = mv.getCurrentPageIndexes();
            if (currentPageIndexes != null) {
                numbers = toPageNumbersOf(currentPageIndexes);
            }
        } else if (bookView != null) {
            if (isLoading()) {
                return null;
            }
            final List<Integer> currentPageIndexes = bookView.getCurrentPageIndexes();
            if (currentPageIndexes != null) {
                numbers = toPageNumbersOf(currentPageIndexes);
            }
        }
        return numbers;
    }

    @Nullable
    public CustomViewListener getCustomViewListener() {
        return null;
    }

    @Nullable
    public DefaultVideoPosterProvider getDefaultVideoPosterProvider() {
        return null;
    }

    @Nullable
    public DrawListener getDrawListener() {
        return drawListener;
    }

    @NonNull
    public DrawingColor getDrawingColorOnLoading() {
        return drawingColorOnLoading;
    }

    @Nullable
    public StateListener getEndOfBookListener() {
        return endOfBookListener;
    }

    @Nullable
    public CanvasItem getEndSelectionHandle() {
        return endSelectionHandle;
    }

    @Nullable
    public ExternalMediaPlayerListener getExternalMediaPlayerListener() {
        return null;
    }

    public int getFileScrambleKey() {
        return fileScrambleKey;
    }

    @Nullable
    public FileScrambleListener getFileScrambleListener() {
        return null;
    }

    public boolean getKeepScale() {
        return keepScale;
    }

    @Nullable
    public ViewFactory getLinkAreaHighlightViewProvider() {
        return linkAreaController.getViewProvider();
    }

    @ColorInt
    public int getLinkRectColor() {
        return linkRectColor;
    }

    public float getMaxClampedScale() {
        return maxClampedScale;
    }

    @Nullable
    public MessageListener getMessageListener() {
        return null;
    }

    @NonNull
    public PageAnimationType getPageAnimationType() {
        return pageAnimationType;
    }

    @Nullable
    public PageChangeListener getPageChangeListener() {
        return pageChangeListener;
    }

    @NonNull
    public PageChangingGesture getPageChangingGesture() {
        return pageChangingGesture;
    }

    /**
     * Subtracts advertisement pages only for a BookView. With 120 pages and 4 advertisement pages
     * it returns 116.
     */
    public int getPageCountWithoutAdvertisement() {
        final int totalPageCount = getTotalPageCount();
        return bookView != null ? totalPageCount - pageCountCache.getAdvertisementPageCount() : totalPageCount;
    }

    @FloatRange(from = 0.01, to = 0.99)
    public float getPageTransitionThreshold() {
        return pageTransitionThreshold;
    }

    /**
     * Returns 1.0 when no book is open.
     */
    public float getScale() {
        final MarsView mv = marsView;
        if (mv != null) {
            return mv.getZoomScale();
        }
        final BookView bv = bookView;
        if (bv != null) {
            return bv.getZoomScale();
        }
        return 1.0f;
    }

    @Nullable
    public ScaleListener getScaleListener() {
        return null;
    }

    public int getScrollAnimationNextPageCacheExtent() {
        return scrollNextCacheExtent;
    }

    public int getScrollAnimationPreviousPageCacheExtent() {
        return scrollPrevCacheExtent;
    }

    @Nullable
    public ScrollListener getScrollListener() {
        return null;
    }

    @Nullable
    public SelectionListener getSelectionListener() {
        return null;
    }

    /**
     * Only a string that passes isEpubCfi is returned, as a "#"-prefixed Uri; anything else gives
     * null.
     */
    @Nullable
    public Uri getSelectionRange() {
        final MarsView mv = marsView;
        final String cfiFromPreviousSelection = mv != null ? mv.getCfiFromPreviousSelection() : null;
        if (cfiFromPreviousSelection != null && CfiParser.isEpubCfi(cfiFromPreviousSelection)) {
            return Uri.parse("#" + cfiFromPreviousSelection);
        }
        return null;
    }

    /**
     * Combines all selection rectangles into one bounding box, or null when nothing is selected.
     */
    @Nullable
    public RectF getSelectionRect() {
        final List rects = selectionRects;
        return rects != null ? Quad.unionBounds(rects) : null;
    }

    /**
     * @return Animation duration during sliding
     */
    public int getSlideAnimationDuration() {
        return slideAnimationDuration;
    }

    @Nullable
    public CanvasItem getStartSelectionHandle() {
        return startSelectionHandle;
    }

    @Nullable
    public TapListener getTapEventListener() {
        return tapEventListener;
    }

    @NonNull
    public String getTextHighlightData() {
        // Serialises the current annotation list.
        return textHighlightData.toString();
    }

    public int getTotalPageCount() {
        final MarsView mv = marsView;
        // A count of 0 is treated like no view. The MarsView count is capped by a positive
        // getPageGap, so 300 pages with a limit of 50 report 50. The BookView count is returned as
        // is; openImageBook passes the limit to setPageRange instead.
        if (mv != null && mv.getPageCount() > 0) {
            final int pageCount = mv.getPageCount();
            final int pageLimit = configuration.getPageGap();
            if (pageLimit > 0 && pageCount > pageLimit) {
                return pageLimit;
            }
            return pageCount;
        }
        final BookView bv = bookView;
        if (bv != null && bv.getPageCount() > 0) {
            return bv.getPageCount();
        }
        // -1 means neither view reports a positive page count. goToPage then rejects every number.
        return -1;
    }

    @Nullable
    public View getVideoLoadingProgressView() {
        return videoLoadingProgressView;
    }

    /**
     * @return Playback type of video data at page transitions
     */
    @NonNull
    public MediaPauseType getVideoPlayingType() {
        return videoPlayingType;
    }

    @Nullable
    public ViewerErrorCallback getViewerErrorListener() {
        return viewerErrorListener;
    }

    /** Moves the view in the given direction; returns false if it cannot be moved. */
    public boolean turnPage(@NonNull final SwipeDirection direction, @Nullable final ValueCallback callback) {
        // The MarsView receives the direction as it is. The callback is wrapped in a Runnable that
        // passes it null on completion.
        final MarsView mv = marsView;
        if (mv != null) {
            switch (direction) {
                case UP:
                    return mv.n0(SwipeDirection.UP, toRunnable(callback));
                case DOWN:
                    return mv.n0(SwipeDirection.DOWN, toRunnable(callback));
                case LEFT:
                    return mv.n0(SwipeDirection.LEFT, toRunnable(callback));
                case RIGHT:
                    return mv.n0(SwipeDirection.RIGHT, toRunnable(callback));
                default:
                    break;
            }
        } else {
            final BookView bv = bookView;
            if (bv != null) {
                // A BookView accepts only the directions that match its axis: UP and DOWN when
                // scrolling vertically, LEFT and RIGHT when horizontal. LEFT calls turnPage and
                // RIGHT calls turnPageOpposite.
                final boolean vertical = bv.isVerticalScroll();
                if (direction == SwipeDirection.UP && vertical) {
                    return bv.turnToPreviousPage(toRunnable(callback));
                }
                if (direction == SwipeDirection.DOWN && vertical) {
                    return bv.turnToNextPage(toRunnable(callback));
                }
                if (direction == SwipeDirection.LEFT && !vertical) {
                    return bv.turnPage(toRunnable(callback));
                }
                if (direction == SwipeDirection.RIGHT && !vertical) {
                    return bv.turnPageOpposite(toRunnable(callback));
                }
            }
        }
        // A mismatched or unsupported direction, or having no view, completes the callback with
        // null and returns false.
        if (callback != null) {
            callback.accept(null);
        }
        return false;
    }

    /** Moves to the given 1-based page number. */
    public void goToPage(final int pageNumber, @Nullable final ValueCallback callback) {
        final int totalPageCount = getTotalPageCount();
        // Valid numbers run from 1 to the total page count. A total of -1 rejects everything, so
        // having no view also ends in FALSE.
        if (pageNumber >= 1 && pageNumber <= totalPageCount) {
            if (marsView != null) {
                final MediaIdQuery loader = mediaLoader;
                if (loader != null) {
                    // Cancels any pending fragment-id conversion so that a late result cannot
                    // trigger a second move.
                    loader.clearMediaId();
                }
                // The MarsView receives a 0-based index; for page 5 it receives 4. The result
                // arrives later through MoveResultAdapter.
                marsView.T0(pageNumber - 1, callback != null ? new MoveResultAdapter(callback) : null);
            } else {
                final BookView bv = bookView;
                if (bv != null) {
                    // The BookView jumps synchronously, refreshes the link areas and reports TRUE
                    // at once.
                    bv.jumpToPage(pageNumber - 1);
                    final List pageStatuses = bv.getCurrentPageStatuses();
                    if (pageStatuses != null) {
                        linkAreaController.clear();
                        linkAreaController.update(pageStatuses, bv.getZoomScale());
                    }
                    invokeCallback(callback, Boolean.TRUE);
                }
            }
            return;
        }
        invokeCallback(callback, Boolean.FALSE);
    }

    /** Moves to the location described by the Uri. */
    public void goToLocation(@NonNull final Uri uri, @Nullable final ValueCallback callback) {
        if (marsView != null) {
            final MediaIdQuery loader = mediaLoader;
            if (loader != null) {
                loader.clearMediaId();
            }
            // Span-format and DOM-position URIs are converted to a fragment first, and then come
            // back here as "#fragment" through goToFragmentPage.
            if (PositionUtils.isSpanFormat(uri)) {
                goToConvertedLocation(PausableDownload.ConversionType.SPAN_FORMAT, uri, callback);
                return;
            }
            if (PositionUtils.isDomPosition(uri)) {
                goToConvertedLocation(PausableDownload.ConversionType.DOM_POSITION, uri, callback);
                return;
            }
            final ViewerLocation location;
            try {
                // An unparsable URI reports FALSE without moving.
                location = ViewerLocation.create(uri);
            } catch (final ViewerError e) {
                invokeCallback(callback, Boolean.FALSE);
                return;
            }
            // With a null callback, the MarsView moves without any completion object.
            final MoveResultAdapter adapter = callback != null ? new MoveResultAdapter(callback) : null;
            switch (location.getType()) {
                case CFI:
                    marsView.x0(location.getValue(), adapter);
                    break;
                case ACS_POSITION:
                    marsView.w0(location.getValue(), adapter);
                    break;
                case CHAR_INDEX:
                    // CHAR_INDEX uses the parsed character offset; SPINE_INDEX always starts at
                    // offset 0 of the spine.
                    marsView.jumpToPage(location.getSpineIndex(), location.getCharOffset(), adapter);
                    break;
                case SPINE_INDEX:
                    marsView.jumpToPage(location.getSpineIndex(), 0, adapter);
                    break;
                case PAGE_RATE:
                    marsView.z0(location.getPageRateId(), location.getPageRate(), adapter);
                    break;
                case URI:
                    marsView.A0(location.getValue(), adapter);
                    break;
                default:
                    invokeCallback(callback, Boolean.FALSE);
                    break;
            }
        } else if (bookView != null) {
            // The BookView resolves the URI with findPageIndex; any negative index reports FALSE.
            final int pageIndex = findPageIndex(uri);
            if (pageIndex >= 0) {
                bookView.jumpToPage(pageIndex);
                final List pageStatuses = bookView.getCurrentPageStatuses();
                if (pageStatuses != null) {
                    linkAreaController.clear();
                    linkAreaController.update(pageStatuses, bookView.getZoomScale());
                }
                invokeCallback(callback, Boolean.TRUE);
            } else {
                invokeCallback(callback, Boolean.FALSE);
            }
        } else {
            invokeCallback(callback, Boolean.FALSE);
        }
    }

    private void goToConvertedLocation(@NonNull final PausableDownload.ConversionType conversionType,
                                       @NonNull final Uri uri, @Nullable final ValueCallback callback) {
        // Without an EPUB loader the move fails at once with FALSE.
        final MediaIdQuery loader = mediaLoader;
        if (loader == null) {
            invokeCallback(callback, Boolean.FALSE);
            return;
        }
        loader.queryMedia(conversionType, uri.toString(), fragmentId -> goToFragmentPage(callback, (String) fragmentId));
    }

    /**
     * Creates the child views that do not depend on the content
     */
    private void initChildViews(@NonNull final Context context) {
        // Overlays are created first, and the content views are inserted at index 0 later, so they
        // always lie beneath these layers.
        selectionOverlay = new SelectionOverlayView(context);
        addView(selectionOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The handles are installed after selectionOverlay exists, because the default
        // SelectionHandle is built from it.
        setStartSelectionHandle(null);
        setEndSelectionHandle(null);
        selectionLayer = new ScrollIndicatorView(context);
        addView(selectionLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlayLayer = new PageOverlayView(context);
        // The page overlay is added with zero width and height.
        addView(overlayLayer, 0, 0);
    }

    /**
     * Create a BookView for the content
     *
     * @return instance
     */
    @NonNull
    private BookView createBookView() {
        // The field is assigned before configuring because the apply methods below read bookView.
        // Index 0 places the view under the overlays.
        bookView = new BookView(getContext());
        addView(bookView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Copies the stored instance settings into the new view; curl duration is the one setting
        // not copied.
        bookView.setContinuousScrollPrevSheetCacheExtent(scrollPrevCacheExtent);
        bookView.setContinuousScrollNextSheetCacheExtent(scrollNextCacheExtent);
        bookView.setMaxScale(maxClampedScale);
        bookView.setKeepScale(keepScale);
        bookView.setSlideAnimationDuration(slideAnimationDuration);
        bookView.setLinkRectColor(linkRectColor);
        bookView.setPageTransitionThreshold(pageTransitionThreshold);

        // Tap, draw, page, scroll, error, pinch, page-manipulation and drawing-area listeners are
        // attached before any content is set.
        bookView.setTapEventListener(new TapEventListener());
        bookView.setOnDrawListener(new DrawStateListener());
        bookView.setOnPageChangedListener(pageChangedListener);
        bookView.setOnAccessScrollListener(new ScrollPositionListener());
        bookView.addErrorListener(tileErrorListener);
        bookView.setPinchGestureListener(new PinchGestureListener());
        bookView.setPageManipulationCompleteListener(new PageStatusListener());
        bookView.setOnDrawingAreaChangedListener(new DrawingAreaListener());
        bookView.setViewerStageChangeListener(viewerStageListener);

        // The drawing style comes from the stored loading colour.
        bookView.setPageDrawingStyle(toPageDrawingStyle(drawingColorOnLoading));

        // These apply methods work on the field assigned above; applyLayoutMode also applies the
        // text alignment and error images.
        applyPageTransitionAnimation();
        applyPageChangingGesture();
        applySelectionColors();
        applyLayoutMode();

        return bookView;
    }

    /**
     * Create a MarsView for the content
     *
     * @return instance
     */
    @NonNull
    private MarsView createMarsView() {
        // init params are built from configuration values as named: header text as the container
        // path, font name as the cache directory and label as the temp directory.
        marsView = new MarsView(getContext());
        marsView.q0(new MarsInitParams.Builder()
                .setContainerPath(configuration.getHeaderText())
                .setCacheDirectory(configuration.getFontName())
                .setTempDirectory(configuration.getLabel())
                .setReplacedElementHeightQuirkEnabled(true)
                .build());
        // Inserted at index 0 so the overlay layers stay on top.
        addView(marsView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        marsView.setMaxScale(maxClampedScale);
        marsView.setSlideAnimationDuration(slideAnimationDuration);
        marsView.setCurlAnimationDuration(curlAnimationDuration);
        marsView.setPageTransitionThreshold(pageTransitionThreshold);

        // The detector uses the application context and a GestureListener that turns taps into
        // MarsView queries.
        marsView.setGestureDetector(new GestureDetector(getContext().getApplicationContext(), new GestureListener()));

        marsView.setOnRequestMovingBlockListener(new MovingBlockListener());
        marsView.setOnAnalysisListener(analysisForwarder);
        marsView.c0(errorForwarder);
        marsView.setOnDrawListener(new DrawStateListener());
        marsView.setSelectionEventListener(new SelectionEventListener());
        marsView.setOnPageChangedListener(pageChangedListener);
        marsView.setTouchEventWithSelectingListener(new TouchSelectionListener());
        marsView.setDefaultVideoPosterProvider(new VideoPosterProvider());
        marsView.setKeepScale(keepScale);
        marsView.setOnAccessScrollListener(new AccessScrollListener());
        marsView.setPinchGestureListener(new PinchGestureListener());
        marsView.setPageManipulationCompleteListener(new PageManipulationListener());

        // Runs after the field is assigned, since applyMediaPlaybackPolicy returns early without a
        // MarsView.
        applyMediaPlaybackPolicy();

        marsView.setPageCountsCacheChangeListener(pageCountCacheListener);
        marsView.setOpfErrorHandler(opfErrorPolicy);
        marsView.setNavErrorHandler(navErrorPolicy);
        marsView.setDisplayablePageRestrictor(displayablePageLimiter);
        // Registers the shared search callback holder with b0.
        marsView.b0(searchCallback);

        // Span format markers are converted first, others are set directly
        ArrayList annotations = textHighlightData.toAnnotationList();
        boolean isSpanFormat = PositionUtils.anyContainsSpanFormat(annotations);
        if (isSpanFormat) {
            TextAnnotation[] annotationArr = (TextAnnotation[]) annotations.toArray(new TextAnnotation[annotations.size()]);
            // Restores span-format markers asynchronously, with restoring set to true and no
            // callback. This needs bookPageLoader, which openBook creates before this method runs.
            onMarkersLoaded(PausableDownload.ConversionType.SPAN_FORMAT, annotationArr, null, true, false);
        } else if (!annotations.isEmpty()) {
            // Markers already in a directly usable form are set at once.
            marsView.setMarkers(toMarkerViews(annotations));
        }

        // Styling, media script injection and cache restoration run last, once all listeners are
        // attached.
        applyPageTransitionAnimation();
        applyPageChangingGesture();
        applySelectionColors();
        applyContentStyle();
        injectMediaScript();
        // Applies any page-count cache passed through setCacheData before this view existed.
        restorePendingCacheData();

        return marsView;
    }

    public boolean isLoading() {
        // Reflects LoadingGate's flag, which stays true from the start of analysis or layout until
        // the matching end.
        return loadingGate.isBusy();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Gives the new size to the scroll indicator and reapplies the layout without the drawing
        // flag, because spreads and orientation depend on the view's shape.
        selectionLayer.onViewSizeChanged(w, h);

        refreshViewerLayout(false);
    }

    private boolean isLandscape() {
        // Strictly wider than tall; a square view counts as portrait.
        return getWidth() > getHeight();
    }

    /** Whether the external player should be used for the given mode. */
    private boolean shouldUseExternalPlayer(@NonNull final ViewerSettings.ImageMode mode) {
        // EXTERNAL_ALWAYS always uses the external player. DEPEND_ON_CONTENTS uses it only when
        // the book's "mediaplayer" meta says "external".
        return mode == ViewerSettings.ImageMode.EXTERNAL_ALWAYS
                || (mode == ViewerSettings.ImageMode.DEPEND_ON_CONTENTS && hasExternalMedia);
    }

    /** Stores a resolved location; once all are resolved, records them and reports whether all succeeded. */
    private void onLinkResolved(@NonNull final String[] locations, final int index, @NonNull final boolean[] failed,
                                @NonNull final int[] resolvedCount, @NonNull final TextAnnotation[] converted,
                                @NonNull final TextAnnotation[] originals,
                                @NonNull final PausableDownload.ConversionResult[] results,
                                @Nullable final ValueCallback callback, @Nullable final String location) {
        // The single-element arrays act as shared mutable state for the callbacks. A failed
        // resolution stores "" and marks the whole batch as failed.
        if (location != null) {
            locations[index] = location;
        } else {
            locations[index] = "";
            failed[0] = true;
        }
        // Runs once, when the count reaches the number of converted annotations. With 3
        // annotations of which 2 converted, it fires on the second answer.
        if (++resolvedCount[0] == converted.length) {
            for (int i = 0; i < originals.length; i++) {
                // Locations are recorded only for indexes whose conversion succeeded, the same
                // indexes for which resolveLink was called.
                if (results[i].cfi != null) {
                    textHighlightData.addLocation(originals[i], locations[i]);
                }
            }
            invokeCallback(callback, !failed[0]);
        }
    }

    private void onMarkersConverted(@Nullable final ValueCallback callback,
                                    @NonNull final PausableDownload.SpanTarget[] spanTargets,
                                    @NonNull final TextAnnotation[] annotations, final boolean restoring,
                                    @Nullable final PausableDownload.ConversionResult[] results) {
        // A missing MarsView or a null result array reports FALSE. results must line up with
        // spanTargets and annotations by index.
        if (marsView != null && results != null) {
            int convertedCount = 0;
            for (final PausableDownload.ConversionResult result : results) {
                if (result.cfi != null) {
                    convertedCount++;
                }
            }
            // When nothing converted, no markers are set and the callback receives FALSE.
            if (convertedCount == 0) {
                invokeCallback(callback, Boolean.FALSE);
                return;
            }
            final TextAnnotation[] converted = new TextAnnotation[convertedCount];
            int next = 0;
            // Keeps the original id, note and colour, and takes the converted CFI as the location.
            for (int i = 0; i < spanTargets.length; i++) {
                final String location = results[i].cfi;
                if (location != null) {
                    final TextAnnotation annotation = annotations[i];
                    converted[next] = new TextAnnotation(annotation.id, location, annotation.note, annotation.color);
                    next++;
                }
            }
            marsView.setMarkers(toMarkerViews(Arrays.asList(converted)));
            // Restoring reports TRUE only when every annotation converted. With 4 annotations of
            // which 3 converted, it reports FALSE, but the 3 markers are still set.
            if (restoring) {
                invokeCallback(callback, annotations.length == convertedCount);
                return;
            }
            final String[] locations = new String[results.length];
            final int[] resolvedCount = new int[1];
            final boolean[] failed = {false};
            for (int i = 0; i < results.length; i++) {
                if (results[i].cfi != null) {
                    final int index = i;
                    // Each converted CFI is resolved separately; onLinkResolved collects the
                    // answers and calls the callback once.
                    resolveLink(Uri.parse("#" + results[i].cfi),
                            location -> onLinkResolved(locations, index, failed, resolvedCount, converted, annotations,
                                    results, callback, (String) location));
                }
            }
            return;
        }
        invokeCallback(callback, Boolean.FALSE);
    }

    public void setAdvertisementViewProvider(@Nullable final AdvertisementViewProvider provider) {
    }

    public void setAnalysisListener(@Nullable final StateListener2 listener) {
        // The listener receives start and finish only through LoadingGate, and only on busy-flag
        // transitions.
        this.analysisListener = listener;
    }

    /**
     * <p>Sets the playback type of audio data at page transitions.</p>
     *
     * <p>The default is {@link MediaPauseType#PAUSE_ON_PAGE_CHANGE}.</p>
     *
     * @param audioPlayingType Playback Type
     */
    public void setAudioPlayingType(@NonNull final MediaPauseType audioPlayingType) {
        // Reapplies the policy only when the value changes; without a MarsView the stored value
        // waits for the next creation.
        if (audioPlayingType != this.audioPlayingType) {
            this.audioPlayingType = audioPlayingType;
            applyMediaPlaybackPolicy();
        }
    }

    /**
     * <p>Set the animation duration when you curl pages.</p>
     * <p>The default value is 250ms.</p>
     *
     * @param curlAnimationDuration Animation duration (needs to be curlAnimationDuration ≥ 1)
     */
    public void setCurlAnimationDuration(@IntRange(from = 1) final int curlAnimationDuration) {
        // Pushed only to a MarsView; BookViews do not receive this duration.
        this.curlAnimationDuration = curlAnimationDuration;
        if (marsView != null) {
            marsView.setCurlAnimationDuration(curlAnimationDuration);
        }
    }

    public void setCustomViewListener(@Nullable final CustomViewListener listener) {
        // Without an open EPUB the listener is not stored anywhere.
        final CancellableDownload boc = bookEpubView;
        if (boc != null) boc.onStateChanged(listener);
    }

    public void setDefaultVideoPosterProvider(@Nullable final DefaultVideoPosterProvider provider) {
    }

    public void setDrawListener(@Nullable final DrawListener listener) {
        this.drawListener = listener;
    }

    /**
     * <p>Sets how the pages of the BookView are drawn while loading.</p>
     *
     * <p>The default is {@link DrawingColor#BLANK_SPACE_COLOR}.</p>
     *
     * @param color Color
     */
    public void setDrawingColorOnLoading(@NonNull final DrawingColor color) {
        // Updates a current BookView; a MarsView is unaffected.
        this.drawingColorOnLoading = color;

        if (bookView != null) {
            bookView.setPageDrawingStyle(toPageDrawingStyle(color));
        }
    }

    public void setEndOfBookListener(@Nullable final StateListener listener) {
        this.endOfBookListener = listener;
    }

    public void setEndSelectionHandle(@Nullable final CanvasItem handle) {
        // Null installs the default END handle drawn on selectionOverlay, so the field never
        // becomes null.
        if (handle == null) {
            endSelectionHandle = new SelectionHandle(selectionOverlay, SelectionHandle.HandleSide.END);
        } else {
            endSelectionHandle = handle;
        }
    }

    public void setExternalMediaPlayerListener(@Nullable final ExternalMediaPlayerListener listener) {
    }

    public void setFileScrambleKey(final int fileScrambleKey) {
        // Read in openBook, so a change applies to the next EPUB that is opened.
        this.fileScrambleKey = fileScrambleKey;
    }

    public void setFileScrambleListener(@Nullable final FileScrambleListener listener) {
    }

    /**
     * @param flickPageChangeEnabled If true, pages change by flick and swipe; otherwise gestures are disabled
     * @deprecated Use {@link #setPageChangingGesture(PageChangingGesture)}.
     */
    @Deprecated
    public void setFlickPageChangeEnabled(final boolean flickPageChangeEnabled) {
        // true maps to FLICK_AND_SWIPE and false to DISABLE.
        setPageChangingGesture(flickPageChangeEnabled ? PageChangingGesture.FLICK_AND_SWIPE : PageChangingGesture.DISABLE);
    }

    public void setFlickSwitchingEnabled(boolean needsPageChangingGeneration) {
        flickSwitchingEnabled = needsPageChangingGeneration;
    }

    /**
     * Sets whether to maintain the scale of the page.
     * Default is false.
     *
     * @param keepScale If true, the scale is kept before and after page transition.
     */
    public void setKeepScale(final boolean keepScale) {
        // Stored for future views and pushed to the current one.
        this.keepScale = keepScale;

        if (marsView != null) {
            marsView.setKeepScale(keepScale);
        } else if (bookView != null) {
            bookView.setKeepScale(keepScale);
        }
    }

    public void setLinkAreaHighlightViewProvider(@Nullable final ViewFactory provider) {
        linkAreaController.setViewProvider(provider);
    }

    /**
     * Set the color of the link area.
     *
     * @param linkRectColor Color
     */
    public void setLinkRectColor(@ColorInt final int linkRectColor) {
        this.linkRectColor = linkRectColor;

        // Pushed only to a BookView, and skipped while a MarsView is shown.
        if (marsView == null && bookView != null) {
            bookView.setLinkRectColor(linkRectColor);
        }
    }

    /**
     * <p>Set the maximum scale.</p>
     *
     * <p>The default value is 4.</p>
     *
     * @param maxClampedScale Maximum scale (needs to be: maxClampedScale ≥ 1.0)
     */
    public void setMaxClampedScale(@FloatRange(from = 1.0) final float maxClampedScale) {
        // Stored and pushed to the current view of either type.
        this.maxClampedScale = maxClampedScale;
        if (marsView != null) {
            marsView.setMaxScale(maxClampedScale);
        } else if (bookView != null) {
            bookView.setMaxScale(maxClampedScale);
        }
    }

    public void setMessageListener(@Nullable final MessageListener listener) {
    }

    /**
     * <p>Sets the page transition animation.</p>
     *
     * <p>Default value is {@linkplain PageAnimationType#SLIDE}.</p>
     *
     * @param animationType Animation settings
     */
    public void setPageAnimationType(@NonNull final PageAnimationType animationType) {
        // Applied at once to whichever view exists.
        this.pageAnimationType = animationType;
        applyPageTransitionAnimation();
    }

    public void setPageChangeListener(@Nullable final PageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * <p>Sets the gestures that change pages.</p>
     *
     * <p>Default is {@link PageChangingGesture#FLICK_AND_SWIPE}.</p>
     *
     * @param gestureType Gesture type
     */
    public void setPageChangingGesture(@NonNull final PageChangingGesture gestureType) {
        // Applied at once to whichever view exists.
        this.pageChangingGesture = gestureType;
        applyPageChangingGesture();
    }

    /**
     * <p>Sets the threshold to determine the page transition.</p>
     * <p>The value is clamped to 0.01 - 0.99 and truncated to two decimals.</p>
     *
     * <p>Default is 0.5.</p>
     *
     * @param threshold Threshold
     */
    public void setPageTransitionThreshold(@FloatRange(from = 0.01, to = 0.99) float threshold) {
        if (threshold < 0.01f) {
            threshold = 0.01f;
        } else if (threshold > 0.99f) {
            threshold = 0.99f;
        }
        // String.valueOf makes BigDecimal truncate the decimal text rather than the binary float.
        // 0.567 becomes 0.56, 1.5 is clamped to 0.99, 0.005 becomes 0.01, and 0.999 becomes 0.99.
        threshold = new BigDecimal(String.valueOf(threshold))
                .setScale(2, RoundingMode.DOWN)
                .floatValue();
        this.pageTransitionThreshold = threshold;

        if (marsView != null) {
            marsView.setPageTransitionThreshold(threshold);
        } else if (bookView != null) {
            bookView.setPageTransitionThreshold(threshold);
        }
    }

    public void setScaleListener(@Nullable final ScaleListener listener) {
    }

    public void setScrollAnimationNextPageCacheExtent(final int extent) {
        // Negative values throw IllegalArgumentException. Valid values take effect only for
        // BookViews created afterwards.
        if (extent < 0) {
            throw new IllegalArgumentException();
        }
        scrollNextCacheExtent = extent;
    }

    public void setScrollAnimationPreviousPageCacheExtent(final int extent) {
        // Same rule as the next-page extent: negative values throw, and only later BookViews use
        // the value.
        if (extent < 0) {
            throw new IllegalArgumentException();
        }
        scrollPrevCacheExtent = extent;
    }

    public void setScrollListener(@Nullable final ScrollListener listener) {
    }

    public void setSelectionListener(@Nullable final SelectionListener listener) {
    }

    /**
     * <p>Sets the animation duration during sliding.</p>
     * <p>The default value is 250ms.</p>
     *
     * @param slideAnimationDuration Animation duration
     */
    public void setSlideAnimationDuration(@IntRange(from = 0) final int slideAnimationDuration) {
        // Pushed to the current view as well as stored.
        this.slideAnimationDuration = slideAnimationDuration;
        if (marsView != null) {
            marsView.setSlideAnimationDuration(slideAnimationDuration);
        } else if (bookView != null) {
            bookView.setSlideAnimationDuration(slideAnimationDuration);
        }
    }

    public void setStartSelectionHandle(@Nullable final CanvasItem handle) {
        // Null installs the default START handle on selectionOverlay.
        if (handle == null) {
            startSelectionHandle = new SelectionHandle(selectionOverlay, SelectionHandle.HandleSide.START);
        } else {
            startSelectionHandle = handle;
        }
    }

    public void setTapEventListener(@Nullable final TapListener listener) {
        this.tapEventListener = listener;
    }

    public void setTextHighlightData(@NonNull final String data) {
        try {
            // Malformed JSON is ignored and the previous list stays. The new list reaches a
            // MarsView only when the next one is created.
            textHighlightData = new AnnotationList(new JSONArray(data));
        } catch (final JSONException ignore) {
        }
    }

    public void setVideoLoadingProgressView(@Nullable final View view) {
        this.videoLoadingProgressView = view;
    }

    /**
     * <p>Sets the playback type of video data at page transitions.</p>
     *
     * <p>The default is {@link MediaPauseType#PAUSE_ON_PAGE_CHANGE}.</p>
     *
     * @param videoPlayingType Playback Type
     */
    public void setVideoPlayingType(@NonNull final MediaPauseType videoPlayingType) {
        if (videoPlayingType != this.videoPlayingType) {
            this.videoPlayingType = videoPlayingType;
            applyMediaPlaybackPolicy();
        }
    }

    public void setViewerErrorListener(@Nullable final ViewerErrorCallback errorListener) {
        this.viewerErrorListener = errorListener;
    }

    /** Go to the fragment inside the reflowable content. */
    private void goToFragmentPage(@Nullable final ValueCallback valueCallback, @Nullable final String fragmentId) {
        // Navigates to "#fragment" through goToLocation; a missing MarsView or a null fragment
        // reports FALSE.
        final MarsView mv = marsView;
        if (mv != null && fragmentId != null) {
            goToLocation(Uri.parse("#" + fragmentId), valueCallback);
            return;
        }
        invokeCallback(valueCallback, Boolean.FALSE);
    }

    /** Resolve the fragment inside the reflowable content. */
    private void resolveFragmentLink(@Nullable final ValueCallback valueCallback, @Nullable final String fragmentId) {
        // Resolves "#fragment" through resolveLink; a missing MarsView or a null fragment reports
        // null.
        final MarsView mv = marsView;
        if (mv != null && fragmentId != null) {
            resolveLink(Uri.parse("#" + fragmentId), valueCallback);
            return;
        }
        invokeCallback(valueCallback, null);
    }

    /** Sets the page count cache data to be applied when the MarsView is created. */
    public void setCacheData(@Nullable final String data) {
        // Only stored; restorePendingCacheData applies it when the next MarsView is created.
        this.pendingCacheData = data;
    }

    private void restorePendingCacheData() {
        if (marsView == null) return;

        final String data = this.pendingCacheData;
        if (data != null) {
            // Only data that passes the version check is parsed and handed to the MarsView. The
            // data still becomes cacheData even when the version check or parsing fails.
            if (PageCacheParser.isSupportedVersion(data)) {
                PageCountCache[] caches = PageCacheParser.parsePageCaches(pendingCacheData);
                if (caches != null) {
                    marsView.setPageCountCaches(caches);
                }
            }
            cacheData = pendingCacheData;
            pendingCacheData = null;
        }
    }

    /** Load an asset text file and append it line by line to the buffer. */
    private void appendAssetScript(@NonNull final StringBuilder buff, @NonNull final String path) {
        // Reads the asset with the default charset and keeps each line, adding a newline after
        // every one, including the last.
        try (final BufferedReader reader = new BufferedReader(
                new InputStreamReader(getContext().getAssets().open(path)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                buff.append(line).append('\n');
            }
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static class SortKeyComparator implements Comparator<IndexedItem> {
        @Override
        public int compare(final IndexedItem o1, final IndexedItem o2) {
            return compareKeys(o1, o2);
        }

        public int compareKeys(IndexedItem o1, IndexedItem o2) {
            // Returns a negative value when o1 has the lower index, 0 for equal indexes and a
            // positive value otherwise.
            return o1.getIndex() - o2.getIndex();
        }
    }

    /** Tracks the loading state of the MarsView / BookView. */
    private class LoadingGate {
        /**
         * Busy flag. Repeated beginLoad calls produce one start notification, and repeated endLoad
         * calls produce one finish.
         */
        private boolean busy = false;

        private void reset() {
            // Clears the flag silently; no finish notification is sent.
            busy = false;
        }

        private boolean isBusy() {
            return busy;
        }

        private void endLoad(boolean isDrawing) {
            // Only the transition from busy to idle notifies the listener and runs queued
            // callbacks.
            if (busy) {
                busy = false;
                if (analysisListener != null) {
                    analysisListener.onAnalysisFinish(isDrawing);
                }

                if (pendingCallbacks.isEmpty()) {
                    return;
                }
                // A snapshot is taken and the set cleared before running, so a callback that
                // queues another one waits for the next end of loading.
                ArrayList<Runnable> actions = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
                for (Runnable action : actions) {
                    action.run();
                }
            }
        }

        private void beginLoad(boolean isDrawing) {
            // Only the transition from idle to busy notifies the listener.
            if (!busy) {
                busy = true;
                if (analysisListener != null) {
                    analysisListener.onAnalysisStart(isDrawing);
                }
            }
        }
    }

    public enum PageAnimationType {
        /**
         * SCROLL is the only value that changes BookView transitions and page-change
         * deduplication. CURL and FADE reach only the MarsView.
         */
        CURL, FADE, SLIDE, SCROLL
    }

    /**
     * One instance serves both view types. It remembers the last page index, the last reported
     * number set and the time of the last change.
     */
    private class PageChangeTracker implements MarsView.B, BookView.OnPageChangedListener {
        private int pageIndex;
        private int[] pageIndexes;
        private long changeTime;

        private PageChangeTracker() {
            reset();
        }

        @Override
        public void a(int newIndex, int oldIndex, int step, boolean hasLeft, boolean hasRight) {
            // The MarsView path reports every change, with no duplicate check. On the first
            // change, both the previous number and the elapsed time are -1.
            long time = System.currentTimeMillis();
            if (pageChangeListener != null) {
                pageChangeListener.onPageChanged(new PageChangeListener.PageChangeEvent(
                        currentPageNumber(),
                        (newIndex != -1) ? newIndex + 1 : -1,
                        elapsedSince(time),
                        hasLeft,
                        hasRight,
                        false));
            }
            // The number set used for deduplication is not updated here, so the BookView path's
            // check is unaffected.
            this.pageIndex = newIndex;
            this.changeTime = time;
            // The page overlay is reset after every MarsView page change.
            overlayLayer.reset();
        }

        @Override
        public void onEndReached(BookView.ProgressionDirection direction, boolean isLastPage) {
            if (endOfBookListener != null) {
                endOfBookListener.onVisibilityChanged(isLastPage);
            }
        }

        @Override
        public void onPageChanged(int newIndex, List indexes, boolean hasLeft, boolean hasRight) {
            recordPageChange(newIndex, indexes, hasLeft, hasRight, false);
        }

        @Override
        public void onStartReached(BookView.ProgressionDirection direction, boolean isFirstPage) {
            // A reached start passes isFirstPage to onEnabledChanged.
            if (endOfBookListener != null) {
                endOfBookListener.onEnabledChanged(isFirstPage);
            }
        }

        private void reset() {
            // -1 and null mean nothing has been reported yet, which turns the first event's
            // previous number and elapsed time into -1.
            pageIndex = -1;
            pageIndexes = null;
            changeTime = -1;
        }

        private int currentPageNumber() {
            // Converts the stored 0-based index to a 1-based number; index 4 gives 5.
            return pageIndex != -1 ? pageIndex + 1 : -1;
        }

        private int elapsedSince(long time) {
            // Elapsed milliseconds cast to int. A change at 1000 followed by one at 1750 gives
            // 750.
            return changeTime != -1 ? (int) (time - changeTime) : -1;
        }

        private void recordPageChange(
                final int anchorIndex,
                @NonNull final List pageIndexes,
                final boolean hasLeft,
                final boolean hasRight,
                boolean isForce) {
            // Unchanged page sets are not reported again unless scrolling
            if (isForce || pageAnimationType != PageAnimationType.SCROLL) {
                // Indexes [5, 4] and [4, 5] both become [5, 6], so a reordered repeat is also
                // skipped. In SCROLL mode without force, every call is reported and the stored set
                // is left unchanged.
                int[] indexes = toPageNumbersOf(pageIndexes);
                if (Arrays.equals(this.pageIndexes, indexes)) {
                    return;
                }
                this.pageIndexes = indexes;
            }

            long now = System.currentTimeMillis();
            if (pageChangeListener != null) {
                pageChangeListener.onPageChanged(new PageChangeListener.PageChangeEvent(
                        currentPageNumber(),
                        anchorIndex + 1,
                        elapsedSince(now),
                        hasLeft,
                        hasRight,
                        false));
            }
            // Anchor and time are stored after the event so that the next event can report them as
            // the previous page and elapsed time.
            this.pageIndex = anchorIndex;
            this.changeTime = now;
        }
    }

    /** Forwards the analysis state of the MarsView to the loading gate. */
    private class PlaybackStateListener implements MarsView.z {
        @Override
        public void j(final boolean isDrawing) {
            // Analysis start marks loading, with the view's drawing flag.
            loadingGate.beginLoad(isDrawing);
        }

        @Override
        public void n(final boolean isDrawing) {
            // When analysis ends without drawing, the whole book is closed, including this
            // MarsView, before loading is ended.
            if (!isDrawing) {
                closeBook();
            }
            loadingGate.endLoad(isDrawing);
        }
    }

    /** Forwards the stage of the BookView to the loading gate. */
    private class ViewerStageListener implements BookView.ViewerStageChangeListener {
        @Override
        public void onStageChanged(@NonNull final BookView.ViewerStage stage) {
            // Stage events arriving after the BookView was removed are ignored.
            if (bookView == null) return;

            switch (stage) {
                case LAYOUT:
                    loadingGate.beginLoad(false);
                    break;
                case READY:
                    // READY ends loading and then reports the visible pages. The forced duplicate
                    // check avoids repeating a page set that was already reported.
                    loadingGate.endLoad(true);
                    reportPageStatus();
                    break;
                default:
                    break;
            }
        }
    }

    /** Converts MARS errors into {@link ViewerError}s reported to the application. */
    private class ViewerErrorForwarder implements ViewerErrorListener {
        @Override
        public void onViewerError(@NonNull final jp.welvimex.android.mars.core.ViewerError error) {
            // Wraps the MARS error with its mapped type and forwards it to the application's error
            // listener.
            reportViewerError(new ViewerError(ViewerError.ErrorType.fromViewerError(error), error));
        }
    }

    /** Reports GetSizeError and DrawBaseTileError and shows or clears the error image. */
    private class TileErrorListener implements BookView.ErrorListener {
        /**
         * Set by applyLayoutMode according to whether a cover image is configured.
         */
        private boolean errorImagesEnabled;

        @Override
        public void onError(@NonNull final CgvError error, final int pageIndex) {
            // Only size and base-tile errors are handled; any other CgvError is neither reported
            // nor shown.
            final boolean isTileError = error instanceof GetSizeError || error instanceof DrawBaseTileError;
            if (!isTileError) return;

            reportViewerError(new ViewerError(ViewerError.ErrorType.fromCgvError(error), error));

            // The error image is touched only while applyLayoutMode has enabled it. error.isRecoverable()
            // selects between setErrorImage and clearErrorImage.
            if (bookView != null && errorImagesEnabled) {
                // Error images are changed only while enabled and a BookView exists; isRecoverable
                // decides between setting and clearing them.
                if (error.isRecoverable()) {
                    bookView.setErrorImage(pageIndex, 0);
                } else {
                    bookView.clearErrorImage(pageIndex);
                }
            }
        }

        void setErrorImagesEnabled(boolean errorImagesEnabled) {
            this.errorImagesEnabled = errorImagesEnabled;
        }
    }

    private class PageCountCacheListener implements PageCountListener {
        @Override
        public void onPageCountsUpdated(PageCountCache[] caches) {
            // Each update replaces cacheData, so getCacheData returns the most recent serialised
            // counts.
            cacheData = PageCacheData.serialize(caches);
        }
    }

    /**
     * All seven OPF callbacks return true; none of them reports an error.
     */
    private static class OpfErrorForwarder implements OpfErrorHandler {
        @Override
        public boolean onInvalidMetadataViewportValue() {
            return true;
        }

        @Override
        public boolean onItemMediaTypeNotSpecified() {
            return true;
        }

        @Override
        public boolean onItemResourceNotFound() {
            return true;
        }

        @Override
        public boolean onItemrefToNonExistentItem() {
            return true;
        }

        @Override
        public boolean onUniqueIdentifierNotFound() {
            return true;
        }

        @Override
        public boolean onUniqueIdentifierNotSpecified() {
            return true;
        }

        @Override
        public boolean onUnknownGlobalDirection() {
            return true;
        }
    }

    /**
     * Eight of the nine Nav callbacks return true; onTreatSpanWithAAsLink alone returns false.
     */
    private static class NavErrorForwarder implements NavErrorHandler {
        @Override
        public boolean onAElementWithoutHrefExists() {
            return true;
        }

        @Override
        public boolean onEmptyItemExists() {
            return true;
        }

        @Override
        public boolean onNamelessItemExists() {
            return true;
        }

        @Override
        public boolean onNoListAfterHeading() {
            return true;
        }

        @Override
        public boolean onSpanElementWithoutSublistExists() {
            return true;
        }

        @Override
        public boolean onTocNotFound() {
            return true;
        }

        @Override
        public boolean onTreatSpanWithAAsLink() {
            return false;
        }

        @Override
        public boolean onUnexpectedXhtmlNamespace() {
            return true;
        }

        @Override
        public boolean onUnrecognizedChildElement() {
            return true;
        }
    }

    /** Restricts the displayable pages of the MarsView to the configured limit. */
    private class DisplayablePageLimiter implements DisplayablePageProvider {
        @Override
        public int getDisplayableLimitPage() {
            // A page gap of 50 gives limit index 49, matching the cap of 50 pages in
            // getTotalPageCount. Zero or a negative gap gives -1.
            int lastIndex = configuration.getPageGap();
            return lastIndex > 0 ? lastIndex - 1 : -1;
        }

        @Override
        public int getFallbackPage() {
            // The fallback is the first page.
            return 0;
        }
    }

    /**
     * Listener that receives the JavaScript messages of the media controller.
     */
    private class JavaScriptMessageListener implements MarsView.x {
        @Override
        public void a(final int pageIndex, @NonNull final String message) {
            // The message must be JSON with a "type" string. Malformed JSON or a missing type
            // throws JSONException and is ignored.
            try {
                final JSONObject json = new JSONObject(message);
                if ("internal-play".equals(json.getString("type"))) {
                    // "internal-play" records the page so that onPause can send the pause script
                    // there.
                    injectionToInternalMedia(pageIndex);
                    return;
                }
                handleOtherMessage(pageIndex, json);
            } catch (final JSONException ignore) {
                // DO NOTHING
            }
        }

        private void injectionToInternalMedia(final int pageIndex) {
            // Only the most recent playing page is kept; a later message overwrites it.
            internalMediaIndex = pageIndex;
        }

        private void handleOtherMessage(final int pageIndex, @NonNull final JSONObject message) {
        }
    }

    /** The gestures that can change pages */
    public enum PageChangingGesture {
        /**
         * FLICK_AND_SWIPE is both the default field value and the fallback branch in
         * applyPageChangingGesture.
         */
        FLICK_AND_SWIPE, FLICK, SWIPE, DISABLE
    }

    /**
     * How pages are drawn while loading.
     */
    public enum DrawingColor {
        BACKGROUND_COLOR,
        /**
         * Only BACKGROUND_COLOR changes the BookView drawing style; see toPageDrawingStyle.
         */
        BLANK_SPACE_COLOR
    }

    /** When playing media is paused */
    public enum MediaPauseType {
        /**
         * PAUSE_ON_FILE_CHANGE turns off pausing on page change; pausing on file change is always
         * on.
         */
        PAUSE_ON_PAGE_CHANGE, PAUSE_ON_FILE_CHANGE
    }

    /** Reports the number of matches of a finished search to the pending callback. */
    private class SearchCallback extends MarsViewEventAdapter {
        /**
         * At most one search waits for completion at a time.
         */
        @Nullable private ValueCallback pendingCallback;

        @Override
        public void onSearchCompleted() {
            // Without a MarsView the callback stays pending until it is replaced.
            if (marsView == null) return;

            final ValueCallback callback = pendingCallback;
            if (callback != null) {
                pendingCallback = null;

                // A positive count gives FOUND, zero gives NOT_FOUND and a negative count gives
                // ERROR; every result carries -1.
                final int count = marsView.getNumberOfMatches();
                if (count > 0) {
                    callback.accept(new SearchResult(SearchResult.SearchStatus.FOUND, -1));
                } else if (count == 0) {
                    callback.accept(new SearchResult(SearchResult.SearchStatus.NOT_FOUND, -1));
                } else {
                    callback.accept(new SearchResult(SearchResult.SearchStatus.ERROR, -1));
                }
            }
        }

        private void cancelPending() {
            // Completes a waiting callback with ERROR and clears it; with nothing pending this
            // does nothing.
            final ValueCallback callback = pendingCallback;
            if (callback == null) {
                return;
            }
            pendingCallback = null;
            callback.accept(new SearchResult(SearchResult.SearchStatus.ERROR, -1));
        }

        /** A previously pending callback is finished with an error. */
        public void setPendingCallback(@Nullable final ValueCallback callback) {
            // The old callback is completed before the new one is stored, so no callback is left
            // waiting forever.
            cancelPending();

            pendingCallback = callback;
        }
    }

    /**
     * Owns its own loader. Every query uses the fixed id "id", so clearMediaId cancels whichever
     * query is outstanding.
     */
    private static class MediaIdQuery {
        private final PausableDownload bookQueryLoader;

        private MediaIdQuery(@NonNull final FileProvider fileProvider, @NonNull final Page[] pages, @NonNull final IndexCache indexCache) {
            this.bookQueryLoader = new PausableDownload(fileProvider, pages, indexCache);
        }

        private static void acceptFirstResult(@NonNull final ValueCallback callback, @Nullable final PausableDownload.ConversionResult[] results) {
            // Returns the first result's CFI, or null when there are no results; a non-null array
            // must have at least one element.
            callback.accept(results != null ? results[0].cfi : null);
        }

        public void clearMediaId() {
            // Cancels by the shared "id" target used in queryMedia.
            bookQueryLoader.notifyCancelled("id");
        }

        public void close() {
            bookQueryLoader.stop();
        }

        public void queryMedia(@NonNull final PausableDownload.ConversionType conversionType, @NonNull final String fragmentId,
                               @NonNull final ValueCallback callback) {
            final PausableDownload.SpanTarget[] spanTargets = {
                    new PausableDownload.SpanTarget("id", fragmentId)};
            // Submits without forcing, so the loader handles the single target by its normal
            // rules.
            bookQueryLoader.submit(conversionType, spanTargets, false,
                    results -> acceptFirstResult(callback, results));
        }
    }

    private static class MediaQueryQueue {
        /**
         * Counter for per-query target ids, starting at 1.
         */
        private int queryCounter = 1;
        private final FileProvider fileProvider;
        private final Page[] pages;
        private final IndexCache indexCache;
        private final PausableDownload loader;
        private final ExecutorService executor;

        private MediaQueryQueue(@NonNull final FileProvider fileProvider, @NonNull final Page[] pages, @NonNull final IndexCache indexCache) {
            this.fileProvider = fileProvider;
            this.pages = pages;
            this.indexCache = indexCache;
            this.loader = new PausableDownload(fileProvider, pages, indexCache);
            // The pool holds one thread running at one below normal priority; close shuts it down.
            this.executor = Executors.newFixedThreadPool(1, r -> {
                final Thread thread = new Thread(r);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });
        }

        private static void acceptFirstResultOf(@NonNull final ValueCallback callback, @Nullable final PausableDownload.ConversionResult[] results) {
            // Takes the first CFI or null, like MediaIdQuery.acceptFirstResult.
            callback.accept(results != null ? results[0].cfi : null);
        }

        public void close() {
            // Stops the loader and then shuts the pool down; no further queries should follow.
            loader.stop();
            executor.shutdown();
        }

        public void queryMediaWithId(@NonNull final String value, @NonNull final ValueCallback callback) {
            final PausableDownload.SpanTarget[] spanTargets = {
                    new PausableDownload.SpanTarget("id" + queryCounter, value)};
            loader.submit(PausableDownload.ConversionType.SPAN_FORMAT, spanTargets, false, results -> acceptFirstResultOf(callback, results));
            // Each query uses its own id
            queryCounter++;
        }
    }

    /** Passes the result of a MarsView move to a callback. */
    private static class MoveResultAdapter implements ItemKey {
        /**
         * Adapts the ItemKey completion to a ValueCallback that receives a Boolean.
         */
        private final ValueCallback callback;

        private MoveResultAdapter(@NonNull final ValueCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onComplete(final boolean succeeded) {
            // The boolean is boxed and passed on; false means the MarsView reported the move as
            // failed.
            invokeCallback(callback, succeeded);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @NonNull
        private TapListener.TapEvent toTapEvent(@NonNull final MarsView.Q.a_2 result) {
            // Coordinates come from b and c. Only a NONE target reads the selected flag d. MARKER
            // becomes HIGHLIGHT and UNKNOWN becomes NONE; an unmapped value throws.
            final float x = result.b;
            final float y = result.c;
            boolean selected = false;
            final TapListener.TapTargetType type;
            switch (result.e) {
                case NONE:
                    type = TapListener.TapTargetType.NONE;
                    selected = result.d;
                    break;
                case MARKER:
                    type = TapListener.TapTargetType.HIGHLIGHT;
                    break;
                case IMAGE:
                    type = TapListener.TapTargetType.IMAGE;
                    break;
                case VIDEO:
                    type = TapListener.TapTargetType.VIDEO;
                    break;
                case INTERNAL_LINK:
                    type = TapListener.TapTargetType.INTERNAL_LINK;
                    break;
                case EXTERNAL_LINK:
                    type = TapListener.TapTargetType.EXTERNAL_LINK;
                    break;
                case UNKNOWN:
                    type = TapListener.TapTargetType.NONE;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            final Uri targetUri;
            final String targetId;
            // A NONE target carries no URI and no id, even when the result holds them.
            if (type == TapListener.TapTargetType.NONE) {
                targetUri = null;
                targetId = null;
            } else {
                targetUri = result.f;
                targetId = result.g;
            }
            return new TapListener.TapEvent(x, y, type, selected, targetUri, targetId);
        }

        private void onDoubleTapResult(@NonNull final MarsView.Q.a_2 result) {
            // Only DOUBLE_TAP results reach onDoubleTapped.
            if (tapEventListener != null && result.a == MarsView.Q.b.DOUBLE_TAP) {
                tapEventListener.onDoubleTapped(toTapEvent(result));
            }
        }

        private void onSingleTapResult(@NonNull final MarsView.Q.a_2 result) {
            // Only SINGLE_TAP results reach onTapped.
            if (tapEventListener != null && result.a == MarsView.Q.b.SINGLE_TAP) {
                tapEventListener.onTapped(toTapEvent(result));
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (marsView != null) {
                // The MarsView hit-tests the event; true is returned only when a MarsView exists
                // to consume it.
                marsView.X0(MarsView.Q.b.DOUBLE_TAP, event, result -> onDoubleTapResult(result));
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (tapEventListener != null) {
                // A long press is reported at the raw coordinates with no target lookup.
                tapEventListener.onLongPressed(new TapListener.TapEvent(event.getX(), event.getY(), TapListener.TapTargetType.NONE));
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (marsView != null) {
                // A confirmed single tap is sent to the MarsView for hit-testing and answered
                // asynchronously.
                marsView.X0(MarsView.Q.b.SINGLE_TAP, event, result -> onSingleTapResult(result));
                return true;
            }
            return false;
        }
    }

    private class MovingBlockListener implements MarsView.C {
        @Override
        public void a(final boolean isFirstPage) {
            if (endOfBookListener != null) {
                endOfBookListener.onEnabledChanged(isFirstPage);
            }
        }

        @Override
        public void b(final boolean isLastPage) {
            // A reached last page goes to onVisibilityChanged.
            if (endOfBookListener != null) {
                endOfBookListener.onVisibilityChanged(isLastPage);
            }
        }
    }

    /**
     * Shared by both view types. It reads drawListener at each event, so a later setDrawListener
     * applies to views that already exist.
     */
    private class DrawStateListener implements MarsView.A, BookView.OnDrawListener {
        @Override
        public void onDrawStarted() {
            if (drawListener != null) drawListener.onDrawStarted();
        }

        @Override
        public void onDrawFinished() {
            if (drawListener != null) drawListener.onDrawFinished();
        }
    }

    private class SelectionEventListener implements MarsView.N {
        @Override
        public void a() {
        }

        @Override
        public void b(@NonNull final MarsView.O highlight) {
            // When e is true, rectangle a is the start and b the end; otherwise they are swapped.
            if (highlight.e) {
                startSelectionRect.set(highlight.a);
                endSelectionRect.set(highlight.b);
            } else {
                startSelectionRect.set(highlight.b);
                endSelectionRect.set(highlight.a);
            }
            selectionRects = highlight.f;
            // Equal rectangles mean a collapsed selection, so the handles are hidden and the
            // bounds keep their old values.
            if (!highlight.a.equals(highlight.b)) {
                startSelectionBounds = new OrientationHelper(startSelectionRect);
                endSelectionBounds = new OrientationHelper(endSelectionRect);
                selectionOverlay.show(startSelectionHandle, startSelectionBounds, endSelectionHandle, endSelectionBounds);
            } else {
                selectionOverlay.hide();
            }
        }

        @Override
        public void c(@Nullable final String text) {
            // Clearing the bounds makes TouchSelectionListener reject touches until a new
            // selection is shown.
            selectionRects = null;

            selectionOverlay.hide();

            startSelectionBounds = null;
            endSelectionBounds = null;
        }
    }

    /** Drags the selection handles while a selection is shown. */
    private class TouchSelectionListener implements MarsView.HighlightTouchListener {
        /**
         * Distance from the finger to the dragged handle's centre, recorded on ACTION_DOWN.
         */
        private final PointF anchorOffset = new PointF();
        private boolean selectingStart = false;
        private boolean selectingEnd = false;

        @Override
        public boolean onTouch(@NonNull final PointF location, final int action) {
            // Rejects events when no handle drag is active and the action is not ACTION_DOWN, and
            // whenever either bounds object is null.
            if (!selectingStart && !selectingEnd && action != MotionEvent.ACTION_DOWN
                    || startSelectionBounds == null || endSelectionBounds == null) {
                return false;
            }

            if (action != MotionEvent.ACTION_DOWN) {
                // UP, CANCEL and any other non-MOVE action end the drag and clear the offset.
                if (action != MotionEvent.ACTION_MOVE) {
                    selectingEnd = false;
                    selectingStart = false;
                    anchorOffset.set(0.0f, 0.0f);
                    return false;
                }
                // The offset keeps the handle centre under the finger. With a centre at (100,200)
                // and a down at (110,190), the offset is (-10,10); a move to (150,250) sets
                // (140,260).
                float x = location.x + anchorOffset.x;
                float y = location.y + anchorOffset.y;
                if (selectingStart) {
                    // Dragging the start sends the stored end point, so the other end stays in
                    // place.
                    marsView.setSelection(x, y, endSelectionPoint.x, endSelectionPoint.y);
                    startSelectionPoint.set(x, y);
                } else {
                    marsView.setSelection(startSelectionPoint.x, startSelectionPoint.y, x, y);
                    endSelectionPoint.set(x, y);
                }
                return true;
            }

            startSelectionRect.set(startSelectionBounds.getBounds());
            endSelectionRect.set(endSelectionBounds.getBounds());
            // When both handles are hit, the start handle is dragged, because the move branch
            // checks selectingStart first.
            selectingStart = (startSelectionHandle != null) && startSelectionHandle.hitTest(location, startSelectionBounds);
            selectingEnd = (endSelectionHandle != null) && endSelectionHandle.hitTest(location, endSelectionBounds);
            if (!selectingStart && !selectingEnd) {
                return false;
            }
            // Both points start at the rectangle centres, giving the fixed end its first value.
            startSelectionPoint.set(startSelectionRect.centerX(), startSelectionRect.centerY());
            endSelectionPoint.set(endSelectionRect.centerX(), endSelectionRect.centerY());

            if (selectingStart) {
                anchorOffset.set(startSelectionPoint.x - location.x, startSelectionPoint.y - location.y);
            } else {
                anchorOffset.set(endSelectionPoint.x - location.x, endSelectionPoint.y - location.y);
            }
            return true;
        }
    }

    private class VideoPosterProvider implements MarsView.i_2 {
        @Override
        public String getDefaultVideoPosterMimeType() {
            return null;
        }

        @Override
        public InputStream getDefaultVideoPosterStream() {
            return null;
        }
    }

    /**
     * Forwards MarsView access-scroll updates to the scroll indicator.
     */
    private class AccessScrollListener implements MarsView.y {
        @Override
        public void a(final String cfi, final boolean hasLeft, final boolean hasRight) {
            selectionLayer.onAccessScroll(cfi, hasLeft, hasRight);
        }
    }

    private class PinchGestureListener implements MarsView.J, BookView.PinchGestureListener {
        @Override
        public void onPinch(float scale) {
        }

        @Override
        public void onPinchBegin(float scale) {
        }

        @Override
        public void onPinchEnd(float scale) {
        }
    }

    private class PageManipulationListener implements MarsView.F {
        @Override
        public void a(final List pageStatuses) {
        }

        @Override
        public void b(final List pageStatuses) {
        }
    }

    /**
     * Builds tap events for the BookView from link boxes and page statuses.
     */
    private class TapEventListener implements BookView.TapEventListener {
        /**
         * Builds the tap result for the given position.
         *
         * @param x x-coordinate on the screen
         * @param y y-coordinate on the screen
         * @return Tap Results
         */
        @NonNull
        private TapListener.TapEvent buildTapResultAt(final float x, final float y) {
            TapListener.TapTargetType type = TapListener.TapTargetType.NONE;

            // A link under the point wins. Its internal location is preferred over its external
            // URI, and the page key is used only when there is no link.
            final LinkBox.Link internalLinkBox = bookView != null ? bookView.getLinkAt(x, y) : null;

            Uri targetUri = null;
            if (internalLinkBox != null) {
                if (internalLinkBox.getInternalLocation() != null) {
                    type = TapListener.TapTargetType.INTERNAL_LINK;
                    targetUri = Uri.parse(internalLinkBox.getInternalLocation());
                } else if (internalLinkBox.getExternalUri() != null) {
                    type = TapListener.TapTargetType.EXTERNAL_LINK;
                    targetUri = internalLinkBox.getExternalUri();
                }
            } else {
                final String locator = findImageUrlAt(x, y);
                if (locator != null) {
                    type = TapListener.TapTargetType.IMAGE;
                    targetUri = Uri.parse(locator);
                }
            }

            // BookView taps never mark a selection and carry no target id.
            return new TapListener.TapEvent(x, y, type, false, targetUri, null);
        }

        @Nullable
        private String findImageUrlAt(final float x, final float y) {
            // Returns the key of the page under the point, or null outside any page.
            if (bookView == null) return null;

            final BookView.PageStatus ps = bookView.getPageStatusAt(x, y);
            if (ps == null) return null;

            final String locator = ps.key;
            bookView.getBook();

            return locator;
        }

        @Override
        public void onDoubleTap(@NonNull final MotionEvent e) {
            if (tapEventListener != null) {
                // A double tap is resolved the same way as a single tap.
                tapEventListener.onDoubleTapped(buildTapResultAt(e.getX(), e.getY()));
            }
        }

        @Override
        public void onLongPress(@NonNull final MotionEvent e) {
            if (tapEventListener != null) {
                tapEventListener.onLongPressed(new TapListener.TapEvent(e.getX(), e.getY(), TapListener.TapTargetType.NONE));
            }
        }

        @Override
        public void onSingleTapConfirmed(@NonNull final MotionEvent e) {
            if (tapEventListener != null) {
                // A confirmed single tap reaches the listener with the resolved link or page
                // target.
                tapEventListener.onTapped(buildTapResultAt(e.getX(), e.getY()));
            }
        }
    }

    private class ScrollPositionListener implements BookView.OnAccessScrollListener {
        @Override
        public void onAccessScroll(final String anchor, final boolean hasStart, final boolean hasEnd) {
            // Forwards BookView access-scroll updates to the same indicator as the MarsView.
            selectionLayer.onAccessScroll(anchor, hasStart, hasEnd);
        }
    }

    private class PageStatusListener implements BookView.PageManipulationCompleteListener {
        @Override
        public void onZoomChanged(@NonNull final List pageStatuses) {
            // Updates the link areas without clearing them first, and skips the update once the
            // BookView is gone.
            if (bookView == null) return;
            linkAreaController.update(pageStatuses, bookView.getZoomScale());
        }

        @Override
        public void onPagesChanged(@NonNull final List pageStatuses) {
            if (bookView == null) return;
            linkAreaController.update(pageStatuses, bookView.getZoomScale());
        }
    }

    private class DrawingAreaListener implements BookView.OnDrawingAreaChangedListener {
        @Override
        public void onDrawingAreaChanged(final List pageStatuses) {
            if (bookView == null) return;
            // The post runs after this method returns, while the link update below happens at
            // once.
            new Handler(Looper.getMainLooper()).post(() -> updateDrawingAreas(pageStatuses));

            linkAreaController.update(pageStatuses, bookView.getZoomScale());
        }

        private void updateDrawingAreas(final List pageStatuses) {
            final BookView bookView = BookPageView.this.bookView;
            if (bookView == null) return;
        }
    }
}
