/*
 * Drives a select-all checkbox and an edit-end button inside a weakly held view, forwarding
 * toggles and edit-end clicks to a weakly held Controller3 listener. View lookup and click wiring
 * are posted through MainThreadRunner rather than done in the constructor. setChecked and
 * scheduleUncheck also post, so their effects land after the calling code returns.
 */
package unnamed

import android.view.View
import android.widget.Button
import android.widget.ImageView

import com.ixvano.android.danimeapp.R

import java.lang.ref.WeakReference

class SelectAllController(view: View) {
    private var view: WeakReference<View>? = null
    private var checkboxImage: ImageView? = null
    private var selectAllButton: Button? = null
    private var editEndButton: Button? = null
    /**
     * Tracks the shown checkbox state. It changes even before binding, while checkboxImage is
     * still null and no image is set.
     */
    private var checked: Boolean = false
    private var listener: WeakReference<Controller3>? = null

    init {
        this.view = WeakReference(view)
        scheduleBind()
    }

    private fun bindViews(controller: SelectAllController) {
        controller.checkboxImage = controller.view?.get()?.findViewById(R.id.select_all_checkbox_image)
        controller.selectAllButton = controller.view?.get()?.findViewById(R.id.select_all_button)
        controller.selectAllButton?.setOnClickListener { v ->
            onSelectAllClick(controller, v)
        }
        controller.editEndButton = controller.view?.get()?.findViewById(R.id.edit_end_button)
        controller.editEndButton?.setOnClickListener { v ->
            onEditEndClick(controller, v)
        }
    }

    fun scheduleBind() {
        MainThreadRunner.post { bindViews(this) }
    }

    fun setListener(listener: WeakReference<Controller3>) {
        this.listener = listener
    }

    fun showChecked() {
        checkboxImage?.setImageResource(R.drawable.ic_book_checkbox_checked)
        checked = true
    }

    fun showUnchecked() {
        checkboxImage?.setImageResource(R.drawable.ic_book_checkbox)
        checked = false
    }

    private fun onSelectAllClick(controller: SelectAllController, view: View) {
        controller.toggleSelectAll()
    }

    fun toggleSelectAll() {
        if (checked) {
            showUnchecked()
        } else {
            showChecked()
        }
        // The listener receives the state just switched to, so a click from unchecked sends true.
        // If the listener has been collected, the call is skipped.
        listener?.get()?.setActive(checked)
    }

    private fun onEditEndClick(controller: SelectAllController, view: View) {
        controller.notifyEditEnd()
    }

    fun notifyEditEnd() {
        listener?.get()?.stop()
    }

    /**
     * Unlike toggleSelectAll, this path and scheduleUncheck update the checkbox without telling
     * the listener.
     */
    fun setChecked(checked: Boolean) {
        MainThreadRunner.post { applyChecked(checked, this) }
    }

    private fun applyChecked(checked: Boolean, controller: SelectAllController) {
        if (checked) {
            controller.showChecked()
        } else {
            controller.showUnchecked()
        }
    }

    fun scheduleUncheck() {
        MainThreadRunner.post { uncheckAll(this) }
    }

    private fun uncheckAll(controller: SelectAllController) {
        controller.showUnchecked()
    }
}
