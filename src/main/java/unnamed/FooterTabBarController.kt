package unnamed

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.ixvano.android.danimeapp.R
import java.lang.ref.WeakReference

/**
 * The popup menu container (popup_menu_view) of the book library screens: the back key closes it
 * through hidePopupMenu before it closes the screen.
 */
class FooterTabBarController {
    private var popupRef: WeakReference<ViewGroup>? = null
    private var contentRef: WeakReference<out Activity>? = null

    /** Finds the screen's popup container once the screen's view is ready. */
    fun initializeAsync(activity: Activity) {
        activity.runOnUiThread {
            popupRef = WeakReference(activity.findViewById<ViewGroup>(R.id.popup_menu_view) ?: return@runOnUiThread)
        }
    }

    fun setContentRef(ref: WeakReference<out Activity>) {
        contentRef = ref
    }

    fun hidePopupMenu() {
        popupRef?.get()?.visibility = View.GONE
    }

    fun release() {
        popupRef = null
        contentRef = null
    }
}
