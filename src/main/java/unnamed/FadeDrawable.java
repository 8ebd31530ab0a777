/*
 * Wraps another drawable and draws it on a timed alpha envelope: wait startDelay, fade in, hold,
 * fade out, then draw nothing. start, called directly or by setVisible(true, true), turns the four
 * durations into absolute uptime deadlines. draw picks the phase from the current time: while
 * fading it invalidates every frame, and otherwise it schedules one invalidation at the next phase
 * boundary. Other Drawable calls are forwarded to the wrapped drawable, and DrawableCallback
 * routes that drawable's invalidation and scheduling requests through this one.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class FadeDrawable extends Drawable {
    public final Drawable drawable;
    public final int startDelay;
    public final int fadeInDuration;
    public final int holdDuration;
    public final int fadeOutDuration;
    /**
     * Peak alpha set through setAlpha; the fade phases scale from and to this value rather than
     * applying it at once.
     */
    public int alpha = 255;
    /**
     * Earliest invalidation already scheduled; Long.MAX_VALUE means none is pending.
     */
    public long nextInvalidateTime = Long.MAX_VALUE;
    public long startTime;
    public long fadeInEndTime;
    public long holdEndTime;
    public long fadeOutEndTime;

    public FadeDrawable(Drawable drawable, int startDelay, int fadeInDuration, int holdDuration, int fadeOutDuration) {
        super();
        // Throws NullPointerException on a null drawable before any field is set.
        drawable.getClass();
        this.drawable = drawable;
        this.startDelay = startDelay;
        this.fadeInDuration = fadeInDuration;
        this.holdDuration = holdDuration;
        this.fadeOutDuration = fadeOutDuration;
        drawable.setCallback(new DrawableCallback());
    }

    /**
     * Schedules only when the time is earlier than the pending one, so repeated calls in one phase
     * do not queue duplicate callbacks.
     */
    public final void scheduleInvalidate(long when) {
        if (when >= nextInvalidateTime) {
            return;
        }
        nextInvalidateTime = when;
        scheduleSelf(this::invalidateSelf, when);
    }

    public final void start() {
        // Example: uptime 5000, startDelay 100, fadeIn 300, hold 1000 and fadeOut 300 give
        // deadlines 5100, 5400, 6400 and 6700.
        final long startTime = SystemClock.uptimeMillis() + startDelay;
        this.startTime = startTime;
        fadeInEndTime = startTime + fadeInDuration;
        holdEndTime = fadeInEndTime + holdDuration;
        fadeOutEndTime = holdEndTime + fadeOutDuration;
        scheduleInvalidate(startTime);
    }

    public void draw(Canvas canvas) {
        final long curTime = SystemClock.uptimeMillis();

        if (curTime < startTime) {
            scheduleInvalidate(startTime);
        } else if (curTime <= fadeInEndTime && fadeInDuration > 0) {
            // At 5250 in the example above, 150 of 300 ms have passed, so alpha 255 gives (int)
            // 127.5 = 127.
            drawable.setAlpha((int) ((curTime - startTime) / (float) fadeInDuration * alpha));
            drawable.draw(canvas);
            // Invalidating on every frame keeps the fade animating until fadeInEndTime.
            invalidateSelf();
        } else if (curTime < holdEndTime) {
            drawable.setAlpha(alpha);
            drawable.draw(canvas);
            scheduleInvalidate(holdEndTime);
        } else if (curTime <= fadeOutEndTime && fadeOutDuration > 0) {
            // Alpha falls linearly to 0 as curTime reaches fadeOutEndTime; after that no branch
            // matches and nothing is drawn.
            drawable.setAlpha((int) ((fadeOutEndTime - curTime) / (float) fadeOutDuration * alpha));
            drawable.draw(canvas);
            invalidateSelf();
        }

        // Clearing the marker lets a later draw schedule again for the next phase boundary.
        nextInvalidateTime = Long.MAX_VALUE;
    }

    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | drawable.getChangingConfigurations();
    }

    public Drawable getCurrent() {
        return drawable;
    }

    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public boolean getPadding(Rect padding) {
        return drawable.getPadding(padding);
    }

    public boolean isStateful() {
        return drawable.isStateful();
    }

    public Drawable mutate() {
        drawable.mutate();
        return this;
    }

    public void onBoundsChange(final Rect bounds) {
        drawable.setBounds(bounds);
    }

    public boolean onLevelChange(int level) {
        return drawable.setLevel(level);
    }

    public boolean onStateChange(int[] state) {
        return drawable.setState(state);
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    /**
     * Only a show with restart set restarts the timeline; hiding, or showing without restart,
     * keeps the existing deadlines.
     */
    public boolean setVisible(boolean visible, boolean restart) {
        if (visible && restart) {
            start();
        }

        drawable.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    /**
     * Registered on the wrapped drawable in the constructor, so its redraw and scheduling requests
     * act on this wrapper.
     */
    public class DrawableCallback implements Callback {
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }
    }
}
