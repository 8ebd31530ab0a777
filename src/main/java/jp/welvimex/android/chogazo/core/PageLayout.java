/*
 * Arranges a book's pages onto a ring of nine Sheet objects and keeps them positioned as the user
 * scrolls, zooms or jumps to a page. The page list comes from the Book, with configured blank
 * pages inserted where needed. Each item's group, minus the first item's group, gives its sheet
 * index. A scroll position is clamped, mapped to a sheet and page index, and committed in
 * commitScrollState. That call rotates the ring so the current sheet is always sheets[4], then
 * places the neighbours around it. Two layouts exist: when isSpreadMode() is true (the view's
 * continuous-scroll setting), sheet sizes come from the PageLoader size cache; otherwise every
 * sheet is one view in size. The static LOCK guards sheet state shared with drawSheets, and the
 * stage moves LAYOUT, then ARRANGING, then READY once a view size and page sizes are known.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.link.LinkBox;

import unnamed.Book;
import unnamed.BlankPage;
import unnamed.BlankSheetItem;
import unnamed.CacheKeys;
import unnamed.DecodeConfig;
import unnamed.DecodeScheduler;
import unnamed.ErrorImage;
import unnamed.GlRenderer;
import unnamed.LoadIndicator;
import unnamed.TileSource;
import unnamed.LocationUtil;
import unnamed.LogHelper;
import unnamed.Orientation;
import unnamed.ChogazoLocation;
import unnamed.PageSize;
import unnamed.Alignment;
import unnamed.Painter;
import unnamed.RequestStore;
import unnamed.ScaledSize;
import unnamed.ScrollDirection;
import unnamed.SheetItem;
import unnamed.TileExecutor;
import unnamed.TiledLayer;
import unnamed.Canvas2;
import unnamed.TextureBatch;

/**
 * Page Layout
 */
public class PageLayout {

    /**
     * Static, so every PageLayout instance shares this one monitor. It guards ring rotation, sheet
     * positions and zoom against drawSheets resetting the sheets' draw state.
     */
    public static final Object LOCK = new Object();

    /**
     * Installed as the size cache's progress listener in the constructor; it only logs.
     */
    public static void logProgress(int progress, int max) {
        LogHelper.logDebug("progress=%d, max=%d", progress, max);
    }

    public final BookView view;
    public final Book book;
    /**
     * Supplies per-sheet fitted sizes and cumulative extents for continuous layout; its ready
     * callback triggers onLoadFinished.
     */
    public final PageLoader sizeCache;

    /**
     * Fixed ring of nine sheets: index 4 is the current sheet, 0 to 3 and 5 to 8 are its
     * neighbours. The array is rotated in place, never reallocated.
     */
    public final Sheet[] sheets;
    public final DecodeScheduler renderer;
    /**
     * Null when the view supplies no blank pages or an empty array, so code can test for null
     * alone.
     */
    public final BlankPage[] blankPages;
    public BookView.ViewerStage state;
    /**
     * View size in pixels; null until setViewSize is first called, which keeps isReady() false.
     */
    public PageSize pageSize;
    public List sheetItems;
    /**
     * Committed scroll position from commitScrollState. It is bounded by clampScrollX and
     * clampScrollY, so positionY is never above 0.
     */
    public float positionX;
    public float positionY;
    /**
     * Right-to-left flag taken from the book in initItems; it flips horizontal ordering and the
     * direction of ring rotation.
     */
    public boolean reversed;
    /**
     * Lets startRendering and stopRendering be called repeatedly without restarting or shutting
     * down the scheduler twice.
     */
    public boolean running;
    /**
     * Sheet index of the page reported before the latest page change; isPageAtEdge and
     * isAtLastSheet compare the current sheet to it.
     */
    public int previousSheetIndex;
    /**
     * -1 means no page has been reported yet, so the first ready page index always counts as a
     * change.
     */
    public int previousPageIndex = -1;
    /**
     * Index into sheetItems of the current page, not a sheet index.
     */
    public int pageIndex;
    public final List listeners;
    /**
     * Group of the first item; subtracting it in getSheetIndex makes the first sheet index 0 even
     * when groups do not start at 0.
     */
    public int baseSheetNumber;

    /**
     * Extra pixels beyond the view's edges within which non-neighbour sheets still count as
     * visible in continuous layout (see isSheetVisible).
     */
    public int frontMargin;
    public int backMargin;

    /**
     * The order matters. The size cache must exist before initItems loads it, and blankPages must
     * be set before initItems builds the item list. The sheets are created last, sharing one
     * scheduler, decode scheduler and tile listener. Because state starts null, the LAYOUT stage
     * set here is always posted to the view.
     */
    public PageLayout(final BookView view, final Book book, final TileExecutor scheduler) {
        this.view = view;
        this.book = book;
        sizeCache = new PageLoader(book.getTileRenderer(), view.getLoadExecutor());
        // Once page sizes are known, onLoadFinished relayouts while keeping the current scale.
        sizeCache.setReadyListener(() -> onLoadFinished());
        sizeCache.setProgressListener((progress, max) -> logProgress(progress, max));
        listeners = new CopyOnWriteArrayList();
        setState(BookView.ViewerStage.LAYOUT);
        final BlankPage[] data = view.getBlankPageData();
        if (data == null || data.length == 0) {
            blankPages = null;
        } else {
            blankPages = Arrays.copyOf(data, data.length);
        }
        initItems();
        previousSheetIndex = 0;
        // One listener serves all nine sheets; each callback finds its page from the tile cache
        // key.
        final TiledLayer.TileListener listener = new TiledLayer.TileListener() {
            @Override
            public void onTileReady(final String cacheKey, final Rect rect, final boolean redraw) {
                view.requestRedraw();
            }

            @Override
            public void onSizeComputed(final String cacheKey, final PageSize size) {
                // A newly known page size relayouts only the sheet holding that page. Scale is
                // kept in continuous mode or when the view keeps scale, and reset otherwise.
                final int pageIndex = CacheKeys.getPageIndex(cacheKey);
                redrawPage(pageIndex, isSpreadMode() || view.isKeepScale());
                view.requestRedraw();
            }

            @Override
            public void onTileError(final String cacheKey, final Throwable t) {
                // These three throwable types are rethrown, ending the callback. Any other error
                // is wrapped with its key and reported against its page.
                if ((t instanceof UnsupportedOperationException) ||
                        (t instanceof ClassNotFoundException) ||
                        (t instanceof NoClassDefFoundError)) {
                    throw new RuntimeException(t);
                }
                final String key = CacheKeys.getKey(cacheKey);
                final int pageIndex = CacheKeys.getPageIndex(cacheKey);
                view.notifyError(LoadError.wrap(key, t), pageIndex);
                view.requestRedraw();
            }
        };
        // Request, high-priority and low-priority pools get 2, 2 and 3 threads. The scheduler does
        // nothing until startRendering starts it.
        renderer = new DecodeScheduler(book.getTileRenderer().getTileDrawer(), new DecodeConfig.Builder().setRequestThreadCount(2).setHighPriorityThreadCount(2).setLowPriorityThreadCount(3).build());
        final TileSource source = book.getTileRenderer().getDefaultSizeLevel();
        final TileSource baseSource = book.getTileRenderer().getCacheSizeLevel();
        // A cache-size level is required; construction fails here before any sheet is created.
        if (baseSource == null) {
            throw new IllegalArgumentException("BaseTileSize of this BitmapLoader is null");
        }
        sheets = new Sheet[9];
        for (int i = 0; i < 9; i++) {
            sheets[i] = new Sheet(scheduler, renderer, listener, source, baseSource);
        }
    }

    /**
     * The view is notified only on an actual change, so setting the same stage twice posts
     * nothing.
     */
    public final void setState(final BookView.ViewerStage state) {
        final BookView.ViewerStage old = this.state;
        this.state = state;
        if (old != state) {
            view.postStage(state);
        }
    }

    /**
     * Every "spread mode" branch in this class follows the view's continuous-scroll flag.
     * isPagingSpread, by contrast, decides whether two pages share a sheet.
     */
    public final boolean isSpreadMode() { return view.isContinuousScroll(); }

    public Book getBook() {
        return book;
    }

    public float getSheetScale() {
        return getCenterSheet().getScale();
    }

    public float getCurrentSheetWidth() {
        return computeSheetWidth(getCenterSheet());
    }

    public float getCurrentSheetLeft() {
        return getCenterSheet().getLeft();
    }

    public float getCurrentSheetTop() {
        return getCenterSheet().getTop();
    }

    public float getCurrentSheetHeight() {
        return computeSheetHeight(getCenterSheet());
    }

    /**
     * The center sheet counts as visible only after layout is ready and its content has loaded.
     */
    public boolean isCenterSheetVisible() {
        return isReady() && getCenterSheet().isLoaded();
    }

