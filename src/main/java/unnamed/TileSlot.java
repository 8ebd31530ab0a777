/*
 * Manages one slot in a tiled display: a small state machine (EMPTY, BLANK, PENDING_ITEM, ITEM)
 * plus the index, request, size, anchor, scale and offsets it was given, with layout, drawing and
 * reload calls forwarded to a TiledLayer. setPendingItem stores a cache key and posts onItemLoaded
 * to the main-thread handler, which switches to ITEM only if the key is still current, so a later
 * assignment makes earlier posts harmless. setBlank and clear post renderer.clear to the same
 * handler. Most draw and refresh calls act only for a loaded item that has not failed.
 */
package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

/** A target for tile updates. */
public class TileSlot {
    public static boolean matches(ChogazoLocation request, String location) {
        // Matches when the location equals either the request's location or its key; a null
        // request never matches.
        return (request != null) && ((request.getLocation().equals(location)) || (request.getKey().equals(location)));
    }

    public enum State {
        EMPTY, BLANK, PENDING_ITEM, ITEM, ;
    }

    public final TiledLayer renderer;
    public final TileSource loader;
    public final TileSource fallbackLoader;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public State state;
    /**
     * -1 marks an unassigned slot; reload and isIndex test for it.
     */
    public int index;
    public String key;
    public ChogazoLocation request;
    public PageSize size;
    public Rect bounds;
    public Alignment anchor;
    public float scale;
    public float zoom;
    public float offsetX;
    public float offsetY;
    public ErrorImage drawable;

    /**
     * Create a new renderer target.
     */
    public TileSlot(TiledLayer renderer, TileSource loader, TileSource fallbackLoader) {
        this.renderer = renderer;
        this.loader = loader;
        this.fallbackLoader = fallbackLoader;
        this.state = State.EMPTY;
        this.index = -1;
        this.scale = 1.0f;
        this.zoom = 1.0f;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.renderer.setBorder(1500);
    }

    /** Get the item size to use in the layout. */
    public PageSize getEffectiveSize() {
        // Prefers the renderer's content size once an item is loaded and falls back to the
        // assigned size, which is null after clear.
        if (isItem()) {
            PageSize contentSize = renderer.getContentSize();
            if (contentSize != null) {
                return contentSize;
            }
        }
        return size;
    }

    /**
     * Get the base content size of the target.
     */
    public PageSize getBaseSize() {
        return renderer.getSurfaceSize();
    }

    /**
     * Get the viewport width used by the target.
     */
    public float getBaseWidth() {
        return renderer.getViewportX();
    }

    /**
     * Get the viewport height used by the target.
     */
    public float getBaseHeight() {
        return renderer.getViewportY();
    }

    public boolean isItem() {
        return state == State.ITEM;
    }

    public boolean isBlank() {
        return state == State.BLANK;
    }

    public boolean isReady() {
        // Empty and blank slots are ready at once. Otherwise the slot is ready when there is a
        // base size and a placeholder, which only exists while preparing or failed, or when the
        // loaded item's renderer is running and reports ready.
        if (isEmpty() || isBlank()) {
            return true;
        }
        if (getBaseSize() != null && getDrawable() != null) {
            return true;
        }
        return isItem() && isRunning() && renderer.isReady();
    }

    public boolean isEmpty() {
        return state == State.EMPTY;
    }

    public boolean isFailed() {
        if (!isItem()) {
            return false;
        }
        final TiledLayer.TileState renderState = renderer.getState();
        // Only a loaded item can fail; a failure in either preparation stage counts.
        return renderState == TiledLayer.TileState.PREPARING_SIZE_FAILED
                || renderState == TiledLayer.TileState.PREPARING_BASE_TILE_FAILED;
    }

    public boolean isLoading() {
        // Counts as loading only for a pending or loaded item whose renderer is cleared or still
        // preparing.
        return !isEmpty() && !isBlank() && switch (renderer.getState()) {
            case CLEARED, PREPARING_SIZE, PREPARING_BASE_TILE -> true;
            default -> false;
        };
    }

    public final boolean isRunning() {
        return renderer.getState() == TiledLayer.TileState.RUNNING;
    }

    public final void onItemLoaded(String key) {
        // postLoad writes this.key before posting, so a post left over from a replaced assignment
        // fails this check and is dropped.
        if (key.equals(this.key)) {
            state = State.ITEM;
            renderer.setSource(key, loader, fallbackLoader);
        }
    }

    public final void retry(String location) {
        reload(location);
    }

    public void cancel() {
        renderer.commitViewport();
    }

    /**
     * Set destination size.
     */
    public void setSize(int width, int height) {
        renderer.setSurfaceSize(width, height);
    }

