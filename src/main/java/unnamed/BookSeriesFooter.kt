/*
 * Wires the download, delete-download and archive buttons of a series footer view to a
 * LifecycleListener and toggles whether they are enabled. The view and the listener are both held
 * through WeakReference, so once either has been collected the lookups give null and the calls do
 * nothing. A click is logged and then forwarded to the listener's onCloudDownloadRequested,
 * onDeleteSelected or onArchiveSelected. listenerRef starts null, so clicks reach no one until it
 * is assigned. Binding and state changes are posted through MainThreadRunner before they touch the
 * buttons.
 */
package unnamed

import android.view.View
import android.widget.Button

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log

import java.lang.ref.WeakReference

class BookSeriesFooter(view: View) {

    var viewRef: WeakReference<View> = WeakReference(view)

    var listenerRef: WeakReference<LifecycleListener>? = null

    init {
        bindButtonsOnUiThread()
    }

    fun bindButtonsOnUiThread() {
        MainThreadRunner.runOnMainThread {
            viewRef.get()?.findViewById<Button>(R.id.download_button)?.setOnClickListener { button ->
                onDownloadClick(button)
            }
            viewRef.get()?.findViewById<Button>(R.id.download_delete_button)?.setOnClickListener { button ->
                onDownloadDeleteClick(button)
            }
            viewRef.get()?.findViewById<Button>(R.id.archive_button)?.setOnClickListener { button ->
                onArchiveClick(button)
            }
        }
    }

    private fun onArchiveClick(button: View) {
        Log.v("BookSeriesFooter: click archive_button")
        notifyArchive()
    }

    private fun onDownloadDeleteClick(button: View) {
        Log.v("BookSeriesFooter: click download_delete_button")
        notifyDeleteDownload()
    }

    private fun onDownloadClick(button: View) {
        Log.v("BookSeriesFooter: click download_button")
        notifyDownload()
    }

    /**
     * Passes the inverse of isDownloading as the first argument and the caller's isReadyToDownload
     * as the second. For example, (true, true) becomes updateButtonsOnUiThread(false, true), which
     * disables all three buttons.
     */
    fun updateButtonStates(isDownloading: Boolean, isReadyToDownload: Boolean) {
        MainThreadRunner.runOnMainThread {
            if (isDownloading) {
                updateButtonsOnUiThread(false, isReadyToDownload)
            } else {
                updateButtonsOnUiThread(true, isReadyToDownload)
            }
        }
    }

    /**
     * Download is enabled only when isDownloading is false and isReadyToDownload is true, while
     * delete and archive follow isReadyToDownload alone.
     */
    fun updateButtonsOnUiThread(isReadyToDownload: Boolean, isDownloading: Boolean) {
        MainThreadRunner.runOnMainThread {
            if (isDownloading) {
                setDownloadEnabled(false)
            } else {
                setDownloadEnabled(isReadyToDownload)
            }
            setDownloadDeleteEnabled(isReadyToDownload)
            setArchiveEnabled(isReadyToDownload)
        }
    }

    fun setDownloadEnabled(flag: Boolean) {
        viewRef.get()?.findViewById<Button>(R.id.download_button)?.isEnabled = flag
    }

    fun setDownloadDeleteEnabled(flag: Boolean) {
        viewRef.get()?.findViewById<Button>(R.id.download_delete_button)?.isEnabled = flag
    }

    fun setArchiveEnabled(flag: Boolean) {
        viewRef.get()?.findViewById<Button>(R.id.archive_button)?.isEnabled = flag
    }

    fun notifyDownload() {
        listenerRef?.get()?.onCloudDownloadRequested()
    }

    fun notifyDeleteDownload() {
        listenerRef?.get()?.onDeleteSelected()
    }

    fun notifyArchive() {
        listenerRef?.get()?.onArchiveSelected()
    }

}
