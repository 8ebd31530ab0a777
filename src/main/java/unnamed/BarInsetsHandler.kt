package unnamed

import android.view.View
import androidx.core.view.WindowInsetsCompat

/**
 * Pads a view by the insets of the given types.
 */
class BarInsetsHandler {
    fun applyInsets(view: View, insets: WindowInsetsCompat, settings: InsetsSettings) {
        val bars = insets.getInsets(settings.typeMask)
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
    }
}
