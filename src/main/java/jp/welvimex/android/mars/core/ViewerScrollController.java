/*
 * Drives a page-curl turn from touch drags, flings or API calls and animates it to completion.
 * Touch events pass through handleTouch into the inner GestureHandler, whose onScroll asks the
 * callback to begin a swipe and then feeds normalized points through updateTouchPoints into the
 * center curl. On release or fling, startSwipe turns the drag into a timed linear animation, which
 * the host advances by calling updateAnimation repeatedly until it returns false and resets.
 * Positions use normalized view space, x from -1 at the left to 1 at the right and y from 1 at the
 * top to -1 at the bottom, so onSizeChanged must supply the size first. The anchor mode decides
 * whether the curl spans the whole view or one half, and with it the clamping ranges, end points
 * and progress scale.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import jp.welvimex.android.mars.core.PageCurl.CurlAlignment;
import jp.welvimex.android.mars.core.PageLayoutController.LayoutMode;
import unnamed.ReaderPosition;
import unnamed.Renderer;
import unnamed.SwipeDirection;

public class ViewerScrollController {
    /**
     * White at alpha 230 of 255, set as the center curl's front start color only in EDGE anchor
     * mode.
     */
    public static final int OVERLAY_COLOR = Color.argb(230, 0xff, 0xff, 0xff);

    public final ViewerCore viewer;
    public final PageCurl currentPage = new PageCurl(1);
    public final PageCurl leftEdgePage = new PageCurl(1);
    public final PageCurl rightEdgePage = new PageCurl(1);
    /**
     * Carries the moving curl: every startCurl call goes to this page.
     */
    public final PageCurl centerPage = new PageCurl(12);
    public final ScrollCallback callback;
    public final GestureHandler gestureHandler;

    /**
     * Non-null from startSwipe until reset; together with the gesture handler's direction it marks
     * whether a turn is under way.
     */
    public SwipeDirection swipeDirection;
    public long animationStartTime;
    public int animationDuration;
    public final PointF touchStartPoint = new PointF();
    public final PointF touchCurrentPoint = new PointF();
    public final PointF animationStartPoint = new PointF();
    public final PointF animationEndPoint = new PointF();
    public final PointF animationCurrentPoint = new PointF();
    /**
     * Holds the second point passed to startCurl on every animation frame: the last drag delta
     * when a drag was tracked, else (0, 0.03).
     */
    public final PointF animationVelocity = new PointF();
    public ReadDirection readDirection = ReadDirection.RIGHT_TO_LEFT;
    public PageAnchor anchor;
    /**
     * Threshold for isBeyondThreshold: a released drag completes only when getProgress exceeds it.
     */
    public float scaleFactor;
    public int viewWidth;
    public int viewHeight;

    public ViewerScrollController(Context context, ViewerCore viewer, ScrollCallback callback) {
        this.viewer = viewer;
        this.callback = callback;
        this.gestureHandler = new GestureHandler(context.getApplicationContext());

        leftEdgePage.setAlignment(CurlAlignment.LEFT);
        rightEdgePage.setAlignment(CurlAlignment.RIGHT);
        // Runs after gestureHandler is assigned because setAnchor calls reset, which reads the
        // handler; anchor starts null, so this call is never skipped.
        setAnchor(PageAnchor.EDGE);
    }

    public void setAnchor(PageAnchor anchor) {
        if (anchor == this.anchor) {
            return;
        }
        this.anchor = anchor;
        if (anchor == PageAnchor.EDGE) {
            centerPage.setAlignment(CurlAlignment.CENTER);
            centerPage.setFrontStart(OVERLAY_COLOR);
        } else {
            centerPage.setFrontStart(0);
        }
        // Any turn in progress is dropped, since clamping, end points and progress all depend on
        // the anchor.
        reset();
    }

    public void setReadDirection(ReadDirection direction) {
        readDirection = direction;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Returns false, leaving the event unconsumed, while the view has no size or an animation
     * runs. On up or cancel the drag is settled, and updateSpread is true only when the target
     * keeps the drag's direction.
     */
    public boolean handleTouch(MotionEvent event) {
        if (viewWidth < 1 || viewHeight < 1 || isAnimating()) {
            return false;
        }
        // A fling detected here calls startSwipe, which resets the handler, so getTargetDirection
        // below then returns null and no second swipe starts.
        gestureHandler.onTouch(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            SwipeDirection direction = gestureHandler.getTargetDirection();
            if (direction != null) {
                startSwipe(direction, 250, direction == gestureHandler.getDirection(),
                           ScrollCause.TOUCH_CANCEL);
            }
        }
        return true;
    }

    public void reset() {
        // Notifies only when a swipe or drag was active, so idle resets stay silent.
        if (swipeDirection != null || gestureHandler.getDirection() != null) {
            callback.onReset();
        }
        swipeDirection = null;
        animationStartTime = 0;
        animationDuration = 0;
        touchStartPoint.set(0, 0);
        touchCurrentPoint.set(0, 0);
        centerPage.reset();
        gestureHandler.reset();
    }

    public boolean animateTo(SwipeDirection direction, int duration) {
        return startSwipe(direction, duration, true, ScrollCause.API);
    }

    /**
     * Returns false without changing state while animating or when canStartSwipe or onSwipeRequest
     * refuses; a canSwipeTo refusal comes after the animation fields are set, so it resets them.
     */
    public final boolean startSwipe(SwipeDirection direction,
                                    int duration,
                                    boolean updateSpread,
                                    ScrollCause cause) {
        // A non-positive base would give a zero animation length that isAnimating treats as
        // finished.
        if (duration < 1) {
            throw new IllegalArgumentException("duration=" + duration);
        }
        if (isAnimating()
                || !callback.canStartSwipe(direction, cause)) {
            return false;
        }
        // A tracked drag already passed beginSwipe in onScroll.
        if (!gestureHandler.isTracking()) {
            if (!beginSwipe(direction, cause)) {
                return false;
            }
        }
        swipeDirection = direction;
        animationStartTime = System.currentTimeMillis();

        // From the API or an untracked fling the handler direction is null, so this branch applies
        // too; e.g. LEFT starts at x -1 and one sixth down, which is y 2/3.
        if (updateSpread && direction != gestureHandler.getDirection()) {
            // ドラッグ中と異なる方向へ進む場合は画面端から開始する
            animationStartPoint.set(toNormalizedX(direction == SwipeDirection.LEFT ? 0 : viewWidth),
                              toNormalizedY(viewHeight / 6f));
        } else {
            animationStartPoint.set(touchStartPoint.x, touchStartPoint.y);
        }

        // In CENTER mode the curl ends at the spine or the outer edge of its half; getDirection
        // here reads the alignment beginSwipe just set.
        if (anchor == PageAnchor.CENTER) {
            float x;
            if (getDirection() == ReadDirection.RIGHT_TO_LEFT) {
                x = direction == SwipeDirection.RIGHT ? 0 : 1;
            } else {
                x = direction == SwipeDirection.RIGHT ? -1 : 0;
            }
            animationEndPoint.set(x, animationEndPoint.y);
        } else {
            // EDGE mode runs across the whole width: LEFT ends at x 1, RIGHT at x -1, at the
            // starting height.
            animationEndPoint.set(toNormalizedX(direction == SwipeDirection.LEFT ? viewWidth : 0),
                                  animationStartPoint.y);
        }
        if (gestureHandler.isTracking()) {
            animationVelocity.set(touchCurrentPoint.x, touchCurrentPoint.y);
        } else {
            animationVelocity.set(0, 0.03f);
        }
        // Scaled by how far the start lies from the target edge, so a drag released near the end
        // finishes quickly.
        animationDuration = computeDuration(animationStartPoint, animationEndPoint, duration);
        if (updateSpread) {
            if (!callback.canSwipeTo(direction)) {
                reset();
                return false;
            }
            callback.onSpreadSideChanged(
                    direction == SwipeDirection.LEFT ? LayoutMode.DUAL_LEFT : LayoutMode.DUAL_RIGHT);
        }
        // Draws the first frame; if the computed duration is zero, isAnimating is false and this
        // call resets at once.
        updateAnimation();
        // Ends tracking so further scroll events of the same gesture are ignored while animating.
        gestureHandler.reset();
        callback.onSwipeStart(direction);
        return true;
    }

    /**
     * Every drag step and animation frame ends here; the stored start point is also what
     * getProgress reads.
     */
    public final void updateTouchPoints(PointF start, PointF current) {
        touchStartPoint.set(start.x, start.y);
        touchCurrentPoint.set(current.x, current.y);
        centerPage.startCurl(getDirection(), start, current, 0.13333333333333333);
        callback.onUpdate();
    }

    /**
     * Clamps both coordinates independently to [-1, 1], e.g. (1.4, -2) becomes (1, -1).
     */
    public static void clampToUnitRange(PointF point) {
        if (point.x < -1.0f) {
            point.x = -1.0f;
        } else if (point.x > 1.0f) {
            point.x = 1.0f;
        }
        if (point.y < -1.0f) {
            point.y = -1.0f;
        } else if (point.y > 1.0f) {
            point.y = 1.0f;
        }
    }

    /**
     * Limits x to the area the curl may occupy: the full width in EDGE mode, the right half [0, 1]
     * when reading right to left in CENTER mode, the left half [-1, 0] otherwise; y always stays
     * in [-1, 1].
     */
    public final void clampToBounds(PointF point) {
        ReadDirection direction = getDirection();
        float min, max;
        if (anchor == PageAnchor.EDGE) {
            min = -1;
            max = 1;
        } else if (direction == ReadDirection.RIGHT_TO_LEFT) {
            min = 0;
            max = 1.0f;
        } else {
            min = -1.0f;
            max = 0;
        }
        if (point.x < min) {
            point.x = min;
        } else if (point.x > max) {
            point.x = max;
        }
        if (point.y < -1.0f) {
            point.y = -1.0f;
        } else if (point.y > 1.0f) {
            point.y = 1.0f;
        }
    }

    /**
     * Picks the target x from the direction of travel and the mode, then scales baseDuration by
     * the distance to it, halved in EDGE mode because that mode spans two units. Example in EDGE,
     * start -1, end 1: travel is RIGHT, target 1, distance 2/2 = 1, so 250 stays 250; from start 0
     * it becomes 125.
     */
    public final int computeDuration(PointF start, PointF end, int baseDuration) {
        final SwipeDirection direction =
                start.x > end.x ? SwipeDirection.LEFT : SwipeDirection.RIGHT;
        int index;
        if (anchor == PageAnchor.EDGE) {
            index = direction == SwipeDirection.RIGHT ? 1 : -1;
        } else if (getDirection() == ReadDirection.RIGHT_TO_LEFT) {
            index = direction == SwipeDirection.RIGHT ? 1 : 0;
        } else {
            index = direction == SwipeDirection.RIGHT ? 0 : -1;
        }
        double dist = index - start.x;
        if (anchor == PageAnchor.EDGE) {
            dist /= 2;
        }
        return (int)(baseDuration * Math.abs(dist));
    }

    /**
     * Interpolates linearly from start to end by the elapsed fraction of animationDuration. Once
     * the time is up, the next call resets and returns false instead of drawing.
     */
    public boolean updateAnimation() {
        if (!isAnimating()) {
            if (swipeDirection != null) {
                reset();
            }
            return false;
        }
        // isAnimating guarantees animationDuration is nonzero here, so the division is defined.
        float factor = (float)(System.currentTimeMillis() - animationStartTime) / animationDuration;
        if (factor > 1) {
            factor = 1;
        }
        animationCurrentPoint.set(
                animationStartPoint.x + (animationEndPoint.x - animationStartPoint.x) * factor,
                animationStartPoint.y + (animationEndPoint.y - animationStartPoint.y) * factor);
        updateTouchPoints(animationCurrentPoint, animationVelocity);
        return true;
    }

    /**
     * In CENTER mode two half pages stay put: a right-to-left viewer draws current on currentPage
     * and target on the right edge page, a left-to-right one draws target on currentPage and
     * current on the left edge page. The center curl then gets front and back in the order its
     * alignment needs, and is left alone with CENTER alignment.
     */
    public void updatePages(ReaderPosition current, ReaderPosition target) {
        if (anchor == PageAnchor.CENTER) {
            if (viewer.isRightToLeft()) {
                currentPage.draw(current);
                updatePage(rightEdgePage, target, null);
            } else {
                currentPage.draw(target);
                updatePage(leftEdgePage, current, null);
            }
            switch (centerPage.getAlignment()) {
            case LEFT:
                updatePage(centerPage, target, current);
                break;
            case RIGHT:
                updatePage(centerPage, current, target);
                break;
            case CENTER:
                break;
            }
        } else {
            if (viewer.isRightToLeft()) {
                currentPage.draw(current);
                updatePage(centerPage, target, null);
            } else {
                currentPage.draw(target);
                updatePage(centerPage, current, null);
            }
        }
    }

    /**
     * Skips drawing while no swipe or drag is active.
     */
    public final void updatePage(PageCurl curl, ReaderPosition front, ReaderPosition back) {
        if (swipeDirection == null && gestureHandler.getDirection() == null) {
            return;
        }
        curl.drawPages(front, back);
    }

    /**
     * Maps the curl's x to how far the turn has gone, preferring the drag direction over the
     * animation's. EDGE halves its two-unit span: LEFT at x 0.2 gives (0.2 + 1) / 2 = 0.6, RIGHT
     * at x 0.2 gives 0.4; CENTER uses the unhalved form for its one-unit half.
     */
    public float getProgress() {
        SwipeDirection direction = gestureHandler.getDirection();
        if (direction == null) {
            direction = swipeDirection;
        }
        if (direction == null) {
            return 0;
        }
        switch (direction) {
        case LEFT:
            return anchor == PageAnchor.EDGE ?
                    (touchStartPoint.x + 1.0f) / 2.0f : touchStartPoint.x + 1.0f;
        case RIGHT:
            return anchor == PageAnchor.EDGE ?
                    -((touchStartPoint.x - 1.0f) / 2.0f) : -(touchStartPoint.x - 1.0f);
        default:
            throw new IllegalStateException("direction=" + direction);
        }
    }

    /**
     * EDGE mode uses the configured read direction; CENTER mode derives it from the curl alignment
     * and throws for any alignment but LEFT or RIGHT, so under CENTER anchor it needs beginSwipe
     * to have run, since setAnchor leaves CENTER alignment from EDGE mode.
     */
    public final ReadDirection getDirection() {
        if (anchor == PageAnchor.EDGE) {
            return readDirection;
        }
        switch (centerPage.getAlignment()) {
        case LEFT:
            return ReadDirection.LEFT_TO_RIGHT;
        case RIGHT:
            return ReadDirection.RIGHT_TO_LEFT;
        default:
            throw new IllegalStateException();
        }
    }

    /**
     * All three animation fields must be set and the elapsed time below the duration; reset zeroes
     * them, so a reset controller never reports animating.
     */
    public boolean isAnimating() {
        return swipeDirection != null && animationStartTime != 0 && animationDuration != 0 &&
                (System.currentTimeMillis() - animationStartTime) < animationDuration;
    }

    public void applyConfig(Renderer renderer) {
        currentPage.initialize(renderer);
        leftEdgePage.initialize(renderer);
        rightEdgePage.initialize(renderer);
        centerPage.initialize(renderer);
    }

    /**
     * The callback alone decides; on acceptance in CENTER mode the curl is pinned to the half
     * matching the direction, which getDirection and clampToBounds then rely on.
     */
    public final boolean beginSwipe(SwipeDirection direction, ScrollCause cause) {
        if (callback.onSwipeRequest(direction, cause)) {
            if (anchor == PageAnchor.CENTER) {
                centerPage.setAlignment(direction == SwipeDirection.LEFT ? CurlAlignment.LEFT
                                                                         : CurlAlignment.RIGHT);
            }
            return true;
        }
        return false;
    }

    public void recycle() {
        currentPage.release();
        leftEdgePage.release();
        rightEdgePage.release();
        centerPage.release();
    }

    /**
     * Maps a pixel x to [-1, 1]: with width 1000, x 250 gives -0.5; needs a nonzero width.
     */
    public final float toNormalizedX(float x) {
        return -1.0f + x * 2.0f / viewWidth;
    }

    /**
     * Flips y so up is positive: with height 600, y 150 gives 0.5.
     */
    public final float toNormalizedY(float y) {
        return 1.0f - y * 2.0f / viewHeight;
    }

    /**
     * Must run before touches count, because handleTouch ignores events until both sizes are at
     * least 1.
     */
    public void onSizeChanged(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        currentPage.resize(w, h);
        leftEdgePage.resize(w, h);
        rightEdgePage.resize(w, h);
        centerPage.resize(w, h);
    }

    /**
     * Turns raw touch events into a tracked drag: onDown arms tracking, the first accepted
     * onScroll fixes the swipe direction, and later scrolls move the curl until startSwipe or
     * reset ends tracking.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        public final GestureDetector detector;
        /**
         * Flings slower than a tenth of this are ignored.
         */
        public final int maxFlingVelocity;
        public boolean tracking;
        public final PointF downPoint = new PointF();
        public final PointF scrollPoint = new PointF();
        public final PointF scrollDelta = new PointF();
        /**
         * Null until the first accepted scroll; then records whether the finger first moved down
         * the screen, which fixes the sign the y delta keeps.
         */
        public Boolean lockedVertical;
        /**
         * Direction chosen by the first accepted scroll; a rightward finger motion gives LEFT.
         */
        public SwipeDirection lastDirection;

        public GestureHandler(Context context) {
            detector = new GestureDetector(context, this);
            maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        }

        public SwipeDirection getDirection() {
            return lastDirection;
        }

        /**
         * Continues in lastDirection past the threshold, otherwise turns back the other way; null
         * when nothing is tracked.
         */
        public SwipeDirection getTargetDirection() {
            if (!isTracking()) {
                return null;
            }
            if (isBeyondThreshold()) {
                return lastDirection;
            }
            return lastDirection == SwipeDirection.LEFT ? SwipeDirection.RIGHT
                                                        : SwipeDirection.LEFT;
        }

        public boolean isTracking() {
            return tracking && lastDirection != null;
        }

        public boolean isBeyondThreshold() {
            // With scaleFactor 0.5, a progress of 0.6 completes and 0.4 turns back.
            return !isTracking() || getProgress() > scaleFactor;
        }

        public boolean onTouch(MotionEvent event) {
            return detector.onTouchEvent(event);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Each gesture starts fresh, so the first scroll picks direction and vertical lock
            // again.
            downPoint.set(toNormalizedX(event.getX()), toNormalizedY(event.getY()));
            scrollDelta.set(0, 0);
            lastDirection = null;
            lockedVertical = null;
            tracking = true;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent event, float vx, float vy) {
            if (!tracking) {
                return true;
            }
            // Measured against the platform's maximum fling velocity; with a maximum of 8000 px/s,
            // at least 800 horizontally is needed.
            if (Math.abs(vx) / maxFlingVelocity < 0.1) {
                return true;
            }
            // Positive vx (finger moving right) maps to LEFT, as in onScroll; updateSpread is set
            // unless the fling opposes an already tracked drag.
            SwipeDirection direction = vx > 0 ? SwipeDirection.LEFT : SwipeDirection.RIGHT;
            startSwipe(direction, 250, lastDirection == null || direction == lastDirection,
                       ScrollCause.FLING);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent downEvent,
                                MotionEvent event,
                                float distanceX,
                                float distanceY) {
            if (!tracking) {
                return true;
            }
            // If the callback refuses, lockedVertical stays null and the next scroll asks again.
            if (lockedVertical == null) {
                // distanceX is previous minus current x, so a negative value means the finger
                // moved right.
                SwipeDirection direction =
                        distanceX < 0 ? SwipeDirection.LEFT : SwipeDirection.RIGHT;
                if (!beginSwipe(direction, ScrollCause.SCROLL)) {
                    return true;
                }
                callback.onSpreadSideChanged(
                        direction == SwipeDirection.LEFT ? LayoutMode.DUAL_LEFT
                                                         : LayoutMode.DUAL_RIGHT);
                lastDirection = direction;
                lockedVertical = distanceY < 0;
                // The curl starts from the edge the swipe begins at: x -1 for LEFT, 1 for RIGHT,
                // at the touch-down height.
                float x = direction == SwipeDirection.LEFT ? 0 : viewWidth;
                scrollPoint.set(toNormalizedX(x), downPoint.y);
            }
            float centerX = viewWidth / 2.0f;
            float centerY = viewHeight / 2.0f;
            // Each call moves the point twice the finger's normalized distance:
            // toNormalizedX(centerX - 2d) equals -4d/width, so with width 1000 a 10 px move to the
            // right adds 0.04.
            scrollPoint.offset(toNormalizedX(centerX - distanceX * 2), toNormalizedY(centerY - distanceY * 2));
            // Total displacement since touch-down in normalized units, passed as the curl's second
            // point.
            float deltaX = toNormalizedX(event.getX()) - downPoint.x;
            float deltaY = toNormalizedY(event.getY()) - downPoint.y;
            scrollDelta.set(deltaX, deltaY);

            // The point is confined to the mode's range, the delta only to [-1, 1].
            clampToBounds(scrollPoint);
            clampToUnitRange(scrollDelta);
            // y方向の差分が0にならないよう、最初のスクロール方向の符号を保つ
            if (lockedVertical && scrollDelta.y > -0.000001f) {
                scrollDelta.y = -0.000001f;
            } else if (!lockedVertical && scrollDelta.y < 0.000001f) {
                scrollDelta.y = 0.000001f;
            }
            updateTouchPoints(scrollPoint, scrollDelta);
            return true;
        }

        /**
         * Also used by startSwipe so the rest of the gesture cannot disturb an animation.
         */
        public void reset() {
            lastDirection = null;
            lockedVertical = null;
            tracking = false;
        }
    }

    public enum ReadDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }

    /**
     * EDGE curls across the whole view; CENTER confines the curl to one half and draws edge pages
     * beside it in updatePages.
     */
    public enum PageAnchor {
        EDGE,
        CENTER
    }

    public enum ScrollCause {
        API,
        SCROLL,
        FLING,
        TOUCH_CANCEL
    }

    /**
     * During startSwipe these are consulted in order: canStartSwipe, onSwipeRequest unless a drag
     * already made it, canSwipeTo and onSpreadSideChanged when the spread is updated, then
     * onSwipeStart.
     */
    public interface ScrollCallback {
        boolean canSwipeTo(SwipeDirection direction);
        boolean canStartSwipe(SwipeDirection direction, ScrollCause cause);
        /**
         * Also called on the first scroll of each drag; returning false keeps the drag from
         * starting.
         */
        boolean onSwipeRequest(SwipeDirection direction, ScrollCause cause);
        /**
         * Receives DUAL_LEFT for LEFT swipes and DUAL_RIGHT for RIGHT ones.
         */
        void onSpreadSideChanged(LayoutMode mode);
        void onSwipeStart(SwipeDirection direction);
        void onReset();
        /**
         * Called after each curl update, from drags and animation frames alike.
         */
        void onUpdate();
    }
}