    public boolean isCenterSheetIdle() {
        final Sheet sheet = getCenterSheet();
        return isReady() && sheet.isScaleIdle() && sheet.isScrollIdle();
    }

    /**
     * Subtracts every configured blank page from the item count; with no blank pages it equals
     * getItemCount().
     */
    public int getRealSheetCount() {
        return getItemCount() - (blankPages != null ? blankPages.length : 0);
    }

    /**
     * In continuous layout, positions depend on page sizes, so layout must wait until the size
     * cache reports ready.
     */
    public final boolean isPendingLayout() {
        return isSpreadMode() && !sizeCache.isReady();
    }

    public int getPageIndex() { return pageIndex; }

    public final boolean isPageIndexChanged(final int pageIndex) {
        return this.pageIndex != pageIndex;
    }

    public boolean isBlankAt(final int pageIndex) {
        final SheetItem item = getItemAt(pageIndex);
        return item != null && item.isBlank();
    }

    /**
     * All four conditions must hold: a view size, a stage that is set and past LAYOUT, and no wait
     * for page sizes.
     */
    public boolean isReady() {
        return pageSize != null && state != null && state != BookView.ViewerStage.LAYOUT && !isPendingLayout();
    }

    public boolean isValidSheetIndex(final int sheetIndex) {
        return sheetIndex >= 0 && sheetIndex < getSheetCountForLayout();
    }

    public boolean isReversed() {
        return reversed;
    }

    /**
     * Sheets are tried in array order. The first sheet hit at (x, y) that has no error image and
     * whose page has a link box decides the result; the search ends there even if no link lies
     * under the point.
     */
    public LinkBox.Link findLinkAt(final float x, final float y) {
        for (final Sheet sheet : sheets) {
            final int tileIndex = sheet.tileIndexAt(x, y);
            if (tileIndex == -1) {
                continue;
            }
            if (sheet.getErrorImage(tileIndex) != null) {
                continue;
            }
            // The tile index from the sheet is used directly as an index into sheetItems.
            final SheetItem item = getItemAt(tileIndex);
            if (item == null) {
                continue;
            }
            final LinkBox linkBox = item.page.getLinkBox();
            if (linkBox == null) {
                continue;
            }
            final PointF localPoint = sheet.toLocalPoint(tileIndex, x, y);
            if (localPoint == null) {
                continue;
            }
            return linkBox.findAt(localPoint);
        }
        return null;
    }

