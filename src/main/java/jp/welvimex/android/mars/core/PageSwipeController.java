/*
 * Runs timed page-turn transitions and draws the page layers for them. A transition starts from an
 * API call or from a fling caught by the inner gesture detector, and the TransitionListener must
 * accept it. Once accepted, its progress runs from 0 toward 1 by wall-clock time over the set
 * duration. Callers poll updateProgress, which reports onUpdate on each call and ends the
 * transition with onTransitionStop once the time is up. drawPages uses the progress to set
 * CrossFadeRenderer alpha and draws page rects through the EdgeRenderer; both renderers share the
 * target and view size set here.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.List;

import unnamed.CrossFadeRenderer;
import unnamed.EdgeRenderer;
import unnamed.ReaderPosition;
import unnamed.Renderer;
import unnamed.SwipeDirection;

public class PageSwipeController {
    /**
     * Passed to canStart so the listener can tell a programmatic start from a fling.
     */
    public enum TransitionSource {
        API,
        FLING,

        ;

        public static TransitionSource[] all() {
            return new TransitionSource[]{API, FLING};
        }
    }
    public interface TransitionListener {
        boolean canStart(SwipeDirection direction, TransitionSource source);
        void onTransitionStart(SwipeDirection direction);
        void onUpdate();
        void onTransitionStop();
    }
    public final ViewerCore viewer;
    public final TransitionListener listener;
    public final FlingDetector flingDetector;
    /**
     * Zero until setViewSize is called, and onTouch ignores touches while either dimension is
     * below 1.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Non-null from an accepted start until stopAnimation, and startTime, duration and progress
     * only mean something while it is set.
     */
    public SwipeDirection direction;
    public long startTime;
    public int duration;
    public float progress;
    public final CrossFadeRenderer renderCache = new CrossFadeRenderer();
    public final EdgeRenderer drawer = new EdgeRenderer();
    public Renderer renderTarget;
    public PageSwipeController(Context context, ViewerCore viewer, TransitionListener listener) {
        this.viewer = viewer;
        this.listener = listener;
        flingDetector = new FlingDetector(context.getApplicationContext());
    }
    /**
     * The target goes to both renderers and is also kept here, so drawLayer can skip drawing when
     * none is set.
     */
    public void setTarget(Renderer target) {
        renderTarget = target;
        renderCache.setTarget(target);
        drawer.setTarget(target);
    }
    public void clearTarget() {
        renderTarget = null;
        renderCache.clearTarget();
        drawer.clearTarget();
    }
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        renderCache.setViewSize(width, height);
        drawer.setViewSize(width, height);
    }
    public boolean onTouch(MotionEvent event) {
        // Touches reach the gesture detector only once the view has a size and no transition is
        // running, so a fling cannot start a second transition over a running one; the return
        // value tells whether the event was taken.
        if (viewWidth >= 1 && viewHeight >= 1 && !isAnimating()) {
            flingDetector.handleTouch(event);
            return true;
        }
        return false;
    }
    public void stopAnimation() {
        // The listener hears onTransitionStop only if a transition had been started, so repeated
        // calls notify it once.
        if (direction != null) {
            listener.onTransitionStop();
        }
        direction = null;
        startTime = 0;
        duration = 0;
        progress = 0.0f;
        renderCache.reset();
    }
    public boolean start(SwipeDirection direction) {
        return startWithDuration(direction, 250);
    }
    public boolean startWithDuration(SwipeDirection direction, int duration) {
        return startWithSource(direction, duration, TransitionSource.API);
    }
    public final boolean startWithSource(SwipeDirection direction, int duration, TransitionSource source) {
        // A duration below 1 ms is rejected, since progress is the elapsed time divided by the
        // duration.
        if (duration < 1) {
            throw new IllegalArgumentException("duration=" + duration);
        }
        if (isAnimating()) {
            return false;
        }
        if (!listener.canStart(direction, source)) {
            return false;
        }
        // State is set before updateProgress runs, so the listener's onUpdate fires once, with
        // progress near 0, before onTransitionStart.
        this.direction = direction;
        startTime = System.currentTimeMillis();
        this.duration = duration;
        updateProgress();
        listener.onTransitionStart(direction);
        return true;
    }
    public boolean updateProgress() {
        // Once the time is up, isAnimating is false while direction is still set. The transition
        // then ends through stopAnimation, and false is returned.
        if (!isAnimating()) {
            if (direction != null) {
                stopAnimation();
            }
            return false;
        }
        long passed = System.currentTimeMillis() - startTime;
        // Example: a duration of 250 with 100 ms elapsed gives 0.4. The clock is read again after
        // isAnimating, so the elapsed time can reach or pass the duration, and the clamp keeps
        // progress at most 1.
        float value = (float)passed / duration;
        if (value > 1) {
            value = 1;
        }
        progress = value;
        listener.onUpdate();
        return true;
    }
    // In the dual modes the two sources are cross-faded by the transition progress.
    public void drawPages(ReaderPosition primarySource, ReaderPosition secondarySource, PageLayoutController.LayoutMode mode) {
        int alpha;
        switch (mode) {
            case SINGLE_ALL:
            case SINGLE_CENTER_ONLY:
                // Single modes draw only the side chosen by reading direction, the same one
                // PageLayoutController fills, at full alpha.
                if (viewer.isRightToLeft()) {
                    renderCache.setAlpha(255).draw(primarySource);
                    drawLayer(primarySource);
                } else {
                    renderCache.setAlpha(255).draw(secondarySource);
                    drawLayer(secondarySource);
                }
                break;
            case DUAL_LEFT:
                // Example: progress 0.4 gives alpha (int)(0.6 * 255) = 153 for primary and 102 for
                // secondary, so the two always add up to 255. Primary fades out as secondary fades
                // in, and only secondary's rects go through drawLayer.
                alpha = (int)((1.0f - progress) * 255);
                renderCache.setAlpha(alpha).draw(primarySource);
                renderCache.setAlpha(255 - alpha).draw(secondarySource);
                drawLayer(secondarySource);
                break;
            case DUAL_RIGHT:
                alpha = (int)((1.0f - progress) * 255);
                // Mirror of DUAL_LEFT: secondary fades out, primary fades in, and primary is the
                // source whose rects drawLayer draws.
                renderCache.setAlpha(alpha).draw(secondarySource);
                renderCache.setAlpha(255 - alpha).draw(primarySource);
                drawLayer(primarySource);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }
    public final void drawLayer(ReaderPosition source) {
        // Without a target there is nothing to draw into, so the rects are skipped.
        if (renderTarget == null) {
            return;
        }
        // Each item is cast to Rect, and the source's offset and span are read for every rect; for
        // PageLayoutController's sources these are the current scale and the viewer's density.
        for (Rect rect : (List<Rect>) source.getItems()) {
            drawer.drawRect(rect, source.getOffset(), source.getSpan());
        }
    }
    public boolean isAnimating() {
        // All three checks are needed: stopAnimation sets startTime and duration to 0, and a set
        // direction alone does not mean the time is still running.
        return direction != null &&
            startTime != 0 && duration != 0 &&
            System.currentTimeMillis() - startTime < duration;
    }
    public class FlingDetector extends GestureDetector.SimpleOnGestureListener {
        public final GestureDetector detector;
        public final int maxFlingVelocity;
        public FlingDetector(Context context) {
            detector = new GestureDetector(context, this);
            maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        }
        public boolean handleTouch(MotionEvent event) {
            return detector.onTouchEvent(event);
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float maxVelocity = Math.max(Math.abs(velocityX), Math.abs(velocityY));
            // Flings below a tenth of the system's maximum fling velocity are swallowed; for
            // example, with a maximum of 8000 px/s, anything under 800 px/s on both axes starts
            // nothing.
            if (maxVelocity / maxFlingVelocity < 0.1) {
                return true;
            }
            // The faster axis wins, and ties go to vertical. A fling with positive X velocity maps
            // to LEFT, and one with positive Y velocity maps to UP.
            SwipeDirection direction = Math.abs(velocityX) > Math.abs(velocityY) ?
                (velocityX > 0.0f ? SwipeDirection.LEFT : SwipeDirection.RIGHT) :
                (velocityY > 0.0f ? SwipeDirection.UP : SwipeDirection.DOWN);
            // Uses the same 250 ms as start, tagged FLING so canStart can treat it separately, and
            // the event is consumed whether or not the transition starts.
            startWithSource(direction, 250, TransitionSource.FLING);
            return true;
        }
    }
}
