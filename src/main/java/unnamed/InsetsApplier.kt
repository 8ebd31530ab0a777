/*
 * Applies window insets to a view in two steps: bar insets become padding for the types in
 * paddingTargetType, then cutout handling with consumeTargetType decides which insets are
 * returned. PaddingInsetsApplier serves as a WindowInsetsListener by forwarding each callback to
 * onApply with the config given at construction.
 */
package unnamed

import android.view.View
import androidx.core.view.WindowInsetsCompat

/**
 * Applies window insets to a view under the config of the dispatch.
 */
interface InsetsApplier {
    fun onApply(v: View, insets: WindowInsetsCompat, config: WindowInsetsConfig): WindowInsetsCompat
}

class PaddingInsetsApplier(val config: WindowInsetsConfig) : WindowInsetsListener, InsetsApplier {
    val barInsetsHandler = BarInsetsHandler()
    val cutoutInsetsHandler = CutoutInsetsHandler()

    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat = onApply(view, insets, config)

    override fun onApply(
        v: View,
        insets: WindowInsetsCompat,
        config: WindowInsetsConfig
    ): WindowInsetsCompat {
        val paddingSettings = config.paddingTargetType
        val consumeSettings = config.consumeTargetType
        barInsetsHandler.applyInsets(v, insets, paddingSettings)
        return cutoutInsetsHandler.handle(v, insets, consumeSettings)
    }
}
