/*
 * Controls a footer view with download, delete and other buttons, holding both the view and the
 * callbacks weakly. Construction posts the click binding to the main thread, and each click calls
 * the matching VolumeListCallbacks method. State changes are also posted, so buttons change on a
 * later main-thread pass. Once the view or the delegate has been collected, the setters and clicks
 * do nothing.
 */
package unnamed

import android.view.View
import android.widget.Button
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log
import java.lang.ref.WeakReference

class ViewBinder(view: View) {
    /**
     * Weak so the binder does not keep the view alive. Every lookup goes through get() and becomes
     * a no-op after collection.
     */
    private val viewRef = WeakReference(view)
    /**
     * Null until setDelegateRef is called, so clicks that arrive before then are dropped.
     */
    private var delegateRef: WeakReference<VolumeListCallbacks>? = null

    private fun setDownloadButtonEnabled(enabled: Boolean) {
        val view = viewRef.get()
        val button = view?.findViewById<Button>(R.id.download_button)
        // A null view or a missing button leaves nothing to change.
        button?.isEnabled = enabled

    }

    private fun setDeleteButtonEnabled(enabled: Boolean) {
        val view = viewRef.get()
        val button = view?.findViewById<Button>(R.id.download_delete_button)
        button?.isEnabled = enabled
    }

    private fun setOtherButtonEnabled(enabled: Boolean) {
        val view = viewRef.get()
        val button = view?.findViewById<Button>(R.id.other_button)
        button?.isEnabled = enabled
    }

    private fun notifyDownloadRequested() {
        // The other two notify methods follow the same pattern. The other button maps to
        // onSortMenuRequested.
        delegateRef?.get()?.onDownloadAction()
    }

    private fun notifyDeleteRequested() {
        delegateRef?.get()?.onDeleteRequested()
    }

    private fun notifyOtherRequested() {
        delegateRef?.get()?.onSortMenuRequested()
    }

    /**
     * Binding is posted rather than run inline, so the listeners attach only after the constructor
     * has returned and the main thread runs the task.
     */
    init {
        scheduleBinding()
    }

    private fun scheduleBinding() {
        MainThreadExecutor.post { bindClickListeners(this) }
    }

    /**
     * Passing null detaches the callbacks, so later clicks are ignored.
     */
    fun setDelegateRef(delegateRef: WeakReference<VolumeListCallbacks>?) {
        this.delegateRef = delegateRef
    }

    fun postButtonStates(isEnabled: Boolean, isLoading: Boolean) {
        // The arguments swap places here.
        MainThreadExecutor.post { applyButtonStates(isLoading, this, isEnabled) }
    }

    fun postStateUpdate(isHide: Boolean, isLoading: Boolean) {
        // applyDeleteState posts again, so the buttons change two main-thread passes after this
        // call.
        MainThreadExecutor.post { applyDeleteState(isHide, this, isLoading) }
    }

    companion object {
        /**
         * isHide true passes false as isEnabled, which disables all three buttons. isHide false
         * enables them, except download while loading.
         */
        fun applyDeleteState(isHide: Boolean, binder: ViewBinder, isLoading: Boolean) {
            if (isHide) binder.postButtonStates(false, isLoading)
            else binder.postButtonStates(true, isLoading)
        }

        /**
         * For example, isEnabled true with isLoading true disables download and enables delete and
         * other. isEnabled false disables all three whatever isLoading is.
         */
        fun applyButtonStates(isLoading: Boolean, binder: ViewBinder, isEnabled: Boolean) {
            if (isLoading) binder.setDownloadButtonEnabled(false)
            else binder.setDownloadButtonEnabled(isEnabled)
            binder.setDeleteButtonEnabled(isEnabled)
            binder.setOtherButtonEnabled(isEnabled)
        }

        /**
         * Each button is looked up again through the weak reference. If the view is gone by the
         * time this runs, no listener is attached.
         */
        fun bindClickListeners(binder: ViewBinder) {
            val view = binder.viewRef.get()
            val downloadButton = view?.findViewById<Button>(R.id.download_button)
            downloadButton?.setOnClickListener { v -> onDownloadClick(binder, v) }
            val deleteButton = binder.viewRef.get()?.findViewById<Button>(R.id.download_delete_button)
            deleteButton?.setOnClickListener { v -> onDeleteClick(binder, v) }
            val otherButton = binder.viewRef.get()?.findViewById<Button>(R.id.other_button)
            otherButton?.setOnClickListener { v -> onOtherClick(binder, v) }
        }

        /**
         * The click handlers only log and forward. The clicked view v is not used.
         */
        fun onDownloadClick(binder: ViewBinder, v: View) {
            Log.v("BookVolumeFooter: click download_button")
            binder.notifyDownloadRequested()
        }

        fun onDeleteClick(binder: ViewBinder, v: View) {
            Log.v("BookVolumeFooter: click download_delete_button")
            binder.notifyDeleteRequested()
        }

        fun onOtherClick(binder: ViewBinder, v: View) {
            Log.v("BookVolumeFooter: click other_button")
            binder.notifyOtherRequested()
        }
    }
}
