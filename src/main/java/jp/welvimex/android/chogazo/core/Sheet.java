package jp.welvimex.android.chogazo.core;

import android.graphics.PointF;
import android.graphics.RectF;

import unnamed.Alignment;
import unnamed.Canvas2;
import unnamed.ChogazoLocation;
import unnamed.DecodeScheduler;
import unnamed.ErrorImage;
import unnamed.LoadIndicator;
import unnamed.PageSize;
import unnamed.Painter;
import unnamed.TextureBatch;
import unnamed.TileExecutor;
import unnamed.TileSlot;
import unnamed.TileSource;
import unnamed.TiledLayer;

/**
 * One sheet of the page window: one page, or the two pages of a spread side by side, each in a
 * tiled slot. The pages are fitted into the sheet's box (its texture size) by the scale type,
 * zoomed, and panned by the sheet position; the box sits at its target offsets plus the window's
 * relative offset. Positions are in view pixels.
 */
final class Sheet {
    /** Zoom levels of each page's tile pyramid. */
    private static final int TILE_LEVELS = 3;

    private final TileSlot[] slots = new TileSlot[2];
    private int assigned;
    private boolean visible;
    private boolean enabled = true;
    private boolean edgeFlag;
    private boolean lastFlag;

    private BookView.ScaleType scaleType = BookView.ScaleType.FIT_CENTER;
    private float zoom = 1f;
    private float textureWidth;
    private float textureHeight;
    private float targetLeft;
    private float targetTop;
    private float targetSheetLeft;
    private float targetSheetTop;
    private float offsetX;
    private float offsetY;
    private float positionX;
    private float positionY;

