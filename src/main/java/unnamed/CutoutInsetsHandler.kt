package unnamed

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat

/**
 * Returns the insets with those of the given types consumed, for the children of the view.
 */
class CutoutInsetsHandler {
    fun handle(view: View, insets: WindowInsetsCompat, settings: InsetsSettings): WindowInsetsCompat {
        if (settings.typeMask == 0) {
            return insets
        }
        return WindowInsetsCompat.Builder(insets)
            .setInsets(settings.typeMask, Insets.NONE)
            .build()
    }
}