    /**
     * Linear scan; returns the first item whose page lists the id, or -1.
     */
    public int findPageIndexById(final String id) {
        final int count = getItemCount();
        for (int i = 0; i < count; i++) {
            final SheetItem item = getItemAt(i);
            if (item != null && item.page.getIdentifiers().contains(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two passes, each returning its earliest match. The first compares normalized locations
     * exactly; the second, below, compares after stripping anchors from both sides, so an anchor
     * on either side does not prevent a match.
     */
    public int findPageIndexByLocation(final String location) {
        final String normalized = LocationUtil.normalize(location);
        final int count = getItemCount();
        for (int i = 0; i < count; i++) {
            final SheetItem item = getItemAt(i);
            if (item != null && normalized.equals(item.page.getLocation())) {
                return i;
            }
        }
        // retry ignoring the anchor part of the locations
        final String stripped = LocationUtil.stripAnchor(normalized);
        final int total = getItemCount();
        for (int i = 0; i < total; i++) {
            final SheetItem item = getItemAt(i);
            if (item != null && stripped.equals(LocationUtil.stripAnchor(item.page.getLocation()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A miss gives tile index -1, for which createPageInfo returns null, so the loop moves on to
     * the next sheet.
     */
    public BookView.PageStatus findPageInfoAt(final float x, final float y) {
        for (final Sheet sheet : sheets) {
            final int tileIndex = sheet.tileIndexAt(x, y);
            final BookView.PageStatus info = createPageInfo(sheet, tileIndex);
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    /**
     * Collects the page indices held on both sides of all nine sheets, skipping negatives; the
     * list reflects whatever each sheet currently holds.
     */
    public List getVisibleSheetIndices() {
        final List list = new ArrayList(3);
        for (final Sheet sheet : sheets) {
            final int left = sheet.pageIndexAt(0);
            if (left >= 0) {
                list.add(left);
            }
            final int right = sheet.pageIndexAt(1);
            if (right >= 0) {
                list.add(right);
            }
        }
        return list;
    }

    /**
     * Continuous layout asks every sheet; otherwise only the center sheet counts. Falls back to
     * the current page index, so the list is never empty.
     */
    public List getVisiblePageIndices() {
        final List list = new ArrayList(2);
        if (isSpreadMode()) {
            for (final Sheet sheet : sheets) {
                final int left = sheet.lookupPageIndex(0);
                if (left >= 0) {
                    list.add(left);
                }
                final int right = sheet.lookupPageIndex(1);
                if (right >= 0) {
                    list.add(right);
                }
            }
        } else {
            final Sheet sheet = getCenterSheet();
            final int left = sheet.pageIndexAt(0);
            if (left >= 0) {
                list.add(left);
            }
            final int right = sheet.pageIndexAt(1);
            if (right >= 0) {
                list.add(right);
            }
        }
        if (list.isEmpty()) {
            list.add(getPageIndex());
        }
        return list;
    }

    /**
     * Builds a status for each page held by any sheet, leaving out pages that createPageInfo
     * cannot describe yet.
     */
    public List getVisiblePageInfos() {
        final List list = new ArrayList();
        for (final Sheet sheet : sheets) {
            final BookView.PageStatus leftInfo = createPageInfo(sheet, sheet.pageIndexAt(0));
            if (leftInfo != null) {
                list.add(leftInfo);
            }
            final BookView.PageStatus rightInfo = createPageInfo(sheet, sheet.pageIndexAt(1));
            if (rightInfo != null) {
                list.add(rightInfo);
            }
        }
        return list;
    }

    /**
     * Returns null when the index has no item, or when the view size, the content size or the page
     * rectangle is not yet known. A page without a link box gets an empty link list.
     */
    public final BookView.PageStatus createPageInfo(final Sheet sheet, final int pageIndex) {
        final SheetItem item = getItemAt(pageIndex);
        if (item == null) {
            return null;
        }
        final PageSize viewSize = pageSize;
        final PageSize contentSize = sheet.getContentSize(pageIndex);
        final RectF rect = sheet.getPageRect(pageIndex);
        if (viewSize != null && contentSize != null && rect != null) {
            // The error image shown on the sheet, if any, is turned into a state code by the view.
            final int pageState = view.indexOfErrorImage(sheet.getErrorImage(pageIndex));
            final LinkBox linkBox = item.page.getLinkBox();
            final List links = linkBox != null ? linkBox.getLinks() : new ArrayList();
            return new BookView.PageStatus(item.page.getKey(), pageIndex, pageState, viewSize, contentSize, rect, links, item.isBlank());
        }
        return null;
    }

    public void startRendering() {
        if (!running) {
            renderer.start();
        }
        running = true;
    }

    public void stopRendering() {
        if (running) {
            renderer.shutdown();
        }
        running = false;
    }

    public void release() {
        releaseSheets();
        sizeCache.reset();
    }

    /**
     * With two-page sheets, the current page is converted to its sheet; otherwise page and sheet
     * indices are the same.
     */
    public int getCurrentSheetIndex() {
        if (view.isPagingSpread()) {
            return toSheetIndex(pageIndex);
        } else {
            return pageIndex;
        }
    }

    /**
     * Throws when the page index has no item, so callers must pass an index within 0 to
     * getItemCount() - 1.
     */
    public int toSheetIndex(final int pageIndex) {
        if (view.isPagingSpread()) {
            final SheetItem item = getItemAt(pageIndex);
            if (item == null) {
                throw new IllegalStateException("SheetItem not found, pageIndex=" + pageIndex);
            }
            return getSheetIndex(item);
        } else {
            return pageIndex;
        }
    }

    /**
     * Relies on groups ascending through the list, so a sheet's first item is never before
     * position sheetIndex. Each step jumps ahead by the number of sheets still missing, a lower
     * bound on items to skip. Example, sheet 3 with sheet indices [0,0,1,1,2,3]: start at i=3
     * (sheet 1), jump 2 to i=5 (sheet 3), return 5. An item past the target sheet means the order
     * is broken; running off the end means the sheet does not exist.
     */
    public final int toPageIndex(final int sheetIndex) {
        if (!view.isPagingSpread()) {
            return sheetIndex;
        }
        final int count = getItemCount();
        SheetItem item;
        for (int i = sheetIndex; i < count; i += sheetIndex - getSheetIndex(item)) {
            item = getItemAt(i);
            if (item == null || sheetIndex < getSheetIndex(item)) {
                throw new IllegalStateException("Incorrect order of SheetItems");
            }
            if (sheetIndex == getSheetIndex(item)) {
                return i;
            }
        }
        throw new IllegalArgumentException("sheetIndex=" + sheetIndex);
    }

    /**
     * Maps a scroll position to the sheet index under the middle of the view, always clamped to 0
     * to count-1.
     */
    public final int getSheetIndexAt(final float x, final float y) {
        if (!isSpreadMode()) {
            // Fixed stride of one view plus one gap; the half-stride shift rounds to the nearest
            // sheet. Example, horizontal and not reversed, width 1000, gap 0, 3 sheets: start =
            // 2000; x = 1000 gives position 500 and (2000-500)/1000 = 1.5, so sheet 1.
            final float size;
            final float start;
            final float position;
            if (view.isVerticalScroll()) {
                size = pageSize.height + view.getPageGap();
                start = getSheetOffsetY(0);
                position = y - size / 2.0F;
            } else {
                size = pageSize.width + view.getPageGap();
                start = getSheetOffset(0);
                position = (reversed ? -x : x) - size / 2.0F;
            }
            return (int) ((start - position) / size);
        }
        final int count = getSheetCountForLayout();
        final int pageGap = view.getPageGap();
        final float gap = pageGap;
        final float halfGap = gap / 2.0F;
        float offset = 0;
        int index;
        if (view.isVerticalScroll()) {
            // Walks sheets downward from 0, each taking its scaled height plus a gap. It stops at
            // the first band that contains the view's midline, with half a gap of tolerance on
            // both sides.
            final float center = y - pageSize.height / 2.0F;
            for (index = 0; index < count; index++) {
                final float height = getSheetSize(index).height * getSheetScale();
                if (center <= offset + halfGap && center > offset - height - halfGap) {
                    break;
                }
                offset -= height + gap;
            }
        } else {
            final int last = count - 1;
            // Total strip width; a strip narrower than the view starts centred, which matches the
            // clamp in getMaxScrollX.
            final float totalWidth = getSheetStart(last, false) + last * pageGap;
            final float center = x + pageSize.width / 2.0F;
            if (!(pageSize.width <= totalWidth)) {
                offset = (pageSize.width - totalWidth) / 2.0F;
            }
            for (index = 0; index < count; index++) {
                // The walk goes in visual left-to-right order. When not reversed, that is from the
                // last sheet down, so the found index is flipped afterwards.
                final float width = getSheetSize(reversed ? index : count - index - 1).width * getSheetScale();
                if (center >= offset - halfGap && center < offset + width + halfGap) {
                    break;
                }
                offset += width + gap;
            }
            if (!reversed) {
                index = count - index - 1;
            }
        }
        return index >= 0 ? (index >= count ? count - 1 : index) : 0;
    }

    /**
     * Only with two-page sheets and a sheet change does direction matter. A move forward (x
     * falling when not reversed, x rising when reversed, or y falling) lands on the sheet's first
     * page. A move back lands on its second page when one exists. Example: stepping back onto the
     * spread of pages 6 and 7 returns 7.
     */
    public final int resolvePageIndex(final float positionX, final float positionY) {
        final int index = toPageIndex(getSheetIndexAt(positionX, positionY));
        if (view.isPagingSpread() && isSheetChanged(index)) {
            final float diffX = this.positionX - positionX;
            final float diffY = this.positionY - positionY;
            if ((isReversed() && diffX < 0) ||
                    (!isReversed() && diffX > 0) ||
                    diffY > 0) {
                return index;
            }
            // stay on the same spread: move to the other page of that sheet
            final SheetItem currentItem = getItemAt(index);
            final SheetItem otherItem = getItemAt(index + 1);
            if (currentItem != null && otherItem != null && currentItem.group == otherItem.group) {
                return index + 1;
            }
            return index;
        } else {
            return index;
        }
    }

    /**
     * Before layout is ready, any index counts as a sheet change, which forces a full relayout on
     * commit.
     */
    public final boolean isSheetChanged(final int index) {
        return !isReady() || toSheetIndex(pageIndex) != toSheetIndex(index);
    }

    public String getPageLocation(final int pageIndex) {
        final SheetItem item = getItemAt(pageIndex);
        if (item != null) {
            return item.page.getLocation();
        } else {
            return null;
        }
    }

    public String getPageKey(final int pageIndex) {
        final SheetItem item = getItemAt(pageIndex);
        if (item != null) {
            return item.page.getKey();
        } else {
            return null;
        }
    }

    /**
     * Clamps first. In continuous mode it always commits, even when the position is unchanged,
     * because sheet bounds may have moved.
     */
    public final void moveScrollTo(final float positionX, final float positionY) {
        final float x = clampScrollX(positionX);
        final float y = clampScrollY(positionY);
        if (isSpreadMode() || isPositionChanged(x, y)) {
            commitScrollState(x, y, resolvePageIndex(x, y), false);
        }
    }

    /**
     * The target comes from the sheet's start offset, adjusted by getSheetX and getSheetY to
     * centre or align the sheet in continuous layout.
     */
    public final void scrollToPage(final int pageIndex) {
        final int sheetIndex = toSheetIndex(pageIndex);
        final float x = clampScrollX(getSheetX(sheetIndex, true));
        final float y = clampScrollY(getSheetY(sheetIndex, true));
        if (isSpreadMode() || isPositionChanged(x, y) || isPageIndexChanged(pageIndex)) {
            commitScrollState(x, y, pageIndex, true);
        }
    }

    public final boolean isPositionChanged(final float x, final float y) {
        // Not being ready counts as a change, so the first scroll after a relayout always commits.
        return positionX != x || positionY != y || !isReady();
    }

    public void setScrollPosition(final float positionX, final float positionY) {
        applyScrollPosition(positionX, positionY, true);
    }

    /**
     * Moves only the center sheet within its own content and leaves positionX and positionY alone.
     * With check, the offsets are first clamped to the center sheet's bounds. The center sheet
     * then reports which page is current.
     */
    public void applyScrollPosition(final float positionX, final float positionY, final boolean check) {
        final float x = check ? getClampedX(positionX) : positionX;
        final float y = check ? getClampedY(positionY) : positionY;
        final Sheet centerSheet = getCenterSheet();
        final int pageIndex;
        synchronized (LOCK) {
            centerSheet.setPosition(x, y);
            pageIndex = centerSheet.currentIndex();
        }
        if (pageIndex != -1 && updateCurrentPageIndex(pageIndex)) {
            view.notifyPageChanged();
        }
    }

    /**
     * Measured before the update, so it tells whether the old position sat exactly at its sheet's
     * origin.
     */
    public final void commitScrollState(final float positionX, final float positionY, final int pageIndex, final boolean relayoutNonCenterSheets) {
        final float before = getScrollOffset();
        final boolean changed;
        synchronized (LOCK) {
            this.positionX = positionX;
            this.positionY = positionY;
            // On a sheet change, the ring is rotated by the sheet-index difference so the Sheet
            // already holding the new sheet lands at index 4. Example, horizontal and not
            // reversed, sheet 2 to 3: shift 1 moves old sheets[3] into sheets[4]. Vertical or
            // reversed layouts place later sheets on the other side of the ring, hence the negated
            // shift.
            if (isSheetChanged(pageIndex) || (relayoutNonCenterSheets && isPageIndexChanged(pageIndex))) {
                final int diff = toSheetIndex(pageIndex) - toSheetIndex(this.pageIndex);
                final int shift = view.isVerticalScroll() || reversed ? -diff : diff;
                rotateArray(sheets, shift);
                changed = updateCurrentPageIndex(pageIndex);
                layoutSheets(relayoutNonCenterSheets);
            } else {
                changed = false;
                if (isSpreadMode()) {
                    layoutSheets(relayoutNonCenterSheets);
                }
            }
            // From an aligned start, the surrounding sheets are re-fitted as well.
            if (before == 0) {
                refreshOtherSheets(relayoutNonCenterSheets);
            }
            // Every sheet gets the new offset of the position relative to the current sheet's
            // origin, so all move together.
            final float relativeOffsetX = getRelativeOffsetX();
            final float relativeOffsetY = getRelativeOffsetY();
            for (final Sheet sheet : sheets) {
                sheet.setOffset(relativeOffsetX, relativeOffsetY);
            }
            LogHelper.logVerbose("currentPageIndex=%d, positionX=%.2f, positionY=%.2f",
                    this.pageIndex, this.positionX, this.positionY);
        }
        // View callbacks run after the lock is released.
        view.onSlideStarted(positionX, positionY);
        if (changed) {
            view.notifyPageChanged();
        }
    }

    /**
     * Always stores the index, but reports a change only once ready and only for a page not
     * reported before. It records the previous page's sheet (or the current one when none was
     * reported) for the edge checks.
     */
    public final boolean updateCurrentPageIndex(final int pageIndex) {
        this.pageIndex = pageIndex;
        if (!isReady()) {
            return false;
        }
        if (previousPageIndex != pageIndex) {
            previousSheetIndex = previousPageIndex != -1 ? toSheetIndex(previousPageIndex) : toSheetIndex(pageIndex);
            previousPageIndex = pageIndex;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false with no view size. Returns false while page sizes are pending; it then falls
     * back to LAYOUT and requests a load, whose completion calls onLoadFinished. Otherwise it
     * resets zoom in continuous mode and scrolls to the clamped page.
     */
    public final boolean applyPageIndex(final int pageIndex) {
        if (pageSize == null) {
            return false;
        }
        if (isPendingLayout()) {
            setState(BookView.ViewerStage.LAYOUT);
            sizeCache.requestLoad();
            return false;
        }
        synchronized (LOCK) {
            if (isSpreadMode()) {
                setSheetZoom(1.0F);
            }
            scrollToPage(clampPageIndex(pageIndex));
        }
        return true;
    }

    /**
     * Example with 10 items: -3 gives 0, 12 gives 9.
     */
    public final int clampPageIndex(final int pageIndex) {
        if (pageIndex < 0) {
            return 0;
        }
        if (pageIndex >= getItemCount()) {
            return getItemCount() - 1;
        } else {
            return pageIndex;
        }
    }

    /**
     * In paged layout, every sheet is re-fitted at scale 1 after the jump.
     */
    public void onPageSelected(final int pageIndex) {
        synchronized (LOCK) {
            applyPageIndex(pageIndex);
            if (!isSpreadMode()) {
                layoutAllSheets(false);
            }
        }
        view.notifyViewChanged(true);
    }

    /**
     * Sets the index without layout, scrolling or notification; a later relayout or
     * ensureCurrentPage applies it.
     */
    public void setCurrentPageIndex(final int pageIndex) {
        this.pageIndex = clampPageIndex(pageIndex);
    }

    /**
     * Distances are subtracted, so a positive drag distance moves the position toward negative
     * offsets.
     */
    public void scrollBy(final float distanceX, final float distanceY) {
        moveScrollTo(getPositionX() - distanceX, getPositionY() - distanceY);
    }

    public void startFling(final float velocityX, final float velocityY, final float deceleration, final boolean relayoutNonCenterSheets) {
        getCenterSheet().animateTo(velocityX, velocityY, deceleration, relayoutNonCenterSheets);
    }

    /**
     * Only in paged layout, when ready and the position sits exactly on a sheet. A gesture across
     * the page-turn direction always scrolls the sheet. Along that direction, it scrolls only
     * while the center sheet still has content in that direction, bounded by 0 and the sheet's end
     * offset.
     */
    public boolean canScrollSheet(final float distanceX, final float distanceY) {
        boolean result = false;
        if (!isSpreadMode() && isReady() && getScrollOffset() == 0) {
            if (!view.isPageTurnDirection(distanceX, distanceY)) {
                return true;
            }
            final Sheet sheet = getCenterSheet();
            if (view.isVerticalScroll()) {
                return distanceY > 0 ? sheet.getTop() < 0 : sheet.getTop() > getEndOffsetY();
            }
            if (distanceX > 0 ? sheet.getLeft() < 0 : sheet.getLeft() > getEndOffsetX()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * In paged layout, zoom is allowed only when the position sits exactly on a sheet, not
     * mid-slide.
     */
    public boolean isZoomable() {
        return isReady() && isCenterSheetVisible() && (isSpreadMode() || getScrollOffset() == 0);
    }

    /**
     * Upper horizontal bound. When a horizontal continuous strip is narrower than the view, the
     * minimum and maximum are equal, pinning the strip. Otherwise it is the offset of the sheet
     * that sits rightmost: the last one when reversed, the first one otherwise.
     */
    public float getMaxScrollX() {
        if (isSpreadMode()) {
            if (view.isVerticalScroll()) {
                return 0;
            }
            final float width = getLastSheetStart() + getTotalPageGap();
            if (width < pageSize.width) {
                return !reversed ? (width - pageSize.width) : 0;
            }
        } else if (view.isVerticalScroll()) {
            return 0;
        }
        return getSheetOffset(reversed ? getSheetCountForLayout() - 1 : 0);
    }

    /**
     * In vertical continuous layout, horizontal panning covers the extra width from zoom. Example:
     * width 1000 at scale 1.5 gives -500.
     */
    public float getMinScrollX() {
        if (isSpreadMode()) {
            if (view.isVerticalScroll()) {
                return pageSize.width - pageSize.width * getSheetScale();
            }
            final float width = getLastSheetStart() + getTotalPageGap();
            if (width < pageSize.width) {
                return !reversed ? (width - pageSize.width) : 0;
            }
        }
        return 0;
    }

    /**
     * The top edge of the content is always at scroll 0.
     */
    public float getMaxScrollY() {
        return 0;
    }

    /**
     * Vertical continuous layout: the strip's total height is the last sheet's cumulative extent
     * plus all gaps. It scrolls to view height minus that total (view 2000, total 5000 gives
     * -3000), or not at all when shorter. Horizontal continuous layout allows vertical panning
     * over the zoomed height. Paged vertical layout stops at the last sheet's offset.
     */
    public float getMinScrollY() {
        if (isSpreadMode()) {
            if (view.isVerticalScroll()) {
                float height = getLastSheetOffset() + getTotalPageGap();
                if (height < pageSize.height) {
                    return 0;
                } else {
                    return (pageSize.height - height);
                }
            } else {
                return pageSize.height - pageSize.height * getSheetScale();
            }
        } else {
            if (view.isVerticalScroll()) {
                return getSheetOffsetY(getSheetCountForLayout() - 1);
            } else {
                return 0;
            }
        }
    }

    /**
     * Continuous layout only. Returns how much gap lies between the strip start and the point,
     * counting partial gaps. Example, vertical, gap 10, first sheet 100 high, y = -105: the sheet
     * ends at -100 and the gap at -110, giving 0 + (-110) - (-105) + 10 = 5. Past the end it
     * returns the total gap.
     */
    public float getGapOffset(final float x, final float y) {
        if (!isSpreadMode()) {
            throw new UnsupportedOperationException();
        }
        final int pageGap = view.getPageGap();
        if (view.isVerticalScroll()) {
            final int count = getSheetCountForLayout();
            float bottom = 0;
            for (int i = 0; i < count; i++) {
                final float sheetEnd = bottom - getSheetSize(i).height * getSheetScale();
                if (sheetEnd <= y) {
                    return pageGap * i;
                }
                final float gap = pageGap;
                bottom = sheetEnd - gap;
                if (bottom <= y) {
                    return pageGap * i + bottom - y + gap;
                }
            }
        } else {
            // Horizontal measurement starts one view width to the left of origin.
            float left = -pageSize.width;
            final int count = getSheetCountForLayout();
            for (int i = 0; i < count; i++) {
                final float sheetEnd = left + getSheetSize(reversed ? i : count - i - 1).width * getSheetScale();
                if (sheetEnd >= x) {
                    return pageGap * i;
                }
                final float gap = pageGap;
                left = sheetEnd + gap;
                if (left >= x) {
                    return pageGap * i + x - left + gap;
                }
            }
        }
        return getTotalPageGap();
    }

    /**
     * The last sheet's cumulative extent from the size cache; getMinScrollY uses it as the
     * vertical strip's total height.
     */
    public final float getLastSheetOffset() {
        return computeSheetWidthAt(getSheetCountForLayout() - 1, false);
    }

    /**
     * Never smaller than the view height at the sheet's scale, even for short content.
     */
    public float computeSheetHeight(final Sheet sheet) {
        return Math.max(pageSize.height * sheet.getScale(), sheet.getHeight());
    }

    public float computeSheetWidth(final Sheet sheet) {
        return Math.max(pageSize.width * sheet.getScale(), sheet.getWidth());
    }

    /**
     * getSheetOffsetY uses this as the extent of all sheets up to and including sheetIndex, at the
     * current scale.
     */
    public final float computeSheetWidthAt(final int sheetIndex, final boolean keepScale) {
        return sizeCache.sumWidth(sheetIndex, view.isPagingSpread(), view.getScaleType(), keepScale) * getSheetScale();
    }

    public final float getLastSheetStart() {
        return getSheetStart(getSheetCountForLayout() - 1, false);
    }

    public final float getSheetStart(final int sheetIndex, final boolean keepScale) {
        return sizeCache.sumHeight(sheetIndex, view.isPagingSpread(), view.getScaleType(), keepScale) * getSheetScale();
    }

    public float getEndOffsetY() {
        return computeEndOffsetY(getCenterSheet());
    }

    public float getEndOffsetX() {
        return computeEndOffsetX(getCenterSheet());
    }

    /**
     * Most negative top a sheet may take. Example: view 2000 high, sheet 3000 high gives -1000.
     */
    public float computeEndOffsetY(final Sheet sheet) {
        return pageSize.height - computeSheetHeight(sheet);
    }

    public float computeEndOffsetX(final Sheet sheet) {
        return pageSize.width - computeSheetWidth(sheet);
    }

    /**
     * Count-1 gaps separate count sheets.
     */
    public final int getTotalPageGap() {
        return view.getPageGap() * (getSheetCountForLayout() - 1);
    }

    /**
     * Position relative to the current sheet's origin along the scroll axis; 0 means the view sits
     * exactly on a sheet.
     */
    public float getScrollOffset() {
        if (view.isVerticalScroll()) {
            return getRelativeOffsetY();
        } else {
            return getRelativeOffsetX();
        }
    }

    /**
     * The minimum is checked before the maximum.
     */
    public float clampScrollX(final float x) {
        final float minX = getMinScrollX();
        if (x < minX) {
            return minX;
        }
        final float maxX = getMaxScrollX();
        return Math.min(x, maxX);
    }

    public float getClampedX(final float x) {
        return clampOffsetX(getCenterSheet(), x);
    }

    /**
     * Keeps x within [end offset, 0]. Example: view 1000, sheet 1500 gives -500, so -700 becomes
     * -500 and 10 becomes 0.
     */
    public float clampOffsetX(final Sheet sheet, final float x) {
        if (x > 0) {
            return 0;
        }
        final float endX = computeEndOffsetX(sheet);
        return Math.max(x, endX);
    }

    public float clampScrollY(final float y) {
        final float minY = getMinScrollY();
        if (y < minY) {
            return minY;
        }
        final float maxY = getMaxScrollY();
        return Math.min(y, maxY);
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public float getClampedY(final float y) {
        return clampOffsetY(getCenterSheet(), y);
    }

    public float clampOffsetY(final Sheet sheet, final float y) {
        if (y > 0) {
            return 0;
        }
        final float endY = computeEndOffsetY(sheet);
        return Math.max(y, endY);
    }

    /**
     * Horizontal continuous layout: a sheet narrower than the view is centred (view 1000, sheet
     * 600 adds 200). A wider sheet is aligned to its far end only when reversed equals the flag;
     * otherwise it stays at its start offset.
     */
    public float getSheetX(final int sheetIndex, final boolean relayoutNonCenterSheets) {
        final float x = getSheetOffset(sheetIndex);
        if (isSpreadMode() && !view.isVerticalScroll()) {
            final ScaledSize sheetSize = getSheetSize(sheetIndex);
            final float scaledWidth = sheetSize.width * getSheetScale();
            if (pageSize.width > scaledWidth) {
                return x + (pageSize.width - scaledWidth) / 2.f;
            } else {
                if ((reversed && relayoutNonCenterSheets) || (!reversed && !relayoutNonCenterSheets)) {
                    if (pageSize.width < scaledWidth) {
                        return x + (pageSize.width - scaledWidth);
                    } else {
                        return x;
                    }
                } else {
                    return x;
                }
            }
        } else {
            return x;
        }
    }

    /**
     * Vertical continuous layout: a short sheet is centred. A tall one shows its top when the flag
     * is set and its bottom otherwise.
     */
    public float getSheetY(final int sheetIndex, final boolean relayoutNonCenterSheets) {
        final float y = getSheetOffsetY(sheetIndex);
        if (isSpreadMode() && view.isVerticalScroll()) {
            final ScaledSize sheetSize = getSheetSize(sheetIndex);
            final float scaledHeight = sheetSize.height * getSheetScale();
            if (pageSize.height > scaledHeight) {
                return y + (pageSize.height - scaledHeight) / 2.f;
            } else {
                if (relayoutNonCenterSheets) {
                    return y;
                } else {
                    return y + (pageSize.height - scaledHeight);
                }
            }
        } else {
            return y;
        }
    }

    /**
     * Horizontal origin of a sheet; out-of-range indices throw. Paged example, not reversed, 3
     * sheets, width 1000, gap 20: sheet 0 is at 2040 and sheet 2 at 0, so later sheets get smaller
     * offsets. Continuous layout starts from the strip's total extent less one view width and
     * subtracts the extent of the neighbouring sheets. The gap term counts the gaps on the same
     * side.
     */
    public float getSheetOffset(final int sheetIndex) {
        if (view.isVerticalScroll()) {
            return 0;
        }
        final int count = getSheetCountForLayout();
        if (sheetIndex < 0 || sheetIndex >= count) {
            throw new IllegalArgumentException("sheetIndex=" + sheetIndex + ", sheetCount=" + count);
        }
        float x;
        if (isSpreadMode()) {
            x = getLastSheetStart() - pageSize.width;
            if ((reversed && sheetIndex + 1 < count) || (!reversed && sheetIndex > 0)) {
                x -= getSheetStart(reversed ? sheetIndex + 1 : sheetIndex - 1, reversed);
            }
        } else {
            x = pageSize.width * (reversed ? sheetIndex : (count - sheetIndex - 1));
        }
        x += view.getPageGap() * (!reversed ? (count - sheetIndex - 1) : sheetIndex);
        return x;
    }

    /**
     * Vertical origins are negative and fall with each later sheet. Paged example, height 2000,
     * gap 10: sheet 2 is at -(4000 + 20) = -4020.
     */
    public float getSheetOffsetY(final int sheetIndex) {
        if (!view.isVerticalScroll()) {
            return 0;
        }
        float y;
        if (isSpreadMode()) {
            if (sheetIndex > 0) {
                y = computeSheetWidthAt(sheetIndex - 1, false);
            } else {
                y = 0;
            }
        } else {
            y = pageSize.height * sheetIndex;
        }
        y += view.getPageGap() * sheetIndex;
        return -y;
    }

    public final void onLoadFinished() {
        LogHelper.logEmpty();
        relayout(true);
    }

    /**
     * Running animations are cancelled first. Note the precedence: ensureCurrentPage runs only
     * when the first test fails, and ARRANGING is set when either holds. Every sheet is then laid
     * out and refreshed, and READY follows only if ARRANGING was set here.
     */
    public void relayout(final boolean keepScale) {
        view.abortScroll();
        view.cancelZoomAnimation();
        if (isReady() && !keepScale || ensureCurrentPage()) {
            setState(BookView.ViewerStage.ARRANGING);
        }
        layoutSheets(true);
        for (final Sheet sheet : sheets) {
            if (!isSpreadMode()) {
                layoutSheet(sheet, false);
            }
            sheet.refresh();
        }
        view.notifyViewChanged(true);
        if (updateCurrentPageIndex(pageIndex)) {
            view.notifyPageChanged();
        }
        if (state == BookView.ViewerStage.ARRANGING) {
            setState(BookView.ViewerStage.READY);
        }
        view.recordSlideStartPage();
    }

    /**
     * @return true when the current page has been applied
     */
    public final boolean ensureCurrentPage() {
        return applyPageIndex(pageIndex);
    }

    /**
     * While page sizes are pending, invalidation becomes a reload request through
     * ensureCurrentPage.
     */
    public void invalidatePage(final String key) {
        if (isPendingLayout()) {
            ensureCurrentPage();
            return;
        }
        for (final Sheet sheet : sheets) {
            sheet.invalidate(key);
        }
    }

    public void setFrontMargin(final int frontMargin) {
        this.frontMargin = frontMargin;
    }

    public void setBackMargin(final int backMargin) {
        this.backMargin = backMargin;
    }

    /**
     * Acts only on a real size change: back to LAYOUT, with every sheet and the size cache given
     * the new size.
     */
    public void setViewSize(final int width, final int height) {
        if (pageSize == null || pageSize.width != width || pageSize.height != height) {
            pageSize = new PageSize(width, height);
            setState(BookView.ViewerStage.LAYOUT);
            for (final Sheet sheet : sheets) {
                sheet.setViewSize(width, height);
            }
            sizeCache.setViewSize(width, height);
        }
    }

    public void releaseSheets() {
        for (final Sheet sheet : sheets) {
            sheet.release();
        }
    }

    public void layoutNonCenterSheets() {
        for (final Sheet sheet : sheets) {
            if (!isSpreadMode() && view.isKeepScale() && !isCenterSheet(sheet)) {
                layoutSheet(sheet, true);
            }
        }
    }

    /**
     * Does nothing in continuous layout. With the flag false, the center sheet is skipped.
     */
    public final void refreshOtherSheets(final boolean others) {
        if (isSpreadMode()) {
            return;
        }
        for (final Sheet sheet : sheets) {
            if (others || !isCenterSheet(sheet)) {
                layoutSheet(sheet, view.isKeepScale());
            }
        }
    }

    /**
     * Only the first sheet holding the page is re-fitted.
     */
    public void redrawPage(final int pageIndex, final boolean keepScale) {
        for (final Sheet sheet : sheets) {
            if (sheet.ownsPage(pageIndex)) {
                layoutSheet(sheet, keepScale);
                sheet.refresh();
                break;
            }
        }
    }

    /**
     * A no-op until layout is ready. Zoom resets to 1 unless scale is kept, and a fit mode from
     * computeFitMode overrides the view's scale type. A sheet whose content has not loaded keeps
     * its scale but is not positioned or announced. The view is asked to remember a chosen fit
     * mode for the sheet's first page.
     */
    public final void layoutSheet(final Sheet sheet, final boolean keepScale) {
        if (!isReady()) {
            return;
        }
        BookView.ScaleType scaleType;
        synchronized (LOCK) {
            if (!keepScale) {
                sheet.setZoom(1.f);
            }
            scaleType = computeFitMode(sheet);
            sheet.setScaleType(scaleType != null ? scaleType : view.getScaleType());
            if (!sheet.isLoaded()) {
                return;
            }
            positionSheet(sheet, keepScale);
        }
        notifySheetLaidOut(sheet);
        if (scaleType != null) {
            final ChogazoLocation item = sheet.getPage(0);
            if (item != null) {
                view.requestPageScale(item.getLocation(), scaleType);
            }
        }
    }

    public final void notifySheetLaidOut(final Sheet sheet) {
        view.notifyViewChanged(isCenterSheet(sheet));
    }

    /**
     * Paged layout only. No fit mode is chosen when the page's orientation mismatches the device.
     * Otherwise the page aspect is compared with the view aspect, per the page's scroll direction.
     * Example: a 1500x1000 page (1.5) on a 1080x1920 view (0.5625) with HORIZONTAL direction gives
     * FIT_HEIGHT.
     */
    public BookView.ScaleType computeFitMode(final Sheet sheet) {
        if (isSpreadMode()) {
            return null;
        }
        final int pageIndex = sheet.pageIndexAt(0);
        final PageSize contentSize = sheet.getDisplaySize(pageIndex);
        final SheetItem item = getItemAt(pageIndex);
        if (item != null && contentSize != null) {
            if ((item.orientation == Orientation.LANDSCAPE && !view.isLandscape()) ||
                    (item.orientation == Orientation.PORTRAIT && view.isLandscape())) {
                return null;
            }

            final float pageAspect = contentSize.width / (float) contentSize.height;
            final float viewAspect = pageSize.width / (float) pageSize.height;
            if (item.direction == ScrollDirection.HORIZONTAL) {
                if (pageAspect > viewAspect) {
                    return BookView.ScaleType.FIT_HEIGHT;
                }
            } else if (item.direction == ScrollDirection.VERTICAL) {
                if (pageAspect < viewAspect) {
                    return BookView.ScaleType.FIT_WIDTH;
                }
            } else if (item.direction == ScrollDirection.BOTH) {
                if (pageAspect > viewAspect) {
                    return BookView.ScaleType.FIT_HEIGHT;
                } else if (pageAspect < viewAspect) {
                    return BookView.ScaleType.FIT_WIDTH;
                }
            }
        }
        return null;
    }

    /**
     * Sets the shared relative offset on every call; continuous layout stops there. In paged
     * layout, sheets before the center start at their end edge on the scroll axis. With the flag,
     * neighbours copy the center sheet's cross-axis position so the view stays level when paging.
     * The center sheet keeps its end alignment when the offset is negative or the sheet is marked
     * bottom or right aligned.
     */
    public final void positionSheet(final Sheet sheet, final boolean others) {
        final float left = getRelativeOffsetX();
        final float top = getRelativeOffsetY();
        sheet.setOffset(left, top);
        if (isSpreadMode()) {
            return;
        }
        final boolean verticalScroll = view.isVerticalScroll();
        float x = 0;
        float y = 0;
        // before current sheet
        if (isBeforeCenter(sheet)) {
            if (verticalScroll) {
                y = computeEndOffsetY(sheet);
            }
            if (verticalScroll && !reversed) {
                x = computeEndOffsetX(sheet);
            }
            if (verticalScroll && others) {
                x = getCenterSheet().getLeft();
            }
            if (!verticalScroll && others) {
                y = getCenterSheet().getTop();
            }
        } else if (isAfterCenter(sheet)) {
            if (verticalScroll && !reversed) {
                x = 0;
            } else {
                x = computeEndOffsetX(sheet);
            }
            if (verticalScroll && others) {
                x = getCenterSheet().getLeft();
            }
            if (!verticalScroll && others) {
                y = getCenterSheet().getTop();
            }
        } else {
            // current sheet
            if (top < 0 || (top == 0 && sheet.isBottomAligned())) {
                y = computeEndOffsetY(sheet);
            } else {
                y = 0;
            }
            if (left < 0 || (left == 0 && sheet.isRightAligned())) {
                x = computeEndOffsetX(sheet);
            } else {
                x = 0;
            }
        }
        sheet.setPosition(clampOffsetX(sheet, x), clampOffsetY(sheet, y));
    }

    /**
     * Hides every sheet until layout is ready. The center always receives the current sheet at
     * zero offsets, and sheets[4+i] and sheets[4-i] get neighbours at distance i, for i from 1 to
     * 4.
     */
    public final void layoutSheets(final boolean others) {
        if (!isReady()) {
            for (final Sheet sheet : sheets) {
                sheet.hide();
            }
            return;
        }
        // Only the center sheet can carry the edge and last flags; the others are cleared.
        if (!isSpreadMode()) {
            for (final Sheet sheet : sheets) {
                final boolean center = isCenterSheet(sheet);
                sheet.setEdgeFlag(center && isPageAtEdge(others));
                sheet.setLastFlag(center && isAtLastSheet(others));
            }
        }
        final int currentSheetIndex = getCurrentSheetIndex();
        positionSheetAt(sheets[4], currentSheetIndex, 0, 0, 0, 0);
        final boolean verticalScroll = view.isVerticalScroll();
        if (isSpreadMode()) {
            final ScaledSize leadingSheetSize = getSheetSize(currentSheetIndex);
            final int sheetCount = getSheetCountForLayout();
            // start positions of the sheets placed before and after the current one
            float beforeStartX;
            float afterStartY;
            if (verticalScroll) {
                afterStartY = leadingSheetSize.height;
                beforeStartX = 0;
            } else {
                beforeStartX = leadingSheetSize.width;
                afterStartY = 0;
            }
            float beforeStartY = 0;
            float afterStartX = 0;
            float gapY = 0;
            float gapX = 0;

            // Offsets accumulate outward from the center. Example, horizontal and not reversed,
            // current sheet 500 wide, earlier sheets 400 and 300, next sheet 600: sheets[5] gets
            // -400 and sheets[6] -700, while sheets[3] gets 500 and sheets[2] 1100. Earlier sides
            // subtract before placing; later sides add after placing, so each starts where its
            // inner neighbour ends.
            for (int i = 1; i + 4 < 9; i++) {
                final int index = currentSheetIndex + i;
                final ScaledSize trailingSheetSize;
                if (index < sheetCount) {
                    trailingSheetSize = getSheetSize(index);
                } else {
                    trailingSheetSize = null;
                }
                final ScaledSize leadingSheetSize_;
                final int leadingIndex = currentSheetIndex - i;
                if (leadingIndex >= 0) {
                    leadingSheetSize_ = getSheetSize(leadingIndex);
                } else {
                    leadingSheetSize_ = null;
                }

                if (verticalScroll) {
                    beforeStartY -= leadingSheetSize_ != null ? leadingSheetSize_.height : 0;
                    gapY += view.getPageGap();
                } else {
                    if (reversed) {
                        afterStartX -= trailingSheetSize != null ? trailingSheetSize.width : 0;
                    } else {
                        afterStartX -= leadingSheetSize_ != null ? leadingSheetSize_.width : 0;
                    }
                    gapX += view.getPageGap();
                }
                positionSheetAt(sheets[4 + i],
                        (!reversed && !verticalScroll) ? leadingIndex : index, -gapX, gapY, afterStartX, afterStartY);
                positionSheetAt(sheets[4 - i],
                        (reversed || verticalScroll) ? leadingIndex : index, gapX, -gapY, beforeStartX, beforeStartY);
                if (verticalScroll) {
                    afterStartY += trailingSheetSize != null ? trailingSheetSize.height : 0;
                } else {
                    if (reversed) {
                        beforeStartX += leadingSheetSize_ != null ? leadingSheetSize_.width : 0;
                    } else {
                        beforeStartX += trailingSheetSize != null ? trailingSheetSize.width : 0;
                    }
                }
            }
            // Re-fits every sheet, keeping zoom, after the new positions are set.
            layoutAllSheets(true);
        } else {
            // Paged layout uses a fixed stride of one view plus one gap. Horizontal without
            // reversal puts earlier sheets in sheets[5..8]; reversed or vertical layouts put later
            // sheets there.
            float leftX = verticalScroll ? 0 : (pageSize.width + view.getPageGap());
            float topY = verticalScroll ? (pageSize.height + view.getPageGap()) : 0;
            for (int i = 1; i + 4 < 9; i++) {
                final Sheet leadingSheet_ = sheets[4 + i];
                final Sheet trailingSheet_ = sheets[4 - i];
                final float leadingLeftX = leftX * i;
                final float leadingTopY = topY * i;
                final float trailingLeftX = -leadingLeftX;
                final float trailingTopY = -leadingTopY;
                positionSheetAt(leadingSheet_, (reversed || verticalScroll) ? currentSheetIndex + i : currentSheetIndex - i, trailingLeftX, leadingTopY, 0, 0);
                positionSheetAt(trailingSheet_, (reversed || verticalScroll) ? currentSheetIndex - i : currentSheetIndex + i, leadingLeftX, trailingTopY, 0, 0);
            }
        }
    }

    /**
     * Throws when the current page has no item. With the flag, it is decided by the item's
     * alignment. Without it, it is decided by whether the last change moved back exactly one
     * sheet: true for such a move when not reversed, and for any other move when reversed.
     */
    public final boolean isPageAtEdge(final boolean others) {
        final SheetItem item = getItemAt(getPageIndex());
        if (item == null) {
            throw new IllegalStateException("SheetItem not found, pageIndex=" + getPageIndex());
        }
        if (others) {
            final Alignment alignment = getAlignment(item);
            return alignment == Alignment.RIGHT || (alignment == Alignment.CENTER && reversed);
        } else {
            final boolean next = getCurrentSheetIndex() == previousSheetIndex - 1;
            return (reversed && !next) || (!reversed && next);
        }
    }

    /**
     * True only in vertical layout, without kept scale, and right after moving back exactly one
     * sheet; it still throws when the current page has no item.
     */
    public final boolean isAtLastSheet(final boolean keepScale) {
        final SheetItem item = getItemAt(getPageIndex());
        if (item == null) {
            throw new IllegalStateException("SheetItem not found, pageIndex=" + getPageIndex());
        }
        final boolean verticalScroll = view.isVerticalScroll();
        final int sheetIndex = getCurrentSheetIndex();
        final boolean last = verticalScroll && sheetIndex == previousSheetIndex - 1;
        return !keepScale && last;
    }

    public final Sheet getCenterSheet() {
        return sheets[4];
    }

    public final boolean isCenterSheet(final Sheet sheet) {
        return sheet == sheets[4];
    }

    public final boolean isBeforeCenter(final Sheet sheet) {
        for (int i = 3; i >= 0; i--) {
            if (sheet == sheets[i]) {
                return true;
            }
        }
        return false;
    }

    public final boolean isAfterCenter(final Sheet sheet) {
        for (int i = 5; i < 9; i++) {
            if (sheet == sheets[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Range 1 covers ring indices 3 to 5, the center and its direct neighbours.
     */
    public final boolean isWithinRange(final Sheet sheet, final int range) {
        int startIndex = Math.max(4 - range, 0);
        int endIndex = Math.min(4 + range, 8);
        for (int i = startIndex; i <= endIndex; i++) {
            if (sheet == sheets[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Continuous layout or kept scale zooms every sheet together; otherwise only the center sheet
     * zooms.
     */
    public void setSheetZoom(final float zoom) {
        synchronized (LOCK) {
            if (isSpreadMode() || view.isKeepScale()) {
                for (final Sheet sheet : sheets) {
                    sheet.setZoom(zoom);
                }
            } else {
                getCenterSheet().setZoom(zoom);
            }
        }
    }

    /**
     * The center sheet goes last, so its view notification follows the neighbours'.
     */
    public void layoutAllSheets(final boolean relayoutNonCenterSheets) {
        for (final Sheet sheet : sheets) {
            if (!isCenterSheet(sheet)) {
                layoutSheet(sheet, relayoutNonCenterSheets);
                sheet.refresh();
            }
        }
        final Sheet centerSheet = getCenterSheet();
        layoutSheet(centerSheet, relayoutNonCenterSheets);
        centerSheet.refresh();
    }

    public final ScaledSize getSheetSize(final int sheetIndex) {
        return sizeCache.getFittedSize(sheetIndex, view.isPagingSpread(), view.getScaleType());
    }

    /**
     * Example: position 1030 with the current sheet at 1020 gives 10.
     */
    public float getRelativeOffsetX() {
        return positionX - getSheetOffset(getCurrentSheetIndex());
    }

    public float getRelativeOffsetY() {
        return positionY - getSheetOffsetY(getCurrentSheetIndex());
    }

    /**
     * With two-page sheets, the count comes from the last item's sheet index, so items must be
     * ordered by group. Either branch needs a non-empty list to count sheets.
     */
    public int getSheetCountForLayout() {
        if (view.isPagingSpread()) {
            final SheetItem lastItem = (SheetItem) sheetItems.get(sheetItems.size() - 1);
            return getSheetIndex(lastItem) + 1;
        } else {
            return sheetItems.size();
        }
    }

    public final int getSheetIndex(final SheetItem item) {
        return item.group - baseSheetNumber;
    }

    /**
     * The tile index is used as a page index; only the first sheet holding that page gets the
     * image.
     */
    public void setTileAt(final int tileIndex, final ErrorImage image) {
        for (final Sheet sheet : sheets) {
            if (sheet.ownsPage(tileIndex)) {
                sheet.setErrorImage(tileIndex, image);
                break;
            }
        }
    }

    public int getItemCount() { return sheetItems.size(); }

    /**
     * Indexes items, despite the parameter name; out-of-range indices give null rather than
     * throwing.
     */
    public final SheetItem getItemAt(final int sheetIndex) {
        if (sheetIndex >= 0 && sheetIndex < sheetItems.size()) {
            return (SheetItem) sheetItems.get(sheetIndex);
        } else {
            return null;
        }
    }

    /**
     * Builds the items first, because the base sheet number and the size cache load both read
     * them. A book with no pages fails at get(0).
     */
    public void initItems() {
        sheetItems = buildSheetItems();
        reversed = book.isRightToLeft();
        baseSheetNumber = ((SheetItem) sheetItems.get(0)).group;
        sizeCache.load(sheetItems, isSpreadMode());
    }

    /**
     * With no blank pages, the book's own list is returned as is. Otherwise sheet numbers are
     * reassigned: leading blanks first, then each page with any blanks placed after it, then
     * trailing blanks. A page pairs with the next one of the same group only when no blank follows
     * it. Example, groups [0,0,1] with a blank after page 0: the pages get 0, 2 and 3 and the
     * blank gets 1, so the blank splits the pair.
     */
    public final List buildSheetItems() {
        final List source = book.getPages();
        if (blankPages == null) {
            return source;
        }
        final List result = new ArrayList(source.size() + blankPages.length);
        int sheetNumber = 0;

        for (final BlankPage blankPage : blankPages) {
            if (!blankPage.isLeading()) {
                continue;
            }
            result.add(new BlankSheetItem(blankPage.key, sheetNumber++));
        }
        for (int i = 0, size = source.size(); i < size; i++) {
            final SheetItem item = (SheetItem) source.get(i);
            result.add(item.toSheetItem(sheetNumber));
            int consumed = addBlankPages(result, i, sheetNumber);
            if (consumed == 0 && i + 1 < size) {
                final SheetItem otherItem = (SheetItem) source.get(i + 1);
                if (item.group == otherItem.group) {
                    result.add(otherItem.toSheetItem(sheetNumber));
                    consumed = addBlankPages(result, i + 1, sheetNumber);
                    i++;
                }
            }
            // Advances past the page's own sheet and one sheet per inserted blank.
            sheetNumber += consumed + 1;
        }
        for (final BlankPage blankPage : blankPages) {
            if (!blankPage.isTrailing()) {
                continue;
            }
            result.add(new BlankSheetItem(blankPage.key, sheetNumber++));
        }
        return result;
    }

    /**
     * Every blank entry whose index equals pageIndex is appended, in array order, on successive
     * sheet numbers after sheetNumber. Returns how many were added; duplicate indices each add
     * one.
     */
    public final int addBlankPages(final List result, final int pageIndex, final int sheetNumber) {
        int consumed = 0;
        for (final BlankPage blankPage : blankPages) {
            if (pageIndex == blankPage.index) {
                consumed++;
                result.add(new BlankSheetItem(blankPage.key, sheetNumber + consumed));
            }
        }
        return consumed;
    }

    /**
     * Continuous layout sizes a valid sheet from the size cache, using the view height in
     * FIT_CENTER. Otherwise the sheet is one view in size. Texture size and target offsets are set
     * before the visibility test, so a hidden sheet still knows where it belongs.
     */
    public final void positionSheetAt(final Sheet sheet, final int index, final float left, final float top, final float sLeft, final float sTop) {
        final float width;
        final float height;
        if (isSpreadMode() && isValidSheetIndex(index)) {
            final ScaledSize contentSize = getSheetSize(index);
            width = contentSize.width;
            if (view.getScaleType() != BookView.ScaleType.FIT_CENTER) {
                height = contentSize.height;
            } else {
                height = pageSize.height;
            }
        } else {
            width = pageSize.width;
            height = pageSize.height;
        }
        sheet.setTextureSize(width, height);
        sheet.setTargetOffsets(left, top, sLeft, sTop);
        if (!isSheetVisible(sheet, left, top, sLeft, sTop, width, height)) {
            sheet.hide();
            return;
        }
        // Single-page sheets use the index directly as an item index, one page per sheet.
        if (!view.isPagingSpread()) {
            final SheetItem item = getItemAt(index);
            if (item != null) {
                final int leadingIndex = 0;
                bindSheet(sheet, item, leadingIndex, index);
                sheet.finishAssign(1);
                if (item.isBlank()) {
                    layoutSheet(sheet, isSpreadMode() || view.isKeepScale());
                }
            } else {
                sheet.hide();
            }
            return;
        }
        final int itemCount = getItemCount();
        SheetItem item;
        // Uses the same forward-jump search as toPageIndex to find the sheet's first item. It then
        // binds that item to side 0, and to side 1 the next item when it shares the sheet. A blank
        // first item stays alone.
        for (int i = index; i < itemCount; i += index - getSheetIndex(item)) {
            item = getItemAt(i);
            if (item == null || index < getSheetIndex(item)) {
                sheet.hide();
                return;
            }
            if (index == getSheetIndex(item)) {
                final int leadingIndex = 0;
                bindSheet(sheet, item, leadingIndex, i);
                if (item.isBlank()) {
                    sheet.finishAssign(1);
                    layoutSheet(sheet, isSpreadMode() || view.isKeepScale());
                    return;
                }
                final int trailingIndex = i + 1;
                final SheetItem otherItem = getItemAt(trailingIndex);
                if (otherItem != null && index == getSheetIndex(otherItem)) {
                    bindSheet(sheet, otherItem, 1, trailingIndex);
                } else {
                    sheet.finishAssign(1);
                }
                return;
            }
        }
        sheet.hide();
    }

    /**
     * Sheets next to the center are always visible; paged layout hides any others. Continuous
     * layout tests the sheet's on-screen span against the view, widened by the margins. Example,
     * vertical: it is visible when py + height * scale >= -front and py <= view height + back.
     * Horizontally, the margin sides swap when reversed.
     */
    public final boolean isSheetVisible(final Sheet sheet, final float left, final float top, final float sLeft, final float sTop,
                                   final float width, final float height) {
        if (isWithinRange(sheet, 1)) {
            return true;
        } else if (!isSpreadMode()) {
            return false;
        } else {
            final int front = frontMargin;
            final int back = backMargin;
            final float scale = getSheetScale();
            if (view.isVerticalScroll()) {
                final float py = top + sTop * scale + getRelativeOffsetY();
                return py + (height * scale) >= -front && py <= pageSize.height + back;
            } else {
                final int asc = !reversed ? front : back;
                final int desc = !reversed ? back : front;
                final float px = left + sLeft * scale + getRelativeOffsetX();
                return px + (width * scale) >= -asc && px <= pageSize.width + desc;
            }
        }
    }

    /**
     * Blank pages fill the view size, centred. Content sizes are looked up only in continuous
     * layout; paged layout passes null.
     */
    public final void bindSheet(final Sheet sheet, final SheetItem item, final int side, final int index) {
        if (item.isBlank()) {
            sheet.assignBlank(side, index, pageSize, Alignment.CENTER);
        } else {
            final PageSize contentSize = isSpreadMode() ? sizeCache.getPageSize(index) : null;
            sheet.assignPage(side, index, item.page, contentSize, getAlignment(item));
        }
    }

    public void setCenterSheetEnabled(final boolean enabled) {
        getCenterSheet().setEnabled(enabled);
    }

    public void setSheetsEnabled(final boolean enabled) {
        for (final Sheet sheet : sheets) {
            sheet.setEnabled(enabled);
        }
    }

    public void disableSheets() {
        setSheetsEnabled(false);
    }

    /**
     * Item alignment applies only when two pages share a sheet; single pages are centred.
     */
    public final Alignment getAlignment(final SheetItem item) {
        return view.isPagingSpread() ? item.alignment : Alignment.CENTER;
    }

    /**
     * Rotates in place so that the element at i moves to (i + shift) mod size. Each cycle is
     * followed until it closes, and a new one starts until all size elements have moved. Example:
     * shift -1 with 9 elements normalizes to 8; shift 3 forms three cycles starting at 0, 1 and 2.
     */
    public static void rotateArray(final Object[] array, final int shift) {
        final int size = array.length;
        if (size == 0) {
            return;
        }
        int offset = shift % size;
        if (offset < 0) {
            offset += size;
        }
        if (offset == 0) {
            return;
        }
        for (int count = 0, start = 0; count < size; start++) {
            Object temp = array[start];
            int index = start;
            while (true) {
                index += offset;
                if (index >= size) {
                    index -= size;
                }
                Object atIndex = array[index];
                array[index] = temp;
                count++;
                if (index == start) {
                    break;
                } else {
                    temp = atIndex;
                }
            }
        }
    }

    /**
     * Draw state is reset under the lock and drawing proceeds without it. Except in ALL_AT_ONCE,
     * background and page are drawn first. A sheet without tiles, or one whose tiles are not all
     * ready outside PER_PART, shows the load indicator instead of tiles. Tiles are drawn one by
     * one, each on a canvas cleared to the background colour. Returns false while any indicator
     * still reports pending content.
     */
    public boolean drawSheets(final GlRenderer renderer) {
        synchronized (LOCK) {
            for (final Sheet sheet : sheets) {
                sheet.resetDrawState();
            }
        }
        final LoadIndicator indicator = view.getLoadIndicator();
        final boolean multiCall = view.shouldUploadTextures();
        final BookView.PageDrawingStyle style = view.getPageDrawingStyle();
        final int color = view.getPageLayoutAreaBackgroundColor();
        final Canvas2 canvas = renderer.getCanvas();
        final Painter painter = renderer.getPainter();
        final TextureBatch batch = renderer.getTextureBatch();
        boolean pending = false;
        for (final Sheet sheet : sheets) {
            if (!sheet.isVisible()) {
                continue;
            }
            if (style != BookView.PageDrawingStyle.ALL_AT_ONCE) {
                sheet.drawBackground(painter, color);
                sheet.drawPage(canvas);
            }
            if (!sheet.hasTiles() || (!(style == BookView.PageDrawingStyle.PER_PART || sheet.allTilesReady()))) {
                if (style == BookView.PageDrawingStyle.ALL_AT_ONCE) {
                    sheet.drawPage(canvas);
                }
                if (indicator != null) {
                    pending |= sheet.drawLoadIndicator(canvas, indicator);
                }
            } else {
                if (style == BookView.PageDrawingStyle.ALL_AT_ONCE) {
                    sheet.drawBackground(painter, color);
                    sheet.drawPage(canvas);
                }
                for (int j = 0; j < sheet.getTileCount(); j++) {
                    canvas.clear(color);
                    final boolean showed = sheet.drawTile(canvas, j);
                    if (showed) {
                        notifyTileLoaded(painter, sheet, j);
                    }
                }
                if (multiCall) {
                    sheet.uploadTextures(batch);
                }
            }
        }
        if (indicator != null) {
            indicator.nextFrame();
        }
        // false while any sheet is still waiting for its content
        return !pending;
    }

    /**
     * Pages no longer mapped on the sheet are skipped; otherwise each registered listener is
     * passed to RequestStore.process.
     */
    public final void notifyTileLoaded(final Painter painter, final Sheet sheet, final int index) {
        final int pageIndex = sheet.pageIndexAt(index);
        if (pageIndex == -1) {
            return;
        }
        for (final Object listener : listeners) {
            RequestStore.process(listener);
        }
    }

}