    Sheet(TileExecutor executor, DecodeScheduler scheduler, TiledLayer.TileListener listener,
          TileSource source, TileSource baseSource) {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new TileSlot(new TiledLayer(executor, scheduler, listener, TILE_LEVELS), source, baseSource);
        }
    }

    // --- assignment

    void assignPage(int side, int pageIndex, ChogazoLocation page, PageSize contentSize, Alignment alignment) {
        slots[side].setPendingItem(pageIndex, page, contentSize, alignment);
    }

    void assignBlank(int side, int pageIndex, PageSize size, Alignment alignment) {
        slots[side].setBlank(pageIndex, size, alignment);
    }

    /** Ends an assignment of count pages: the other slot is emptied and the sheet shown. */
    void finishAssign(int count) {
        for (int i = count; i < slots.length; i++) {
            if (!slots[i].isEmpty()) {
                slots[i].clear();
            }
        }
        assigned = count;
        visible = true;
    }

    void hide() {
        visible = false;
        for (TileSlot slot : slots) {
            if (!slot.isEmpty()) {
                slot.clear();
            }
        }
        assigned = 0;
    }

    void release() {
        hide();
        for (TileSlot slot : slots) {
            slot.detach();
        }
    }

    void invalidate(String key) {
        for (int i = 0; i < assigned; i++) {
            slots[i].reload(key);
        }
    }

    // --- pages

    boolean isVisible() {
        return visible;
    }

    /** Every page of the sheet knows its size. */
    boolean isLoaded() {
        if (!visible || assigned == 0) {
            return false;
        }
        for (int i = 0; i < assigned; i++) {
            if (slots[i].getDisplaySize() == null) {
                return false;
            }
        }
        return true;
    }

    boolean hasTiles() {
        for (int i = 0; i < assigned; i++) {
            if (slots[i].isItem()) {
                return true;
            }
        }
        return false;
    }

    boolean allTilesReady() {
        for (int i = 0; i < assigned; i++) {
            if (!slots[i].isReady()) {
                return false;
            }
        }
        return true;
    }

    int getTileCount() {
        return assigned;
    }

    /** The page index shown on the given side, or -1. */
    int pageIndexAt(int side) {
        return (visible && side < assigned) ? slots[side].getIndex() : -1;
    }

    /** The page index last assigned to the given side, shown or not, or -1. */
    int lookupPageIndex(int side) {
        return slots[side].getIndex();
    }

    boolean ownsPage(int pageIndex) {
        return slotOf(pageIndex) != null;
    }

    ChogazoLocation getPage(int side) {
        return slots[side].getRequest();
    }

    PageSize getContentSize(int pageIndex) {
        TileSlot slot = slotOf(pageIndex);
        return slot != null ? slot.getEffectiveSize() : null;
    }

    PageSize getDisplaySize(int pageIndex) {
        TileSlot slot = slotOf(pageIndex);
        return slot != null ? slot.getDisplaySize() : null;
    }

    void setErrorImage(int pageIndex, ErrorImage image) {
        TileSlot slot = slotOf(pageIndex);
        if (slot != null) {
            slot.setDrawable(image);
        }
    }

    ErrorImage getErrorImage(int pageIndex) {
        TileSlot slot = slotOf(pageIndex);
        return slot != null ? slot.getDrawable() : null;
    }

    private TileSlot slotOf(int pageIndex) {
        for (int i = 0; i < assigned; i++) {
            if (slots[i].isIndex(pageIndex)) {
                return slots[i];
            }
        }
        return null;
    }

    // --- geometry

    void setScaleType(BookView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    void setZoom(float zoom) {
        this.zoom = zoom;
    }

    float getScale() {
        return zoom;
    }

    void setTextureSize(float width, float height) {
        textureWidth = width;
        textureHeight = height;
    }

    void setTargetOffsets(float left, float top, float sheetLeft, float sheetTop) {
        targetLeft = left;
        targetTop = top;
        targetSheetLeft = sheetLeft;
        targetSheetTop = sheetTop;
    }

    void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
    }

    float getLeft() {
        return positionX;
    }

    float getTop() {
        return positionY;
    }

    void setViewSize(int width, int height) {
        for (TileSlot slot : slots) {
            slot.setSize(width, height);
        }
    }

    /** Width of the pages as drawn (fitted and zoomed). */
    float getWidth() {
        return contentWidth() * fitScale() * zoom;
    }

    float getHeight() {
        return contentHeight() * fitScale() * zoom;
    }

    boolean isRightAligned() {
        return positionX < 0 && positionX <= textureWidth * zoom - boxWidth();
    }

    boolean isBottomAligned() {
        return positionY < 0 && positionY <= textureHeight * zoom - boxHeight();
    }

    private float contentWidth() {
        float width = 0;
        for (int i = 0; i < assigned; i++) {
            PageSize size = slots[i].getDisplaySize();
            width += size != null ? size.width : 0;
        }
        return width;
    }

    private float contentHeight() {
        float height = 0;
        for (int i = 0; i < assigned; i++) {
            PageSize size = slots[i].getDisplaySize();
            height = Math.max(height, size != null ? size.height : 0);
        }
        return height;
    }

    /** View pixels per page pixel before zoom, from the scale type and the sheet's box. */
    private float fitScale() {
        float width = contentWidth();
        float height = contentHeight();
        if (width <= 0 || height <= 0 || textureWidth <= 0 || textureHeight <= 0) {
            return 1f;
        }
        switch (scaleType) {
            case FIT_WIDTH:
                return textureWidth / width;
            case FIT_HEIGHT:
                return textureHeight / height;
            default:
                return Math.min(textureWidth / width, textureHeight / height);
        }
    }

    private float boxWidth() {
        return Math.max(textureWidth * zoom, getWidth());
    }

    private float boxHeight() {
        return Math.max(textureHeight * zoom, getHeight());
    }

    /** The rectangle of one page slot in view pixels, or null when it has no size. */
    private RectF slotRect(int side) {
        PageSize size = slots[side].getDisplaySize();
        if (size == null) {
            return null;
        }
        float scale = fitScale() * zoom;
        float left = targetLeft + targetSheetLeft * zoom + offsetX + positionX + Math.max(0, (boxWidth() - getWidth()) / 2f);
        float top = targetTop + targetSheetTop * zoom + offsetY + positionY + Math.max(0, (boxHeight() - getHeight()) / 2f);
        for (int i = 0; i < side; i++) {
            PageSize before = slots[i].getDisplaySize();
            left += before != null ? before.width * scale : 0;
        }
        return new RectF(left, top, left + size.width * scale, top + size.height * scale);
    }

    RectF getPageRect(int pageIndex) {
        for (int i = 0; i < assigned; i++) {
            if (slots[i].isIndex(pageIndex)) {
                return slotRect(i);
            }
        }
        return null;
    }

    /** The index of the page under the view point, or -1. */
    int tileIndexAt(float x, float y) {
        if (!visible) {
            return -1;
        }
        for (int i = 0; i < assigned; i++) {
            RectF rect = slotRect(i);
            if (rect != null && rect.contains(x, y)) {
                return slots[i].getIndex();
            }
        }
        return -1;
    }

    /** The view point in the page's own pixels, or null when the page has no size. */
    PointF toLocalPoint(int pageIndex, float x, float y) {
        RectF rect = getPageRect(pageIndex);
        if (rect == null) {
            return null;
        }
        float scale = fitScale() * zoom;
        return new PointF((x - rect.left) / scale, (y - rect.top) / scale);
    }

    /** The page under the view's centre, or the first page. */
    int currentIndex() {
        int index = tileIndexAt(textureWidth / 2f, textureHeight / 2f);
        return index != -1 ? index : pageIndexAt(0);
    }

    /** Flings the pan by the distance a velocity covers under a constant deceleration. */
    void animateTo(float velocityX, float velocityY, float deceleration, boolean relayoutOthers) {
        if (deceleration <= 0) {
            return;
        }
        float x = positionX + velocityX * Math.abs(velocityX) / (2f * deceleration);
        float y = positionY + velocityY * Math.abs(velocityY) / (2f * deceleration);
        positionX = Math.max(Math.min(0, textureWidth * zoom - boxWidth()), Math.min(0, x));
        positionY = Math.max(Math.min(0, textureHeight * zoom - boxHeight()), Math.min(0, y));
        refresh();
    }

    boolean isScaleIdle() {
        return true;
    }

    boolean isScrollIdle() {
        return true;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setEdgeFlag(boolean edge) {
        edgeFlag = edge;
    }

    void setLastFlag(boolean last) {
        lastFlag = last;
    }

    /** Asks each page's tiles for the current position and scale. */
    void refresh() {
        if (!visible || !enabled) {
            return;
        }
        float fit = fitScale();
        for (int i = 0; i < assigned; i++) {
            TileSlot slot = slots[i];
            RectF rect = slotRect(i);
            if (rect == null) {
                continue;
            }
            slot.setScale(fit);
            slot.setZoom(zoom);
            slot.moveBy(rect.left, rect.top);
            slot.draw(rect.left, rect.top, zoom, false);
        }
    }

    // --- drawing (renderer thread)

    void resetDrawState() {
        for (int i = 0; i < assigned; i++) {
            RectF rect = slotRect(i);
            if (rect != null) {
                slots[i].moveBy(rect.left, rect.top);
            }
        }
    }

    void drawBackground(Painter painter, int color) {
        for (int i = 0; i < assigned; i++) {
            RectF rect = slotRect(i);
            if (rect != null) {
                painter.setColor(color);
                painter.drawRect(rect, Painter.Style.FILL);
            }
        }
    }

    /** Draws the error image of each page that has one. */
    void drawPage(Canvas2 canvas) {
        for (int i = 0; i < assigned; i++) {
            RectF rect = slotRect(i);
            if (rect != null) {
                slots[i].drawPlaceholder(canvas, rect);
            }
        }
    }

    /** Draws the tiles of one page; false when none could be drawn yet. */
    boolean drawTile(Canvas2 canvas, int side) {
        TileSlot slot = slots[side];
        slot.cancel();
        return slot.isInView(canvas);
    }

    /** Draws the indicator on each page still loading; true when some page is. */
    boolean drawLoadIndicator(Canvas2 canvas, LoadIndicator indicator) {
        boolean pending = false;
        for (int i = 0; i < assigned; i++) {
            if (slots[i].isReady()) {
                continue;
            }
            RectF rect = slotRect(i);
            RectF area = rect != null ? rect : new RectF(0, 0, textureWidth, textureHeight);
            indicator.draw(canvas, area.left, area.top, area.width(), area.height());
            pending = true;
        }
        return pending;
    }

    void uploadTextures(TextureBatch batch) {
        for (int i = 0; i < assigned; i++) {
            batch.upload(slots[i].getDrawable());
        }
    }
}
