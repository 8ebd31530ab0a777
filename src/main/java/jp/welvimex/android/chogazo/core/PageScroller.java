/*
 * Moves and zooms the BookView's current PageLayout so a chosen focus point lands at the view
 * center at a target scale. startScroll builds one animation and runs its first step at once. In
 * continuous-scroll mode an InstantScroll applies the whole change in one step; otherwise a
 * SmoothScroll steps scale and position frame by frame through postOnAnimation. The shared
 * animation field holds the active one and is cleared when it ends, and new requests are refused
 * while it reports running. Layout changes happen under PageLayout.LOCK, followed by a redraw
 * request and change notifications.
 */
package jp.welvimex.android.chogazo.core;

final class PageScroller {
    private final BookView view;
    /**
     * Non-null from startScroll until the animation finishes or aborts on a later frame.
     */
    private ScrollAnimation animation;

    private interface ScrollAnimation extends Runnable {
        void stop();

        boolean isRunning();
    }

    /**
     * Never reports running, so it never blocks a following startScroll.
     */
    private class InstantScroll implements ScrollAnimation {
        private final PageLayout pager;
        private final float focusX;
        private final float focusY;
        private final float offsetX;
        private final float offsetY;
        private final float targetScale;

        public InstantScroll(PageLayout pager, float focusX, float focusY, float targetScale, boolean reverse) {
            this.pager = pager;
            this.focusX = focusX;
            this.focusY = focusY;
            this.targetScale = targetScale;
            // Offsets from the focus point to the layout position, taken before any change is
            // made.
            this.offsetX = pager.getPositionX() - focusX;
            this.offsetY = pager.getPositionY() - focusY;
        }

        @Override
        public void stop() {
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public void run() {
            float newX, newY;
            synchronized (PageLayout.LOCK) {
                // The gap offset is added along the scroll axis. In horizontal mode it is
                // subtracted from x, and one view width is added.
                final float pageScrollY = pager.getGapOffset(offsetX, offsetY);
                if (view.isVerticalScroll()) {
                    newX = offsetX;
                    newY = offsetY + pageScrollY;
                } else {
                    newX = offsetX - pageScrollY + view.getWidth();
                    newY = offsetY;
                }
                // newX becomes offsetX*(1 - ratio) plus focusX minus half the view width. Example:
                // offsetX 100, ratio 2, focusX 300 and width 1080 give -100 + 300 - 540 = -340.
                final float ratio = targetScale / pager.getSheetScale();
                newX -= newX * ratio;
                newY -= newY * ratio;
                newX = newX + focusX - view.getWidth() / 2.f;
                newY = newY + focusY - view.getHeight() / 2.f;
                pager.setSheetZoom(targetScale);
                pager.scrollBy(newX, newY);
                pager.disableSheets();
                pager.layoutNonCenterSheets();
            }
            view.requestRedraw();
            view.getOnDrawingAreaChangedNotifier().notifyIfChanged();
            view.getPageManipulationCompleteNotifier().forceNotify();
            // Clears itself after its single step, since nothing is left to run.
            animation = null;
        }
    }

    private class SmoothScroll implements ScrollAnimation {
        private final PageLayout pager;
        private final float targetScale;
        private final float duration;
        private final float endX;
        private final float endY;
        private final float startX;
        private final float startY;
        /**
         * Share of each frame's size change applied to the left or top edge, so that edge and the
         * opposite one reach their clamped ends together.
         */
        private final float ratioX;
        private final float ratioY;
        private final float scaleStep;

        /**
         * Starts at 300 and falls by duration each frame: a duration of 30 gives ten frames, and
         * 300 gives one.
         */
        private float remaining;
        private float currentX;
        private float currentY;
        private float currentScale;
        private boolean stopped;

