/*
 * Animates a view's layout width from a start value to an end value over 200 ms with acceleration;
 * each frame sets the width and requests a new layout.
 */
package unnamed

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * 幅のアニメーション
 */
class WidthAnimation private constructor(
    private val view: View,
    private val startWidth: Int,
    private val widthDelta: Int) : Animation() {

    init {
        configure()
    }

    override fun willChangeBounds(): Boolean {
        return true
    }

    fun configure() {
        duration = 200
        interpolator = AccelerateInterpolator()
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // Width is the start plus the delta scaled by progress, truncated to Int. From 100 to 300
        // the delta is 200, so at an interpolatedTime of 0.5 the width is 200. requestLayout makes
        // the new width take effect.
        view.layoutParams.width = (startWidth + widthDelta * interpolatedTime).toInt()
        view.invalidate()
        view.requestLayout()
    }

    companion object {
        @JvmStatic
        fun create(view: View, startWidth: Int, endWidth: Int): WidthAnimation {
            val widthDelta = endWidth - startWidth
            return WidthAnimation(view, startWidth, widthDelta)
        }
    }
}
