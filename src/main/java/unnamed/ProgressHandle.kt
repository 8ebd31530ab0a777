package unnamed

import android.view.View
import android.view.ViewGroup

/** A progress overlay shown over a view group; dismiss() takes it off again. */
class ProgressHandle(private val root: ViewGroup, private val overlay: View) {
    fun dismiss() {
        root.removeView(overlay)
    }
}