    public final void postLoad(String key) {
        // The key is set before the post so that isCurrent sees the new assignment immediately,
        // before the load runs.
        this.key = key;
        handler.post(() -> onItemLoaded(key));
    }

    public synchronized void reload(final String location) {
        // Does nothing for an unassigned slot or one without a request; a null location reloads
        // regardless, and any other location must match the request.
        if (this.index == -1 || request == null
                || (location != null && !matches(request, location))) {
            return;
        }

        switch(renderer.getState()) {
            // While preparing, retries every 20 ms until preparation settles.
            case PREPARING_SIZE:
            case PREPARING_BASE_TILE:
                handler.postDelayed(() -> retry(location), 20L);
                break;
            case PREPARING_SIZE_FAILED:
                // A size failure restarts the load with a fresh cache key, going through
                // onItemLoaded again.
                postLoad(CacheKeys.create(index, request.getKey()));
                break;
            case PREPARING_BASE_TILE_FAILED:
            // A base-tile failure or a running renderer only needs a refresh; other states are
            // ignored.
            case RUNNING:
                renderer.refresh();
                break;
        }
    }

    /**
     * Set a blank tile to render in place of an item.
     */
    public synchronized void setBlank(final int index, final PageSize size, final Alignment anchor) {
        // Resets scale and offsets but keeps zoom, so the user's zoom survives reassignment.
        this.state = State.BLANK;
        this.index = index;
        this.size = size;
        this.anchor = anchor;
        this.key = null;
        this.request = null;
        this.bounds = null;
        this.scale = 1.0f;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.drawable = null;
        handler.post(renderer::clear);
    }

    public void setDrawable(ErrorImage drawable) {
        this.drawable = drawable;
    }

    /**
     * Populate the slot with an item.
     */
    public synchronized boolean setPendingItem(final int index, final ChogazoLocation request,
                                               final PageSize size, final Alignment anchor) {
        // Returns false without changes when the same assignment is already current, so repeated
        // layout passes don't restart the load.
        if (isCurrent(index, request, size, anchor)) {
            return false;
        }

        this.state = State.PENDING_ITEM;
        this.index = index;
        this.request = request;
        this.size = size;
        // A placeholder rectangle at the origin; with no size, drawPlaceholder instead fits the
        // drawable into the bounds it is given.
        this.bounds = size != null ? new Rect(0, 0, size.width, size.height) : null;
        this.anchor = anchor;

        scale = 1.0f;
        offsetX = 0.0f;
        offsetY = 0.0f;
        this.drawable = null;

        // request must be non-null here; the cache key combines index and request key.
        postLoad(CacheKeys.create(index, request.getKey()));
        return true;
    }

    public void setOffset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void moveBy(float dx, float dy) {
        // Adds the stored offset: offset (10, 0) and a move of (5, 5) centre the viewport at (15,
        // 5).
        renderer.setViewportCenter(dx + this.offsetX, dy + this.offsetY);
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        // The renderer scale is the product of the two, e.g. scale 0.5 and zoom 3 give 1.5.
        renderer.setScale(this.scale * this.zoom);
    }

    public void setScale(float scale) {
        this.scale = scale;
        // Reapplies the current zoom so the renderer picks up the new base scale.
        setZoom(this.zoom);
    }

    /**
     * Clear down and release any slot resources.
     */
    public synchronized void clear() {
        // Returns to the unassigned state with index -1; zoom is kept, as in setBlank.
        this.state = State.EMPTY;
        this.key = null;
        this.index = -1;
        this.request = null;
        this.size = null;
        this.bounds = null;
        this.anchor = null;
        this.scale = 1.0f;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;

        this.drawable = null;

        handler.post(renderer::clear);
    }

    public void detach() {
        renderer.stopTiles();
    }

    public void stop() {
        if (isItem() && !isFailed()) {
            renderer.refresh();
        }
    }

    public void draw(float x, float y, float windowScale, boolean immediate) {
        if (isItem() && !isFailed()) {
            // Passes a combined scale, e.g. window scale 2 and slot scale 0.5 give 1.0.
            renderer.scheduleUpdate(x + offsetX, y + offsetY, windowScale * scale, immediate);
        }
    }

    /**
     * Mark the slot as animating.
     */
    public void setAnimating(final boolean animating) {
        if (isItem() && !isFailed()) {
            renderer.refreshCenter(animating);
        }
    }

    /**
     * Draw the slot in the current viewport.
     */
    public boolean isInView(Canvas2 canvas) {
        return isItem() && isRunning() && renderer.drawTiles(canvas);
    }

