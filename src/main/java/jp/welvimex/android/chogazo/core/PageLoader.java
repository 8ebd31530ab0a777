/*
 * Gathers the natural size of every page in a book and, once the view size is also known,
 * precomputes fitted sizes per scale mode for layout queries. load, setViewSize and requestLoad
 * only clear the ready flag on the caller's thread and post the real work to the main looper.
 * Non-blank pages get their size from PageLoadTask jobs queued on the ImageLoader, while blank
 * pages take the view size. When every slot is filled and the view size is nonzero, the size lists
 * are rebuilt and the ready listener fires. Until then the query methods throw.
 */
package jp.welvimex.android.chogazo.core;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.Alignment;
import unnamed.ChogazoLocation;
import unnamed.PageSize;
import unnamed.PageSpec;
import unnamed.ScaledSize;
import unnamed.TileRenderer;

final class PageLoader {
    interface ProgressListener {
        void onProgress(int loaded, int total);
    }

    interface ReadyListener {
        void onReady();
    }

    /**
     * Job that fetches one page's size info from the store by its key. The result goes to the
     * callback, which casts it to PageSize in storePageSize.
     */
    private class PageLoadTask extends ImageLoader.LoadTask {
        private final ChogazoLocation source;

        public PageLoadTask(ImageLoader.LoadResultCallback callback, ChogazoLocation source) {
            super(mainHandler, callback);
            this.source = source;
        }

        @Override
        protected void execute() {
            setResult(bookStore.getSizeInfo(source.getKey()));
        }
    }

    private final TileRenderer bookStore;
    private final ImageLoader loader;
    private final Handler mainHandler;
    /**
     * Fitted size per page for each single-page scale mode. Only the keys put in the constructor
     * exist, and getSizeList throws for any other.
     */
    private final HashMap<BookView.ScaleType, ArrayList<ScaledSize>> fitSizeCache = new HashMap<>();
    /**
     * Holds one entry per spread rather than per page, so its indices do not match page indices.
     * Only FIT_HEIGHT is present.
     */
    private final HashMap<BookView.ScaleType, ArrayList<ScaledSize>> spreadSizeCache = new HashMap<>();

    private ProgressListener progressListener;
    private ReadyListener readyListener;
    private List<PageSpec> pages;
    /**
     * Parallel to pages, with null marking a size not yet known. The array's identity also tells
     * callbacks for the current list from stale ones.
     */
    private PageSize[] pageSizes;
    private int viewWidth;
    private int viewHeight;
    /**
     * Set once every slot of pageSizes is filled, so a later view size change can recompute
     * without reloading.
     */
    private boolean sizesKnown;
    private boolean ready;

    /**
     * In-flight tasks keyed by page index. An entry leaves on a non-null result or on cancel.
     */
    private final SparseArray<ImageLoader.LoadTask> pendingTasks = new SparseArray<>();

