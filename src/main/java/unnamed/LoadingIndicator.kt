/*
 * Shows a progress bar over a translucent mask with a short fade-in. Hiding makes both views GONE
 * and detaches an optional container from its parent. The showing state is judged from the
 * progress bar's visibility alone.
 */
package unnamed

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ProgressBar
import com.ixvano.android.danimeapp.log.Log

/**
 * プログレスバーと半透明マスクView[maskView]でインジケータを表示する。
 */
internal class LoadingIndicator(private val progress: ProgressBar,
                                private val maskView: View,
                                private val container: ViewGroup?) {

    /**
     * Both views start hidden, so a new indicator is not showing until show is called.
     */
    init {
        progress.visibility = View.GONE
        maskView.visibility = View.GONE
    }

    interface OnHideListener {
        fun onHidden()
    }

    class NoOpAnimationListener : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation) {
        }

        override fun onAnimationEnd(animation: Animation) {
        }

        override fun onAnimationStart(animation: Animation) {
        }

    }

    @JvmOverloads
    fun hide(listener: OnHideListener? = null) {
        progress.visibility = View.GONE;
        maskView.visibility = View.GONE;
        // Removal is tried only when the container exists and has a parent; either miss is only
        // logged, and the listener is still notified.
        if (container != null) {
            val containerParent = container.parent as? ViewGroup
            if (containerParent != null) {
                containerParent.removeView(container)
                Log.v("complete hideIndicatorView. remove TopLayout.")
            } else {
                Log.w("hideIndicatorView cannot removeView. TopLayout's parentView is null.")
            }
        }else{
            Log.e("hideIndicatorView cannot removeView. TopLayout is null")
        }
        listener?.onHidden()
    }

    /**
     * show does not set the mask colour, so callers apply it separately. The colour is grey 160 at
     * alpha 120 of 255, a bit under half opaque.
     */
    fun applyMaskColor() : Unit = maskView.setBackgroundColor(DEFAULT_MASK_COLOR)

    fun show() {
        progress.visibility = View.VISIBLE
        maskView.visibility = View.VISIBLE


        // One AlphaAnimation instance fades both views from alpha 0 to 1 over 100 ms.
        val animation:Animation = AlphaAnimation(0.0f, 1.0f)
        animation.duration = 100
        animation.setAnimationListener(NoOpAnimationListener())

        progress.startAnimation(animation)
        maskView.startAnimation(animation)
    }

    fun isShowing(): Boolean {
        return progress.visibility == View.VISIBLE
    }
    companion object{
        val DEFAULT_MASK_COLOR = Color.argb(120, 160, 160, 160)
    }
}
