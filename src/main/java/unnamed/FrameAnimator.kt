package unnamed

import android.graphics.drawable.AnimationDrawable
import android.widget.ImageView

/**
 * Plays the frame animation set as the view's background (an animation-list drawable). start()
 * always plays it from the first frame; a view whose background is no animation does nothing.
 */
class FrameAnimator(private val view: ImageView) {

    private val animation: AnimationDrawable?
        get() = view.background as? AnimationDrawable

    fun isRunning(): Boolean = animation?.isRunning ?: false

    fun start() {
        val animation = animation ?: return
        animation.stop()
        animation.selectDrawable(0)
        animation.start()
    }
}
