/*
 * Lays out three page slots (previous, current, next) inside a viewWidth × viewHeight view and
 * drives dragging, flinging and page turns over them. Each layout method computes a rectangle and
 * hands it to the viewer with sendPageRect, and every scroll, scale and bounds query reads those
 * rectangles back through the viewer, so the viewer holds the geometry this class works from.
 * setViewSize only marks needsLayout; the next updateLayout then lays out the current slot before
 * its neighbours, because the neighbours are placed from the current slot's position and scale.
 * scrollBy moves the current slot by the drag delta, lays out neighbours as they come into view,
 * and fires onPreviousPage or onNextPage on the listener when a page edge crosses the view's
 * midline; Scroller animations feed back into scrollBy through computeScroll.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import jp.welvimex.android.mars.core.MarsView.ContentViewStyle;
import jp.welvimex.android.mars.core.MarsView.PageStatus;
import jp.welvimex.android.mars.core.MarsView.PageTransitionAnimation;
import unnamed.ActionCallbacks;
import android.widget.Scroller;
import unnamed.LoadState;
import unnamed.Orientation;
import unnamed.PageSpread;
import unnamed.ScaleMode;
import unnamed.PageSize;

public class PageLayout {
    public final ViewerCore viewer;
    public final ContentViewStyle pageSource;
    public final Scroller scroller;

    /**
     * When true, pages are stacked and scrolled along Y instead of X, and isMostlyHorizontal swaps
     * its comparison.
     */
    public boolean vertical = false;
    public boolean keepZoom = false;
    /**
     * Requested animation; getEffectiveTurnMode falls back to SLIDE in several states, so read the
     * effective mode rather than this field.
     */
    public PageTransitionAnimation pageTurnMode = PageTransitionAnimation.SLIDE;
    /**
     * Fallback mode returned by getSpreadFitMode in several branches.
     */
    public ScaleMode fitMode = ScaleMode.CENTER;
    public boolean dualPage = false;
    public Orientation orientation;
    public ActionCallbacks listener;
    public int viewWidth;
    public int viewHeight;
    /**
     * Set by setViewSize and cleared only by finishLayout once loading is over; while it is set,
     * updateLayout does nothing but retry finishLayout.
     */
    public boolean needsLayout;

    public PageLayout(Context context, ViewerCore viewer, ContentViewStyle pageSource) {
        this.viewer = viewer;
        this.pageSource = pageSource;
        scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
        // The listener is still null here, so the refreshViews inside resetViewports fires no
        // callback during construction.
        resetViewports();
    }

    // Page slots: 0 = previous page, 1 = current page, 2 = next page.
    public final void resetViewports() {
        // With zero rectangles, slots 0 and 2 have zero width, which updateLayout takes as "not
        // laid out yet".
        viewer.sendPageRect(0, 0, 0, 0, 0);
        viewer.sendPageRect(1, 0, 0, 0, 0);
        viewer.sendPageRect(2, 0, 0, 0, 0);
        refreshViews();
    }

    public void setListener(ActionCallbacks listener) {
        this.listener = listener;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    public void setPageTurnMode(PageTransitionAnimation pageTurnMode) {
        this.pageTurnMode = pageTurnMode;
    }

    public PageTransitionAnimation getPageTurnMode() {
        return pageTurnMode;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public void setDualPage(boolean dualPage) {
        this.dualPage = dualPage;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setFitMode(ScaleMode fitMode) {
        this.fitMode = fitMode;
    }

    public void setKeepZoom(boolean keepZoom) {
        this.keepZoom = keepZoom;
    }

    /**
     * Picks the scale mode for a slot; checks run in order and the first match returns, so spread
     * ordinal 1 wins over the orientation checks below it.
     */
    public final ScaleMode getSpreadFitMode(int mode, PageSize firstPage) {
        int id = viewer.getPageId(mode);
        int spread = viewer.getSpreadMode().ordinal();

        // For positive sizes, wide is the opposite of tall except when both aspect ratios are
        // equal, where both are false. Example: page 600×800 in a 1080×1920 view gives 0.75 <
        // 0.5625, so tall is false, and 1.333 < 1.778, so wide is true.
        boolean tall = ((float) firstPage.width / firstPage.height) < ((float) viewWidth / viewHeight);
        boolean wide = ((float) firstPage.height / firstPage.width) < ((float) viewHeight / viewWidth);

        if (spread == 1) {
            return isSpreadMode(mode) ? ScaleMode.WIDTH : fitMode;
        }
        if (orientation == Orientation.PORTRAIT &&
                id == 2) {
            return fitMode;
        }
        if (orientation == Orientation.LANDSCAPE &&
                id == 3) {
            return isSpreadMode(mode) ? ScaleMode.WIDTH : fitMode;
        }
        // For ordinal 2, a page narrower than the view gets WIDTH only while the slot is shown as
        // a spread, otherwise fitMode; any other page gets HEIGHT.
        if (spread == 2) {
            if (tall) {
                return isSpreadMode(mode) ? ScaleMode.WIDTH : fitMode;
            }
            return ScaleMode.HEIGHT;
        }
        if (spread == 3) {
            return ScaleMode.WIDTH;
        }
        // For ordinal 4, the CENTER fall-through is reached only when page and view have exactly
        // equal aspect ratios.
        if (spread == 4) {
            if (tall) {
                return ScaleMode.WIDTH;
            }
            if (wide) {
                return ScaleMode.HEIGHT;
            }
        }
        return ScaleMode.CENTER;
    }

    /**
     * A pending size change takes priority; otherwise only neighbour slots whose width is still
     * zero are laid out, with one refresh if either changed.
     */
    public void updateLayout() {
        if (needsLayout) {
            finishLayout();
            return;
        }
        boolean dirty = false;
        if (getCountFirst() == 0) {
            layoutFirstPage();
            dirty = true;
        }
        if (getCountLast() == 0) {
            layoutSecondPage();
            dirty = true;
        }
        if (dirty) {
            refreshViews();
        }
    }

    public void finishLayout() {
        // Leaves needsLayout set while loading, so the next updateLayout tries again.
        if (isLoading()) {
            return;
        }
        // The current slot must come first, because the neighbour layouts read its scroll
        // position, size and scale.
        layoutPage();
        layoutBothPages();
        refreshViews();
        needsLayout = false;
    }

    public boolean isLayoutPending() {
        return needsLayout;
    }

    /**
     * A positive deltaX moves content left, toward the next page, since slot 1 is offset by the
     * negated delta at the end.
     */
    public void scrollBy(int deltaX, int deltaY) {
        if (deltaX == 0 && deltaY == 0) {
            return;
        }
        // Neighbours are laid out before the turn check so that the page about to come into view
        // already has a rectangle.
        if (canMoveBack(deltaX, deltaY)) {
            layoutFirstPage();
        }
        if (canMoveForward(deltaX, deltaY)) {
            layoutSecondPage();
        }

        // The turn tests compute the new position from the delta themselves, so they run before
        // slot 1 is actually offset.
        if (isVertical()) {
            final boolean rtl = viewer.isRightToLeft();
            // In vertical mode a negative deltaY means the previous page unless right-to-left is
            // set, which swaps the two directions.
            if (((!rtl && deltaY < 0)
                    || (rtl && deltaY > 0))
                    && shouldTurnPrev(deltaX, deltaY)){
                viewer.resetViewport();
                notifyPrevPage();
            }
            else if (((!rtl && deltaY > 0)
                    || (rtl && deltaY < 0))
                    && shouldTurnNext(deltaX, deltaY)){
                viewer.finishPageLayout();
                notifyNextPage();
            }
        }
        else {
            if (deltaX > 0 && shouldTurnNext(deltaX, deltaY)) {
                viewer.finishPageLayout();
                notifyNextPage();
            }
            else if (deltaX < 0 && shouldTurnPrev(deltaX, deltaY)) {
                viewer.resetViewport();
                notifyPrevPage();
            }
        }

        viewer.offsetPageRect(1, -deltaX, -deltaY);

        // In slide mode the neighbours follow the current page along the scroll axis only; the
        // cross-axis delta is zeroed, and slots still of zero width are left alone.
        if (isSlideMode()) {
            int deltaX2 = isVertical() ? 0 : -deltaX;
            int deltaY2 = !isVertical() ? 0 : -deltaY;
            if (getCountFirst() != 0) {
                viewer.offsetPageRect(0, deltaX2, deltaY2);
            }
            if (getCountLast() != 0) {
                viewer.offsetPageRect(2, deltaX2, deltaY2);
            }
        }
    }

    public final void notifyPrevPage() {
        // Reads the field once, so the null check and the call use the same reference.
        ActionCallbacks listener = this.listener;
        if (listener != null) {
            listener.onPreviousPage();
        }
    }

    public final void notifyNextPage() {
        ActionCallbacks listener = this.listener;
        if (listener != null) {
            listener.onNextPage();
        }
    }

    /**
     * Only records the size; the relayout waits for the next updateLayout.
     */
    public void setViewSize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        needsLayout = true;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Rebuilds slot 1 at the zoomed fitted size while keeping its top-left corner; sendPageRect
     * takes right and bottom edges, so x and y are added in. Example: x = -100, fitted width 1080,
     * zoom 2 gives right edge 2060.
     */
    public void applyZoom(float zoom) {
        ScaleMode fitMode = getSpreadFitMode1();
        PageSize size = fitForSpread(getMargin1() * zoom);
        int x = getPageX();
        int y = getPageY();
        int width = (int) (x + getScaledWidth(fitMode, size) * zoom);
        int height = (int) (y + getFitHeight(fitMode, size) * zoom);
        viewer.sendPageRect(1, x, y, width, height);
        // Neighbours are laid out again because their size and position depend on getScale, which
        // has just changed.
        layoutBothPages();
    }

    public void startFling(float velocityX, float velocityY) {
        // Scroll positions here are non-positive while in bounds, so the fling range runs from the
        // minimum scroll up to 0 on each axis.
        scroller.fling(getScrollX(), getScrollY(), (int) velocityX, (int) velocityY,
                getMinScrollX(), 0, getMinScrollY(), 0);
    }

    public void startAnimation(int x, int y, int duration) {
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        scroller.startScroll(scrollX, scrollY, x - scrollX, y - scrollY, duration);
    }

    public boolean computeScroll() {
        // The position is read before computeScrollOffset advances the scroller, so old minus new
        // is the delta that scrollBy turns back into the scroller's new position.
        int oldX = scroller.getCurrX();
        int oldY = scroller.getCurrY();
        if (scroller.computeScrollOffset()) {
            scrollBy(oldX - scroller.getCurrX(), oldY - scroller.getCurrY());
            refreshViews();
            // True while the animation runs, so the caller keeps calling until it returns false.
            return true;
        }
        return false;
    }

    public void abortAnimation() {
        scroller.abortAnimation();
    }

    public boolean isScrollerFinished() {
        return scroller.isFinished();
    }

    /**
     * Zero when the page fits, negative by the overflow otherwise; a page 1500 wide in a 1080 view
     * gives -420.
     */
    public int getMinScrollX(){
        return viewWidth - getScrollWidth();
    }

    public int getMinScrollY() {
        return viewHeight - getScrollHeight();
    }

    public int getScrollPosition() {
        return isVertical() ? clampScrollY() : clampScrollX();
    }

    /**
     * Left edge of slot 1 minus the space that centres a narrower page, so a centred page reads as
     * 0. Example: width 800 in a 1080 view gives space 140, and left 140 gives 0. A slot of zero
     * width also returns 0.
     */
    public int getScrollX() {
        int scrollWidth = getCount1();
        if (scrollWidth == 0) {
            return 0;
        }
        int space = (Math.max(scrollWidth, viewWidth) - scrollWidth) / 2;
        return getPageX() - space;
    }

    /**
     * Returns how far the page is overscrolled: positive past the start, negative past the end, 0
     * within range. Example: minimum -420 and scrollX -500 give -80.
     */
    public int clampScrollX() {
        int scrollX = getScrollX();
        if (scrollX > 0) {
            return scrollX;
        }
        int minScrollX = getMinScrollX();
        if (scrollX < minScrollX) {
            return scrollX - minScrollX;
        }
        return 0;
    }

    public int getScrollY() {
        int scrollHeight = getSize1();
        if (scrollHeight == 0) {
            return 0;
        }
        int space = (Math.max(scrollHeight, viewHeight) - scrollHeight) / 2;
        return getPageY() - space;
    }

    public int clampScrollY() {
        int scrollY = getScrollY();
        if (scrollY > 0) {
            return scrollY;
        }
        int minScrollY = getMinScrollY();
        if (scrollY < minScrollY) {
            return scrollY - minScrollY;
        }
        return 0;
    }

    /**
     * Curl and fade are used only on a loaded, unzoomed page that fits the view on both axes and
     * rests in range, and curl never in vertical mode; every other case slides.
     */
    public MarsView.PageTransitionAnimation getEffectiveTurnMode() {
        if ((isVertical() && pageTurnMode == PageTransitionAnimation.CURL)
                || isLoading()
                || getScale() != 1
                || getMinScrollX() < 0
                || getMinScrollY() < 0
                || getScrollPosition() != 0) {
            return PageTransitionAnimation.SLIDE;
        }
        return pageTurnMode;
    }

    public boolean isSlideMode() {
        return getEffectiveTurnMode() == PageTransitionAnimation.SLIDE;
    }

    public boolean isCurlMode() {
        return getEffectiveTurnMode() == PageTransitionAnimation.CURL;
    }

    public boolean isFadeMode() {
        return getEffectiveTurnMode() == PageTransitionAnimation.FADE;
    }

    /**
     * Ratio of slot 1's current size to its fitted size, taking the larger of width and height.
     * Example: fitted width 1080 and current width 2160 give 2. Returns 1 while loading.
     */
    public float getScale() {
        if (isLoading()) {
            return 1;
        }
        ScaleMode fitMode = getSpreadFitMode1();
        PageSize size = fitForSpread(getMargin1());
        return Math.max((float) getCount1() / getScaledWidth(fitMode, size),
                (float) getSize1() / getFitHeight(fitMode, size));
    }

    public final boolean isLoading() {
        return viewer.getState() == LoadState.BLANK
                || viewer.getState() == LoadState.LOADING;
    }

    public boolean isWiderThanView() {
        ScaleMode fitMode = getSpreadFitMode1();
        // getScaledWidth never returns less than viewWidth and exceeds it only in HEIGHT mode, so
        // only that mode can report wider.
        int width = getScaledWidth(fitMode, fitForSpread(1));
        return width > viewWidth;
    }

    public boolean isTallerThanView() {
        ScaleMode fitMode = getSpreadFitMode1();
        // Likewise getFitHeight exceeds viewHeight only in WIDTH mode.
        int height = getFitHeight(fitMode, fitForSpread(1));
        return height > viewHeight;
    }

    /**
     * Snaps x to the page's outer edges, or to either side of the centre gutter of a two-page
     * spread, in view coordinates.
     */
    public float snapPosition(float x, float y) {
        boolean ready = viewer.isPageLoaded(1);
        boolean rtl = viewer.isRightToLeft();
        boolean leftPage = viewer.getSpreadLimit() >= 0;
        boolean rightPage = viewer.getRightIndex() >= 0;
        // Right-to-left swaps which of the two page indices allows alignment at each side.
        boolean alignRight = (rtl && rightPage)
                || (!rtl && leftPage);
        boolean alignLeft = (rtl && leftPage)
                || (!rtl && rightPage);

        final int currentScrollX = getScrollX();
        final float density = viewer.getDensity();
        final float scale = getScale();
        // Margins are in density units and scaled with the page, so every offset below is scaled
        // by density and zoom.
        final float safeMargin = scale * density;

        final float shiftMarginLeft = pageSource.getMarginLeft() * safeMargin;
        final float alignMinX =
                currentScrollX + shiftMarginLeft + safeMargin;
        // Edge clamps always apply while slot 1 is not loaded; after that, only when the matching
        // page exists.
        if (x < alignMinX && (!ready || alignRight)) {
            return alignMinX;
        }

        final float scrollWidth = getScrollWidth();
        final float shiftMarginRight = pageSource.getMarginRight() * safeMargin;
        final float alignMaxX =
                scrollWidth - shiftMarginRight + currentScrollX - safeMargin;
        if (x > alignMaxX && (!ready || alignLeft)) {
            return alignMaxX;
        }
        if (!ready) {
            return x;
        }

        // Around the spread centre lies a band that x may not rest in. Example: scrollWidth 2000,
        // scroll 0, safeMargin 2, both margins 10 give shifts of 20 and a band from 978 to 1022; x
        // = 990 is below 1000, so it snaps to 978.
        final float halfWidth = scrollWidth / 2F;
        final float boundaryMinX = halfWidth + currentScrollX;
        final float alignMinX2 =
                halfWidth - shiftMarginRight + currentScrollX - safeMargin;
        final float alignMaxX2 =
                halfWidth + shiftMarginLeft + currentScrollX + safeMargin;
        // With no page on one side, x is pushed all the way out of that half of the spread instead
        // of to the nearer edge of the band.
        if (!alignRight && x < alignMaxX2) {
            return alignMaxX2;
        }
        if (!alignLeft && x > alignMinX2) {
            return alignMinX2;
        }
        if (x > alignMinX2 && x < alignMaxX2) {
            return x < boundaryMinX ? alignMinX2 : alignMaxX2;
        }
        return x;
    }

    /**
     * Clamps y between the top and bottom content edges inset by the page margins; if the two
     * limits cross, the top limit wins because it is checked first.
     */
    public float snapPositionY(float y) {
        final int currentScrollY = getScrollY();
        final float safeMargin = viewer.getDensity() * getScale();
        final float shiftMarginTop = pageSource.getMarginTop() * safeMargin;
        final float alignMinY = shiftMarginTop + currentScrollY + safeMargin;
        if (y < alignMinY) {
            return alignMinY;
        }
        return Math.min(y,
                getScrollHeight() - pageSource.getMarginBottom() * safeMargin + currentScrollY - safeMargin);
    }

    /**
     * Limits a horizontal drag so the page stops at its edge, but only where no neighbouring page
     * exists in that direction. Example: scrollX -30, deltaX -50, no previous page returns -30,
     * which brings scrollX to exactly 0.
     */
    public float clampDeltaX(float deltaX) {
        if (deltaX < 0 && !canScrollLeft()
                && getScrollX() - deltaX > 0) {
            return getScrollX();
        }
        if (deltaX > 0 && !canScrollRight()
                && getScrollX() - deltaX < getMinScrollX()) {
            return getScrollX() - getMinScrollX();
        }
        return deltaX;
    }

    public float clampDeltaY(float deltaY) {
        if (deltaY < 0 && !canScrollTop()
                && getScrollY() - deltaY > 0) {
            return getScrollY();
        }
        if (deltaY > 0 && !canScrollUp()
                && getScrollY() - deltaY < getMinScrollY()) {
            return getScrollY() - getMinScrollY();
        }
        return deltaY;
    }

    /**
     * Vertical only; right-to-left swaps whether the next or previous page is checked. The
     * horizontal checks below do not look at direction.
     */
    public boolean canScrollUp() {
        if (!isVertical()) {
            return false;
        }
        if (viewer.isRightToLeft()) {
            return viewer.hasPreviousPage();
        }
        return viewer.hasNextPage();
    }

    public boolean canScrollLeft() {
        if (isVertical()) {
            return false;
        }
        return viewer.hasPreviousPage();
    }

    public boolean canScrollRight() {
        if (isVertical()) {
            return false;
        }
        return viewer.hasNextPage();
    }

    public boolean canScrollTop() {
        if (!isVertical()) {
            return false;
        }
        if (viewer.isRightToLeft()) {
            return viewer.hasNextPage();
        }
        return viewer.hasPreviousPage();
    }

    /**
     * Refuses flings outside slide mode or while overscrolled. A gesture across the scroll axis is
     * always allowed; along it, room must remain, e.g. vx > 0 needs scrollX < 0.
     */
    public boolean canFling(float vx, float vy) {
        if (!isSlideMode()) {
            return false;
        }
        int scrollX = getScrollX();
        int minScrollX = getMinScrollX();
        int scrollY = getScrollY();
        int minScrollY = getMinScrollY();
        if (isVertical()) {
            if (scrollY > 0 || scrollY < minScrollY) {
                return false;
            }
        }
        else {
            if (scrollX > 0 || scrollX < minScrollX) {
                return false;
            }
        }
        if (!isMostlyHorizontal(vx, vy)) {
            return true;
        }
        if (isVertical()) {
            return vy > 0
                    ? scrollY < 0
                    : scrollY > minScrollY;

        }
        return vx > 0
                ? scrollX < 0
                : scrollX > minScrollX;
    }

    /**
     * The inset is nonzero only on an axis where the scaled page is smaller than the view, which
     * needs scale below 1, since the fitted sizes are at least the view size.
     */
    public PointF getCenterOffset() {
        float scale = getScale();
        ScaleMode fitMode = getSpreadFitMode1();
        PageSize size = fitForSpread(1);
        int width = (int) (getScaledWidth(fitMode, size) * scale);
        int height = (int) (getFitHeight(fitMode, size) * scale);
        // The PointF returned here is reused by computeFocusOffset.
        return new PointF(width < viewWidth ? (viewWidth - width) / 2F : 0,
                height < viewHeight ? (viewHeight - height) / 2F : 0);
    }

    /**
     * Compares against the scroll axis rather than screen X, so in vertical mode it is true for
     * mostly vertical motion; ties give false.
     */
    public boolean isMostlyHorizontal(float vx, float vy) {
        float ax = Math.abs(vx);
        float ay = Math.abs(vy);
        return isVertical() ? ax < ay : ax > ay;
    }

    /**
     * A page fling is possible when the fling direction still has scroll room or a neighbouring
     * page to reveal.
     */
    public boolean canFlingPage(float vx, float vy) {
        if (!isSlideMode()) {
            return false;
        }
        if (isVertical()) {
            int scrollY = getScrollY();
            return (vy > 0 && (scrollY < 0 || canScrollTop()))
                    || (vy < 0 && (scrollY > getMinScrollY()
                    || canScrollUp()));
        }
        else {
            int scrollX = getScrollX();
            return (vx > 0 && (scrollX < 0 || canScrollLeft()))
                    || (vx < 0 && (scrollX > getMinScrollX()
                    || canScrollRight()));
        }
    }

    public PointF computeFocusOffset(float viewX, float viewY) {
        PointF center = getCenterOffset();
        center.set(getScrollX() - (viewX - center.x), getScrollY() - (viewY - center.y));
        return center;
    }

    /**
     * Same as clampDeltaX, but it clamps at both edges even when a neighbouring page exists.
     */
    public float clampScrollXDelta(float deltaX) {
        int scrollX = getScrollX();
        if (scrollX - deltaX > 0) {
            return scrollX;
        }
        int minScrollX = getMinScrollX();
        if (scrollX - deltaX < minScrollX) {
            return scrollX - minScrollX;
        }
        return deltaX;
    }

    public float clampScrollYDelta(float deltaY) {
        int scrollY = getScrollY();
        if (scrollY - deltaY > 0) {
            return scrollY;
        }
        int minScrollY = getMinScrollY();
        if (scrollY - deltaY < minScrollY) {
            return scrollY - minScrollY;
        }
        return deltaY;
    }

    /**
     * True only on the step where the page's leading edge, less half the gutter, crosses the view
     * midline, so a drag fires once per crossing. Example: view 1080 (threshold 540), gap 8, oldX
     * 500, deltaX -60: 492 < 540 and 552 ≥ 540, so it turns.
     */
    public final boolean shouldTurnPrev(int deltaX, int deltaY) {
        int gap = pageSource.getGutterSize() / 2;
        if (isVertical()) {
            int thresholdY = viewHeight / 2;
            int oldY = getScrollY();
            int newY = oldY - deltaY;
            int height = getScrollHeight();
            // In right-to-left vertical mode the previous page lies below, so the bottom edge is
            // tested moving upward instead.
            return viewer.isRightToLeft()
                    ? (oldY + height + gap >= thresholdY)
                    && (newY + height + gap < thresholdY)
                    : (oldY - gap < thresholdY)
                    && (newY - gap >= thresholdY);
        }
        int thresholdX = viewWidth / 2;
        int oldX = getScrollX();
        int newX = oldX - deltaX;
        return (oldX - gap < thresholdX)
                && (newX - gap >= thresholdX);
    }

    public final boolean shouldTurnNext(int deltaX, int deltaY) {
        int gap = pageSource.getGutterSize() / 2;
        if (isVertical()) {
            int thresholdY = viewHeight / 2;
            int oldY = getScrollY();
            int newY = oldY - deltaY;
            int height = getScrollHeight();
            return viewer.isRightToLeft()
                    ? (oldY - gap < thresholdY)
                    && (newY - gap >= thresholdY)
                    : (oldY + height + gap >= thresholdY)
                    && (newY + height + gap < thresholdY);
        }
        int thresholdX = viewWidth / 2;
        int oldX = getScrollX();
        int width = getScrollWidth();
        int newX = oldX - deltaX;
        // The trailing edge plus half the gutter must cross the midline moving left on this step.
        return (oldX + width + gap >= thresholdX)
                && (newX + width + gap < thresholdX);
    }

    /**
     * Right-to-left inverts only the vertical sign; horizontally a negative position always means
     * past the end.
     */
    public final boolean isOverscrolledEnd() {
        int scroll = getScrollPosition();
        return isVertical()
                ? (viewer.isRightToLeft()
                ? scroll > 0
                : scroll < 0)
                : (scroll < 0);
    }

    /**
     * True when, after the delta, the page's far edge would sit inside the view and leave room for
     * the next page. Example: scrollX -400, width 1500, view 1080, deltaX 30: -430 + 1500 = 1070 <
     * 1080, so true.
     */
    public final boolean canMoveForward(int deltaX, int deltaY) {
        boolean overScrolled = isOverscrolledEnd();
        if (overScrolled) {
            return false;
        }
        if (isVertical()) {
            int newY = getScrollY() - deltaY;
            return viewer.isRightToLeft()
                    ? newY > 0
                    : newY + getScrollHeight() < viewHeight;
        }
        int newX = getScrollX() - deltaX;
        return newX + getScrollWidth() < viewWidth;
    }

    public final boolean isOverscrolledStart() {
        int scroll = getScrollPosition();
        return isVertical()
                ? (viewer.isRightToLeft()
                ? scroll < 0
                : scroll > 0)
                : (scroll > 0);
    }

    /**
     * Mirror of canMoveForward: true when a gap would open before the page's leading edge.
     */
    public final boolean canMoveBack(int deltaX, int deltaY) {
        boolean overScrolled = isOverscrolledStart();
        if (overScrolled) {
            return false;
        }
        if (isVertical()) {
            int newY = getScrollY() - deltaY;
            return viewer.isRightToLeft()
                    ? newY + getScrollHeight() < viewHeight
                    : newY > 0;
        }
        int newX = getScrollX() - deltaX;
        return newX > 0;
    }

    /**
     * Holds at most two PageStatus entries, for the first and second spread sides, skipping sides
     * that are off screen.
     */
    public List getPageRects() {
        List pageRects = new ArrayList();
        RectF visibleRect = getContentRect(viewer.getFirstPageSpread());
        if (visibleRect != null) {
            pageRects.add(new PageStatus(viewer.getMinPage(), viewWidth, viewHeight, visibleRect));
        }
        RectF nextRect = getContentRect(viewer.getSecondPageSpread());
        if (nextRect != null) {
            pageRects.add(new PageStatus(viewer.getMaxPage(), viewWidth, viewHeight, nextRect));
        }
        return pageRects;
    }

    /**
     * Maps a spread side to its on-screen part of slot 1: CENTER the whole page, LEFT and RIGHT a
     * half split at the rectangle's centre.
     */
    public final RectF getContentRect(PageSpread spread) {
        if (isLoading()) {
            return null;
        }

        Rect pageRect = viewer.getPageRect(1);
        PageSize size = fitForSpread(getScale() * getMargin1());
        float contentWidth = getCount1();
        float contentHeight = getSize1();

        float left;
        float top;
        float right;
        float bottom;
        float leftGap = 0;
        float topGap = 0;

        // In CENTER mode the letterbox gaps are trimmed from the outer edges. Example: content
        // width 1080 and page width 800 give leftGap 140; the centre split is not trimmed.
        if (getSpreadFitMode1() == ScaleMode.CENTER) {
            leftGap = size.width < contentWidth
                    ? (contentWidth - size.width) / 2F : 0;
            topGap = size.height < contentHeight
                    ? (contentHeight - size.height) / 2F : 0;
        }

        switch (spread) {
            case PAGE_SPREAD_CENTER:
                left = pageRect.left + leftGap;
                top = pageRect.top + topGap;
                right = pageRect.right - leftGap;
                bottom = pageRect.bottom - topGap;
                break;
            case PAGE_SPREAD_LEFT:
                left = pageRect.left + leftGap;
                top = pageRect.top + topGap;
                right = pageRect.centerX();
                bottom = pageRect.bottom - topGap;
                break;
            case PAGE_SPREAD_RIGHT:
                left = pageRect.centerX();
                top = pageRect.top + topGap;
                right = pageRect.right - leftGap;
                bottom = pageRect.bottom - topGap;
                break;
            case PAGE_SPREAD_ANY:
                return null;
            default:
                throw new IllegalArgumentException();
        }

        // Overlap with the view is strict, so a rectangle that only touches an edge is treated as
        // off screen.
        if (left < viewWidth && top < viewHeight
                && right > 0 && bottom > 0) {
            return new RectF(left, top, right, bottom);
        }

        return null;
    }

    public final void layoutPage() {
        ScaleMode fitMode = getSpreadFitMode1();
        PageSize size = fitForSpread(1);
        int width = getScaledWidth(fitMode, size);
        int height = getFitHeight(fitMode, size);
        // Right-to-left aligns the page's right edge with the view: width 1500 in a 1080 view
        // gives x = -420.
        int x = viewer.isRightToLeft() ? viewWidth - width : 0;
        viewer.sendPageRect(1, x, 0, x + width, height);
        ActionCallbacks listener = this.listener;
        if (listener != null) {
            listener.onPageLayout();
        }
    }

    public final int getPageX() {
        return viewer.getPageLeft(1);
    }

    public final int getPageY() {
        return viewer.getPageTop(1);
    }

    public final int getCount1() {
        return viewer.getPageWidth(1);
    }

    public final int getSize1() {
        return viewer.getPageHeight(1);
    }

    public final boolean isSpreadMode(int index) {
        // True only for dual page in landscape with the slot visible.
        return dualPage && orientation == Orientation.LANDSCAPE
                && viewer.isPageVisible(index);
    }

    public final PageSize fitForSpread(float scale) {
        return viewer.getScaledPageSize(1, scale, viewWidth, viewHeight);
    }

    public final ScaleMode getSpreadFitMode1() {
        return getSpreadFitMode(1, fitForSpread(1));
    }

    public final float getMargin1() {
        return viewer.getPageScale(1);
    }

    public void refreshViews() {
        // Cancels any touch and submits the queued commands before telling the listener, so the
        // listener sees the updated state.
        viewer.cancelTouch();
        viewer.submitCommands();
        if(listener != null) {
            listener.onViewUpdated();
        }
    }

    /**
     * Places the previous page before the current one along the scroll axis, or flush against the
     * view edge when not sliding.
     */
    public final void layoutFirstPage() {
        if (isLoading()) {
            return;
        }

        float scale = getScale();

        ScaleMode fitMode = getFitModeFirstSidePage();
        PageSize size = fitForFirstSidePage(getMargin0() * scale);
        int width = getScaledWidth(fitMode, size);
        int height = getFitHeight(fitMode, size);
        int x;
        int y;

        // While zoomed with keepZoom, the neighbour takes the current zoom and starts from slot
        // 1's own corner rather than from the scroll position.
        if (keepZoom && scale > 1) {
            // Compound assignment truncates the scaled float back to int.
            width *= scale;
            height *= scale;
            x = getPageX();
            y = getPageY();
        }
        else {
            x = isVertical() ? viewWidth - width : getScrollX();
            y = isVertical() ? getScrollY() : 0;
        }

        if (isVertical()) {
            x = Math.max(x, viewWidth - width);
        }
        else {
            // On the cross axis the position is raised to at least view size minus page size.
            y = Math.max(y, viewHeight - height);
        }

        // Vertical sliding puts the previous page above unless right-to-left is set, in which case
        // it goes below, past the current page's height and the gutter.
        if (isVertical()) {
            y = isSlideMode()
                    ? (!viewer.isRightToLeft()
                    ? y - height - pageSource.getGutterSize()
                    : (y + getSize1() + pageSource.getGutterSize()))
                    : viewer.isRightToLeft() ? 0 : viewHeight - height;
        }
        else {
            // Horizontally the previous page always goes left. Example: scrollX 0, width 1080,
            // gutter 16 give x = -1096.
            x = isSlideMode()
                    ? x - width - pageSource.getGutterSize()
                    : viewWidth - width;
        }

        viewer.sendPageRect(0, x, y, x + width, y + height);
    }

    /**
     * Places the next page after the current one, mirroring layoutFirstPage.
     */
    public final void layoutSecondPage() {
        if (isLoading()) {
            return;
        }

        float scale = getScale();

        ScaleMode fitMode = getFitModeLastSidePage();
        PageSize size = fitForLastSidePage(getMargin2() * scale);
        int width = getScaledWidth(fitMode, size);
        int height = getFitHeight(fitMode, size);
        int x;
        int y;

        if (keepZoom && scale > 1) {
            width *= scale;
            height *= scale;
            x = getPageX();
            y = getPageY();
        }
        else {
            x = isVertical() ? 0 : getScrollX();
            y = isVertical() ? getScrollY() : 0;
        }

        if (isVertical()) {
            x = Math.max(x, viewWidth - width);
        }
        else {
            y = Math.max(y, viewHeight - height);
        }

        if (isVertical()) {
            y = isSlideMode()
                    ? (viewer.isRightToLeft()
                    ? (y - pageSource.getGutterSize() - height)
                    : (y + getSize1() + pageSource.getGutterSize()))
                    : (viewer.isRightToLeft() ? viewHeight - height : 0);
        }
        else {
            // Example: scrollX 0, current width 1080, gutter 16 give x = 1096; without sliding the
            // page sits at 0.
            x = isSlideMode() ? x + getCount1() + pageSource.getGutterSize() : 0;
        }

        viewer.sendPageRect(2, x, y, x + width, y + height);
    }

    public void layoutBothPages() {
        layoutFirstPage();
        layoutSecondPage();
    }

    /**
     * Result is never below viewHeight. Example for WIDTH: page 600×1000 in a 1080-wide view
     * scales by 1.8 to 1800, which is raised to a viewHeight of 1920.
     */
    public final int getFitHeight(ScaleMode fitMode, PageSize size) {
        if (fitMode == ScaleMode.HEIGHT) {
            return viewHeight;
        }
        if (fitMode == ScaleMode.WIDTH) {
            float scale = (float) viewWidth /
                    size.width;
            return (int) Math.max(size.height * scale, viewHeight);
        }
        return viewHeight;
    }

    public final PageSize fitForFirstSidePage(float scale) {
        return viewer.getScaledPageSize(0, scale, viewWidth, viewHeight);
    }

    public final float getMargin0() {
        return viewer.getPageScale(0);
    }

    public final ScaleMode getFitModeFirstSidePage() {
        return getSpreadFitMode(0, fitForFirstSidePage(1));
    }

    public final int getCountFirst() {
        return viewer.getPageWidth(0);
    }

    public final PageSize fitForLastSidePage(float scale) {
        return viewer.getScaledPageSize(2, scale, viewWidth, viewHeight);
    }

    public final float getMargin2() {
        return viewer.getPageScale(2);
    }

    public final ScaleMode getFitModeLastSidePage() {
        return getSpreadFitMode(2, fitForLastSidePage(1));
    }

    public final int getCountLast() {
        return viewer.getPageWidth(2);
    }

    /**
     * Result is never below viewWidth. Example for HEIGHT: page 800×1000 in a view 1920 high
     * scales by 1.92 to 1536, which is kept over a viewWidth of 1080.
     */
    public final int getScaledWidth(ScaleMode fitMode, PageSize size) {
        if (fitMode == ScaleMode.HEIGHT) {
            float scale = (float) viewHeight /
                    size.height;
            return (int) Math.max(size.width * scale, viewWidth);
        }
        if (fitMode == ScaleMode.WIDTH) {
            return viewWidth;
        }
        return viewWidth;
    }

    /**
     * Never smaller than the view, which keeps getMinScrollX at zero or below.
     */
    public int getScrollWidth() {
        return Math.max(getCount1(), viewWidth);
    }

    public int getScrollHeight() {
        return Math.max(getSize1(), viewHeight);
    }
}
