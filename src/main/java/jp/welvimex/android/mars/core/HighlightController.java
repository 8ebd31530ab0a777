/*
 * Holds one keyed highlight region and decides, gesture by gesture, whether touches belong to it.
 * assign stores the key and region, fires the start callback on the first assignment after an end,
 * then reports the change; onBoundsChanged rescales the stored region to new view bounds and feeds
 * it back through assign. onTouchEvent runs a three-state machine that asks the touch listener on
 * ACTION_DOWN and consumes the rest of a gesture it claims, while cancel ends the highlight only
 * when no claimed gesture is in progress. Every listener callback first requires the main looper.
 */
package jp.welvimex.android.mars.core;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import unnamed.Quad;

/**
 * ハイライト領域のタッチ検知と状態管理を担当するクラスです。
 */
public class HighlightController {

    public MarsView.HighlightListener listener;
    public MarsView.HighlightTouchListener touchListener;
    /**
     * Replaced by assign and set to null by cancel; onBoundsChanged reads it as the region to
     * rescale.
     */
    public MarsView.HighlightRegion target;
    /**
     * Cleared after the end callback, so cancel does nothing again until assign supplies a new
     * key.
     */
    public String key;
    /**
     * Last bounds with positive width, used as the reference frame for the next rescale; never
     * zero-width, so the scale division is defined.
     */
    public Rect bounds;
    /**
     * True from activate until dispatchEnd; while false, onTouchEvent returns false for every
     * event.
     */
    public boolean active = false;
    public HitState state = HitState.UNDECIDED;

    /**
     * UNDECIDED waits for the next ACTION_DOWN; HIT and NOT_HIT record that decision until
     * ACTION_UP or ACTION_CANCEL resets it.
     */
    public enum HitState {
        UNDECIDED,
        HIT,
        NOT_HIT,
    }

