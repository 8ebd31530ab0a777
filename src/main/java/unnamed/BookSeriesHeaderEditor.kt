package unnamed

import android.view.View
import android.widget.ImageView
import com.ixvano.android.danimeapp.R
import java.lang.ref.WeakReference

/**
 * The series tab's edit header (viewgroup_book_series_edit_header): select all and end editing.
 * The view and listener are held weakly; once either is collected, clicks do nothing.
 */
class BookSeriesHeaderEditor(view: View) {
    private val viewRef = WeakReference(view)
    private var listenerRef: WeakReference<Controller3>? = null
    private var allChecked = false

    init {
        MainThreadRunner.post {
            viewRef.get()?.findViewById<View>(R.id.select_all_button)?.setOnClickListener { toggleAllChecked() }
            viewRef.get()?.findViewById<View>(R.id.edit_end_button)?.setOnClickListener { listenerRef?.get()?.stop() }
        }
    }

    fun setListenerRef(listenerRef: WeakReference<Controller3>) {
        this.listenerRef = listenerRef
    }

    /** Edit mode starts with nothing checked. */
    fun showEditState() {
        setAllChecked(false)
    }

    fun setAllChecked(checked: Boolean) {
        MainThreadRunner.post { showAllChecked(checked) }
    }

    private fun showAllChecked(checked: Boolean) {
        allChecked = checked
        viewRef.get()?.findViewById<ImageView>(R.id.select_all_checkbox_image)?.setImageResource(
            if (checked) R.drawable.ic_book_checkbox_checked else R.drawable.ic_book_checkbox
        )
    }

    /** The new state is shown, then the listener checks or clears every series. */
    private fun toggleAllChecked() {
        showAllChecked(!allChecked)
        listenerRef?.get()?.setActive(allChecked)
    }
}