        public SmoothScroll(PageLayout pager, float focusX, float focusY, float targetScale, boolean isQuick) {
            this.pager = pager;
            final float originalScale = pager.getSheetScale();
            final float originalX = pager.getCurrentSheetLeft();
            final float originalY = pager.getCurrentSheetTop();
            final float origWidth = pager.getCurrentSheetWidth();
            final float origHeight = pager.getCurrentSheetHeight();
            final float viewWidth = view.getWidth();
            final float viewHeight = view.getHeight();
            startX = pager.getCurrentSheetLeft();
            startY = pager.getCurrentSheetTop();
            // Zoom temporarily to the target scale to find the clamped end position.
            pager.setSheetZoom(targetScale);
            // Scales the focus point's offset from the sheet corner by the zoom ratio and places
            // it at the view center, before clamping.
            float rawEndX = (originalX - focusX) * (targetScale / originalScale) + viewWidth / 2.f;
            float rawEndY = (originalY - focusY) * (targetScale / originalScale) + viewHeight / 2.f;
            endX = pager.getClampedX(rawEndX);
            endY = pager.getClampedY(rawEndY);
            final float horizRatio = originalX - endX;
            // horizRatio + horizDenom reduces to the new sheet width minus the original, so ratioX
            // is the left edge's leftward move per unit of width growth. Example: width 1000 to
            // 2000 with the left edge going from 0 to -300 gives 0.3.
            final float horizDenom = viewWidth - origWidth - originalX
                    - (viewWidth - pager.getCurrentSheetWidth() - endX);
            final float vertRatio = originalY - endY;
            final float vertDenom = viewHeight - origHeight - originalY
                    - (viewHeight - pager.getCurrentSheetHeight() - endY);
            // Without a size change there is nothing to share, and 1 avoids dividing by zero.
            if (horizRatio + horizDenom == 0) {
                ratioX = 1.f;
            } else {
                ratioX = horizRatio / (horizRatio + horizDenom);
            }
            if (vertRatio + vertDenom == 0) {
                ratioY = 1.f;
            } else {
                ratioY = vertRatio / (vertRatio + vertDenom);
            }
            // Called while the pager is still at targetScale. The original zoom is restored right
            // after, so the frames start from it.
            pager.startFling(endX, endY, targetScale, originalScale < targetScale);
            pager.setSheetZoom(originalScale);
            this.targetScale = targetScale;
            // Changes scale by a tenth of the difference per frame, and the last frame snaps to
            // targetScale.
            scaleStep = (targetScale - originalScale) / 10.f;
            duration = isQuick ? 30.f : 300.f;
            currentX = originalX;
            currentY = originalY;
            currentScale = originalScale;
            remaining = 300.f;
            stopped = false;
        }

        @Override
        public void stop() {
            stopped = true;
        }

        @Override
        public boolean isRunning() {
            return remaining > 0;
        }

        @Override
        public void run() {
            // Aborts quietly, without the completion notice, when the pager was replaced, zooming
            // was turned off or cancel was called.
            if (pager != view.getPager() || !pager.isZoomable() || stopped) {
                animation = null;
                return;
            }
            remaining -= duration;
            currentScale += scaleStep;
            if (remaining <= 0) {
                currentScale = targetScale;
                stop();
            }
            synchronized (PageLayout.LOCK) {
                // A pure pan moves an equal share of the distance each frame. With zoom, each
                // frame shifts the corner by the size change times the edge ratio; widthDelta is
                // negative while growing, so the left edge moves left.
                if (scaleStep == 0) {
                    currentX += (endX - startX) / (300.f / duration);
                    currentY += (endY - startY) / (300.f / duration);
                } else {
                    final float widthBefore = pager.getCurrentSheetWidth();
                    final float heightBefore = pager.getCurrentSheetHeight();
                    pager.setSheetZoom(currentScale);
                    final float widthDelta = widthBefore - pager.getCurrentSheetWidth();
                    final float heightDelta = heightBefore - pager.getCurrentSheetHeight();
                    currentX += widthDelta * ratioX;
                    currentY += heightDelta * ratioY;
                }
                // The final frame snaps to the clamped end, which removes accumulated drift.
                if (remaining <= 0) {
                    currentX = endX;
                    currentY = endY;
                }
                pager.applyScrollPosition(currentX, currentY, false);
                pager.layoutNonCenterSheets();
            }
            view.requestRedraw();
            view.getOnDrawingAreaChangedNotifier().notifyIfChanged();
            // After the final frame it fires the completion notice and clears itself; otherwise it
            // schedules the next frame.
            if (stopped) {
                view.getPageManipulationCompleteNotifier().forceNotify();
                animation = null;
            } else {
                view.postInvalidate();
                view.postOnAnimation(this);
            }
        }
    }

    PageScroller(BookView view) {
        this.view = view;
    }

    /**
     * Only flags the animation. A SmoothScroll ends on its next frame, and isAnimating stays true
     * until then if frames remain.
     */
    void cancel() {
        if (animation != null) {
            animation.stop();
        }
    }

    boolean isAnimating() {
        return animation != null && animation.isRunning();
    }

    /**
     * Returns false, changing nothing, while an animation runs or when the pager is missing or not
     * zoomable.
     */
    boolean startScroll(float targetX, float targetY, float targetScale, boolean isQuick) {
        if (isAnimating()) {
            return false;
        }
        final PageLayout pager = view.getPager();
        if ((pager == null) || !pager.isZoomable()) {
            return false;
        }
        if (view.isContinuousScroll()) {
            animation = new InstantScroll(pager, targetX, targetY, targetScale, isQuick);
        } else {
            // SmoothScroll's constructor changes the zoom temporarily, so it is built under the
            // lock.
            synchronized (PageLayout.LOCK) {
                animation = new SmoothScroll(pager, targetX, targetY, targetScale, isQuick);
            }
        }
        // The first step runs synchronously, and for InstantScroll it is the whole change.
        animation.run();
        return true;
    }
}
