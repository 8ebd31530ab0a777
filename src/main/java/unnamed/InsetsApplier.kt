package unnamed

import android.view.View
import androidx.core.view.WindowInsetsCompat

class InsetsApplier(val config: WindowInsetsConfig) : WindowInsetsListener {
    val firstInsetsHandler = BarInsetsHandler()
    val secondInsetsHandler = CutoutInsetsHandler()

    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val paddingSettings = config.paddingTargetType
        val consumeSettings = config.consumeTargetType
        firstInsetsHandler.applyInsets(view, insets, paddingSettings)
        // Padding is applied from the incoming insets first; only the cutout handler's result,
        // built with the consume settings, is returned.
        return secondInsetsHandler.handle(view, insets, consumeSettings)
    }
}