    public boolean drawPlaceholder(Canvas2 canvas, RectF bounds) {
        final ErrorImage drawable = getDrawable();
        if (drawable == null) {
            return false;
        } else if (this.bounds != null) {
            drawable.drawInRect(canvas, this.bounds, getViewWidth(), getViewHeight(), renderer.getRenderScale());
            return true;
        } else {
            final PageSize size = drawable.getSize();

            // Fit the placeholder into the available area (half width when anchored to a side).
            float extentX = (this.anchor == Alignment.LEFT || this.anchor == Alignment.RIGHT) ? bounds.width() / 2.0f : bounds.width();
            float extentY = bounds.height();
            // Uses the smaller of the two fit ratios so the whole drawable fits. For a 200x100
            // drawable, 400x400 bounds and LEFT anchor: extent 200x400, ratios 1 and 0.25, scale
            // 1.
            float scale = 1.0f / Math.max(size.width / extentX, size.height / extentY);
            final float scaledX = size.width * scale;
            final float scaledY = size.height * scale;

            final float dx, dy;
            // LEFT places the drawable flush against the centre line from the left half (dx 0 in
            // the example, dy 150); RIGHT starts it at the centre line; otherwise it is centred
            // horizontally.
            if (this.anchor == Alignment.LEFT) {
                dx = extentX - scaledX;
            } else if (this.anchor == Alignment.RIGHT) {
                dx = extentX;
            } else {
                dx = (extentX - scaledX) / 2.0f;
            }
            dy = (extentY - scaledY) / 2.0f;

            drawable.drawAt(canvas, bounds.left + dx, bounds.top + dy, scale);
            return true;
        }
    }

    public final boolean isCurrent(int index, ChogazoLocation request, PageSize size, Alignment anchor) {
        // The request key is compared with the key parsed back from the stored cache key; sizes
        // match by identity or equals, which allows both to be null.
        return ((this.index == index) && (key != null) && (request.getKey().equals(CacheKeys.parseKey(key))) &&
                (size == this.size || (size != null && size.equals(this.size))) && (anchor == this.anchor));
    }

    public boolean isIndex(int index) {
        // An unassigned slot matches no index, not even -1.
        return this.index != -1 && index == this.index;
    }

    public ErrorImage getDrawable() {
        // A placeholder is returned only while the renderer is preparing or has failed; once
        // running or cleared it is hidden.
        return switch (renderer.getState()) {
            case PREPARING_SIZE, PREPARING_BASE_TILE, PREPARING_SIZE_FAILED, PREPARING_BASE_TILE_FAILED -> drawable;
            default -> null;
        };
    }

    /** Get the size of any attached content. */
    public PageSize getDisplaySize() {
        // A loaded item reports the renderer's content size, which may still be null; a blank slot
        // reports its assigned size; other states report null.
        if (isItem()) {
            return renderer.getContentSize();
        } else if (isBlank()) {
            return size;
        } else {
            return null;
        }
    }

    /**
     * Get the view pane width.
     */
    public float getViewWidth() {
        return renderer.getRenderX();
    }

    /**
     * Get the view pane height.
     */
    public float getViewHeight() {
        return renderer.getRenderY();
    }

    /** The slot's current grid index. */
    public int getIndex() {
        return index;
    }

    public ChogazoLocation getRequest() {
        return request;
    }

    /** Get the rendering target (requested) size. */
    public PageSize getTargetSize() {
        return this.size;
    }

    public float getScale() {
        return getScaleFor(false);
    }

    /** Get the current zoom number.
     * @param isAnimating
     *         Whether to derive the zoom from the renderer's current render scale.
     * @return The current zoom level.
     */
    public float getScaleFor(final boolean isAnimating) {
        if (isAnimating) {
            // While animating, zoom is derived from the live render scale: render scale 1.5 with
            // slot scale 0.5 gives 3.
            return renderer.getRenderScale() / this.scale;
        } else {
            return this.zoom;
        }
    }

    public float getRelativeScale() {
        return this.scale;
    }

    public float getHeight() {
        return getHeightFor(false);
    }

    /** Get the current scaled height.
     * @param isAnimating
     *         Whether to use the renderer's current render scale.
     * @return The scaled height, or 0 without a size.
     */
    public float getHeightFor(final boolean isAnimating) {
        final PageSize size = getEffectiveSize();
        // Height is the effective size times the live or the settled scale, e.g. 1000 times 1.5
        // gives 1500, and 0 when there is no size.
        return (size != null) ? (size.height * (isAnimating ? renderer.getRenderScale() : renderer.getScale())) : 0.0f;
    }

    public float getWidth() {
        return getWidthFor(false);
    }

    /**
     * Get the current scaled width.
     * @param isAnimating
     *         Whether to use the renderer's current render scale.
     */
    public float getWidthFor(final boolean isAnimating) {
        final PageSize size = getEffectiveSize();
        return (size != null) ? (size.width * (isAnimating ? renderer.getRenderScale() : renderer.getScale())) : 0.0f;
    }

    public Alignment getAnchor() {
        return anchor;
    }
}