    /**
     * Throws IllegalStateException off the main looper; each method that calls a listener starts
     * here.
     */
    public static void checkUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be invoked from the ui thread.");
        }
    }

    public String getKey() {
        return key;
    }

    public MarsView.HighlightRegion getTarget() {
        return target;
    }

    public MarsView.HighlightListener getListener() {
        return listener;
    }

    public MarsView.HighlightTouchListener getTouchListener() {
        return touchListener;
    }

    /**
     * Marks inactive before the callback and clears the key only after it returns.
     */
    public final void dispatchEnd(String key) {
        checkUiThread();
        // Reads the field once so the null check and the call use the same reference.
        MarsView.HighlightListener listener = this.listener;
        active = false;
        if (listener != null) {
            listener.onHighlightEnd(key);
        }
        this.key = null;
    }

    /**
     * Passes the event coordinates and its raw action to the touch listener; with no listener
     * every ACTION_DOWN becomes NOT_HIT.
     */
    public final boolean hitTest(MotionEvent e) {
        checkUiThread();
        MarsView.HighlightTouchListener touchListener = this.touchListener;
        if (touchListener != null) {
            PointF point = new PointF(e.getX(), e.getY());
            return touchListener.onTouch(point, e.getAction());
        }
        return false;
    }

    public final void activate() {
        checkUiThread();
        MarsView.HighlightListener listener = this.listener;
        active = true;
        if (listener != null) {
            listener.onHighlightStart();
        }
    }

    /**
     * The first call with a non-zero width only stores the bounds, and zero-width bounds are
     * ignored. Later calls rescale the target by the width ratio on
     * both axes. Old left 0 and width 100 with new left 10 and width 200 gives scale 2, so x 30
     * maps to 10 + 30 * 2 = 70.
     */
    public void onBoundsChanged(Rect newBounds) {
        // Zero-width bounds are dropped and the previous bounds kept.
        if (newBounds.width() <= 0) {
            return;
        }
        Rect bounds = this.bounds;
        this.bounds = newBounds;
        // With no previous bounds or no region, the new bounds are only stored.
        if (bounds != null && target != null) {

            RectF bounds1_ = target.primaryRect;
            RectF bounds2_ = target.secondaryRect;
            // Only the width ratio is used, so a change in height alone leaves the region
            // unscaled.
            float scale = (float) newBounds.width() / bounds.width();

            float left1_ = newBounds.left + (bounds1_.left - bounds.left) * scale;
            float top1_ = newBounds.top + (bounds1_.top - bounds.top) * scale;
            // Right and bottom come from the scaled width and height added to the mapped left and
            // top.
            float right1_ = left1_ + bounds1_.width() * scale;
            float bottom1_ = top1_ + bounds1_.height() * scale;

            float left2_ = newBounds.left + (bounds2_.left - bounds.left) * scale;
            float top2_ = newBounds.top + (bounds2_.top - bounds.top) * scale;
            float right2_ = left2_ + bounds2_.width() * scale;
            float bottom2_ = top2_ + bounds2_.height() * scale;

            float left;
            float top;
            float right;
            float bottom;
            // All four corners of each quad go through the same mapping, and its tag is kept.
            List<Quad> rects = new ArrayList<>(target.quads.size());
            for (Quad rect : (List<Quad>) target.quads) {
                left = newBounds.left + (rect.getFirstPoint().x - bounds.left) * scale;
                top = newBounds.top + (rect.getFirstPoint().y - bounds.top) * scale;
                right = newBounds.left + (rect.getSecondPoint().x - bounds.left) * scale;
                bottom = newBounds.top + (rect.getSecondPoint().y - bounds.top) * scale;
                float right2 = newBounds.left + (rect.getThirdPoint().x - bounds.left) * scale;
                float bottom2 = newBounds.top + (rect.getThirdPoint().y - bounds.top) * scale;
                float right3 = newBounds.left + (rect.getFourthPoint().x - bounds.left) * scale;
                float bottom3 = newBounds.top + (rect.getFourthPoint().y - bounds.top) * scale;
                rects.add(new Quad(new PointF(left, top), new PointF(right, bottom),new PointF(right2, bottom2),new PointF(right3, bottom3), rect.getTag()));
            }

            // A new region is built and label, kind and data are carried over unchanged.
            MarsView.HighlightRegion newTarget = new MarsView.HighlightRegion(
                    new RectF(left1_, top1_, right1_, bottom1_),
                    new RectF(left2_, top2_, right2_, bottom2_),
                    target.label,
                    target.kind,
                    target.data,
                    rects
            );
            // Reuses the current key, so listeners get the change callback with the rescaled
            // region.
            assign(key, newTarget);
        }
    }

    /**
     * Skipped while a claimed gesture is in progress, while inactive, or when no key is set; the
     * region is cleared before the end callback.
     */
    public void cancel() {
        if (state != HitState.HIT) {
            if (active) {
                String key = this.key;
                if (key != null) {
                    this.target = null;
                    dispatchEnd(key);
                }
            }
        }
    }

    public void assign(String key, MarsView.HighlightRegion target) {
        this.key = key;
        this.target = target;
        // Starts only on the first assignment after an end, so that sequence yields start then
        // changed, and later assignments only changed.
        if (!active) {
            activate();
        }
        notifyTarget(target);
    }

    public final void notifyTarget(MarsView.HighlightRegion point) {
        checkUiThread();
        MarsView.HighlightListener listener = this.listener;
        if (listener != null) {
            listener.onHighlightChanged(point);
        }
    }

    /**
     * Example: a missed ACTION_DOWN sets NOT_HIT and returns false, ACTION_MOVE returns true, and
     * ACTION_UP resets to UNDECIDED and returns false. A claimed gesture returns true for every
     * event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!active) {
            return false;
        }
        int action = event.getAction();
        switch (state) {
            default:
            case UNDECIDED:
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        if (hitTest(event)) {
                            state = HitState.HIT;
                            return true;
                        }
                        state = HitState.NOT_HIT;
                        break;
                }
                break;
            case HIT:
                switch (action) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // No break: after resetting, the up or cancel event still reaches hitTest.
                        state = HitState.UNDECIDED;
                    default:
                        hitTest(event);
                }
                return true;
            case NOT_HIT:
                switch (action) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        state = HitState.UNDECIDED;
                        break;
                }
                break;
        }
        // ACTION_MOVE is consumed in every state that reaches here, hit or not.
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                return true;
        }
        return false;
    }

    /**
     * Makes the next ACTION_DOWN be tested again without changing active.
     */
    public void resetState() {
        state = HitState.UNDECIDED;
    }

    public void setListener(MarsView.HighlightListener listener) {
        this.listener = listener;
    }

    public void setTouchListener(MarsView.HighlightTouchListener touchListener) {
        this.touchListener = touchListener;
    }
}