    PageLoader(TileRenderer bookStore, ImageLoader loader) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.bookStore = bookStore;
        this.loader = loader;
        fitSizeCache.put(BookView.ScaleType.FIT_CENTER, new ArrayList<>());
        fitSizeCache.put(BookView.ScaleType.FIT_WIDTH, new ArrayList<>());
        fitSizeCache.put(BookView.ScaleType.FIT_HEIGHT, new ArrayList<>());
        spreadSizeCache.put(BookView.ScaleType.FIT_HEIGHT, new ArrayList<>());
    }

    /**
     * Uses one factor for both axes, so the aspect ratio is kept: FIT_CENTER takes the larger
     * ratio so the whole page fits, FIT_WIDTH matches width and FIT_HEIGHT matches height.
     * Example: a 1000x2000 page into 500x500 gives ratios 2 and 4, so FIT_CENTER and FIT_HEIGHT
     * give 250x500 and FIT_WIDTH gives 500x1000. dst must have nonzero sides.
     */
    private static ScaledSize scaleToFit(PageSize src, ScaledSize dst, BookView.ScaleType scaleType) {
        float xScale = src.width / dst.width;
        float yScale = src.height / dst.height;
        switch (scaleType) {
            case FIT_CENTER:
                xScale = Math.max(xScale, yScale);
                break;
            case FIT_WIDTH:
                break;
            case FIT_HEIGHT:
                xScale = yScale;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return new ScaledSize(src.width / xScale, src.height / xScale);
    }

    public void setViewSize(int width, int height) {
        // Cleared at once so isReady is false even before the posted update runs.
        ready = false;
        mainHandler.post(() -> onViewSizeKnown(width, height));
    }

    public void requestLoad() {
        mainHandler.post(this::startTasks);
    }

    // Blank pages take the view size and need no image to be loaded.
    private boolean fillPageSizes() {
        // Nothing can be filled before both a page list and a nonzero view size exist. When a slot
        // is set, updateProgress has already handled completion by the time this returns true.
        if (pages == null || pageSizes == null || viewWidth == 0 || viewHeight == 0) {
            return false;
        }
        boolean updated = false;
        PageSize defaultSize = new PageSize(viewWidth, viewHeight);
        for (int i = 0, n = pages.size(); i < n; i++) {
            if (pages.get(i).isBlank()) {
                pageSizes[i] = defaultSize;
                updated = true;
            }
        }
        if (updated) {
            updateProgress();
        }
        return updated;
    }

    void setReadyListener(ReadyListener listener) {
        readyListener = listener;
    }

    void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Guards every size query, so callers must wait for onReady or check isReady first.
     */
    private void checkReady() {
        if (!ready) {
            throw new IllegalStateException();
        }
    }

    private void computeAllSizes() {
        computeSizes(false, BookView.ScaleType.FIT_CENTER);
        computeSizes(false, BookView.ScaleType.FIT_WIDTH);
        computeSizes(false, BookView.ScaleType.FIT_HEIGHT);
        computeSizes(true, BookView.ScaleType.FIT_HEIGHT);
    }

    /**
     * Rebuilds one cached list from pageSizes, so every slot must be non-null and the view size
     * nonzero. Spread FIT_WIDTH is rejected outright.
     */
    private void computeSizes(boolean asSpread, BookView.ScaleType scaleType) {
        if (asSpread && scaleType == BookView.ScaleType.FIT_WIDTH) {
            throw new IllegalArgumentException();
        }
        ArrayList<ScaledSize> sizes = getSizeList(asSpread, scaleType);
        sizes.clear();
        ScaledSize dstSize = new ScaledSize(asSpread && scaleType == BookView.ScaleType.FIT_CENTER
                ? viewWidth / 2.f : viewWidth, viewHeight);
        final int n = pageSizes.length;
        for (int i = 0; i < n; ++i) {
            final PageSpec spec = pages.get(i);
            final PageSize left = pageSizes[i];
            // In spread mode, consecutive pages of the same spread are laid out side by side.
            final PageSize right = asSpread
                    && (pages.size() > i + 1)
                    && (spec.group == pages.get(i + 1).group)
                    ? pageSizes[i + 1]
                    : null;
            final ScaledSize scaledLeft = scaleToFit(left, dstSize, scaleType);
            final ScaledSize scaledRight = right != null
                    ? scaleToFit(right, dstSize, scaleType)
                    : null;
            float totalWidth = scaledLeft.width;
            final float totalHeight = scaledLeft.height;
            if (scaledRight != null) {
                totalWidth += scaledRight.width;
                // Skips the partner page, so the pair becomes one entry with summed widths and the
                // left page's height.
                ++i;
            } else if (asSpread && scaleType == BookView.ScaleType.FIT_HEIGHT) {
                if (spec.alignment != Alignment.CENTER) {
                    totalWidth *= 2;
                } else if (totalWidth < dstSize.width) {
                    totalWidth = dstSize.width;
                }
            }
            sizes.add(new ScaledSize(totalWidth, totalHeight));
        }
    }

    /**
     * Sums entries 0..position when reverse is false, or position..end when true, both inclusive.
     * Example: heights 100, 200, 300 at position 1 give 300 forward and 500 reversed. In spread
     * mode, position counts spreads.
     */
    float sumHeight(int position, boolean asSpread, BookView.ScaleType scaleType, boolean reverse) {
        checkReady();
        ArrayList<ScaledSize> list = getSizeList(asSpread, scaleType);
        float total = 0;
        if (reverse) {
            for (int i = list.size() - 1; i >= position; --i) {
                total += list.get(i).height;
            }
        } else {
            for (int i = 0; i <= position; ++i) {
                total += list.get(i).height;
            }
        }
        return total;
    }

    /**
     * Same summation as sumHeight, over widths.
     */
    public float sumWidth(int position, boolean asSpread, BookView.ScaleType scaleType, boolean reverse) {
        checkReady();
        ArrayList<ScaledSize> list = getSizeList(asSpread, scaleType);
        float total = 0;
        if (reverse) {
            for (int i = list.size() - 1; i >= position; --i) {
                total += list.get(i).width;
            }
        } else {
            for (int i = 0; i <= position; ++i) {
                total += list.get(i).width;
            }
        }
        return total;
    }

    private void cancelTask(int pos) {
        final ImageLoader.LoadTask task = pendingTasks.get(pos);
        if (task != null) {
            task.cancel();
            pendingTasks.delete(pos);
        }
    }

    private void cancelAllTasks() {
        for (int i = 0, n = pendingTasks.size(); i < n; ++i) {
            pendingTasks.valueAt(i).cancel();
        }
        pendingTasks.clear();
    }

    void reset() {
        // Cancellation is posted like other task work, while the fields below are cleared at once.
        // Callbacks arriving later fail the holder check in storePageSize, because pageSizes is
        // then null or a new array.
        mainHandler.post(this::cancelAllTasks);
        pages = null;
        pageSizes = null;
        ready = false;
        for (ArrayList<ScaledSize> sizes : fitSizeCache.values()) {
            sizes.clear();
        }
        for (ArrayList<ScaledSize> sizes : spreadSizeCache.values()) {
            sizes.clear();
        }
        // Listeners are dropped too, so they must be set again after each reset.
        readyListener = null;
        progressListener = null;
    }

    PageSize getPageSize(int position) {
        checkReady();
        return pageSizes[position];
    }

    ScaledSize getFittedSize(int position, boolean asSpread, BookView.ScaleType scaleType) {
        checkReady();
        // position counts spreads, not pages, when asSpread is true.
        return getSizeList(asSpread, scaleType).get(position);
    }

    private ArrayList<ScaledSize> getSizeList(boolean asSpread, BookView.ScaleType scaleType) {
        final ArrayList<ScaledSize> list;
        if (asSpread) {
            list = spreadSizeCache.get(scaleType);
        } else {
            list = fitSizeCache.get(scaleType);
        }
        if (list == null) {
            throw new IllegalStateException();
        }
        return list;
    }

    boolean isReady() {
        return ready;
    }

    /**
     * Runs on the main looper. The fresh array makes results of earlier tasks stale, and
     * cancelAllTasks drops those still queued.
     */
    private void loadPages(List<PageSpec> pages, boolean autoLoad) {
        this.sizesKnown = false;
        this.ready = false;
        this.pages = pages;
        this.pageSizes = new PageSize[pages.size()];
        cancelAllTasks();
        fillPageSizes();
        if (autoLoad) {
            requestLoad();
        }
    }

    private void onViewSizeKnown(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // If a blank page was filled, its updateProgress call has already recomputed when
        // complete. Otherwise a book whose sizes are all known only needs its fitted sizes redone
        // for the new view.
        if (!fillPageSizes()) {
            if (sizesKnown) {
                computeAllSizes();
                markReady();
            }
        }
    }

    // Results for a page list that has since been replaced are ignored.
    private void storePageSize(PageSize[] holder, int index, PageSize size) {
        // A null result leaves the slot empty and the task in pendingTasks, so a later requestLoad
        // queues it again.
        if (size != null && holder == pageSizes) {
            pageSizes[index] = size;
            pendingTasks.delete(index);
            updateProgress();
        }
    }

    private void startTasks() {
        // Does nothing once ready or before a list is loaded.
        if (pages == null || ready) {
            return;
        }
        // Captured so each callback can be matched against the array that was current when its
        // task was queued.
        final PageSize[] holder = pageSizes;
        for (int i = 0, n = pageSizes.length; i < n; ++i) {
            if (pageSizes[i] == null) {
                final PageSpec spec = pages.get(i);
                if (!spec.isBlank()) {
                    // Cancels any earlier task for this index, so a repeated request does not
                    // leave two loads for one page.
                    cancelTask(i);
                    final int index = i;
                    final ImageLoader.LoadResultCallback callback =
                            result -> storePageSize(holder, index, (PageSize) result);
                    final ImageLoader.LoadTask task = new PageLoadTask(callback, spec.page);
                    pendingTasks.put(i, task);
                    loader.enqueue(task);
                }
            }
        }
    }

    private void markReady() {
        ready = true;
        if (readyListener != null) {
            readyListener.onReady();
        }
    }

    private void updateProgress() {
        int loaded = 0;
        for (PageSize size : pageSizes) {
            if (size != null) {
                ++loaded;
            }
        }
        if (progressListener != null) {
            progressListener.onProgress(loaded, pageSizes.length);
        }
        // Completion is recorded even without a view size. onViewSizeKnown finishes the work when
        // one arrives.
        if (loaded == pageSizes.length) {
            sizesKnown = true;
            if (viewWidth != 0 && viewHeight != 0) {
                computeAllSizes();
                markReady();
            }
        }
    }

    void load(List<PageSpec> pageSpecs, boolean autoLoad) {
        // As in setViewSize, readiness drops immediately while the page list is swapped on the
        // main looper.
        ready = false;
        mainHandler.post(() -> loadPages(pageSpecs, autoLoad));
    }
}
