/*
 * A fragment lists the presenter's book series in a grid RecyclerView and passes user actions and
 * library callbacks either to the presenter or to a parent PanelListener. The list is read from
 * presenter.getSeriesList() when the view is created, and again on refresh and content changes,
 * then handed to BookSeriesListAdapter. Most callbacks post their work through MainThreadExecutor
 * rather than touching views directly. The parent is held only weakly and is captured in onAttach,
 * so panel calls do nothing if it is absent or not a PanelListener. Clicking an item marks it for
 * removal and opens a confirm dialog whose OK deletes the series.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.book.library.BookLibrary
import com.ixvano.android.danimeapp.book.library.BookLibraryActivity
import com.ixvano.android.danimeapp.component.DialogBuilder
import com.ixvano.android.danimeapp.component.DialogWrapper
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.ContextUtils
import java.lang.ref.WeakReference

class SeriesListFragment(val presenter: BookLibraryState
) : BaseTabFragment(),
        ConnectionCallback,
        BookViewListener,
        BookSeriesItemClickListener {

    companion object {
    }

    /**
     * Created in onCreateView and null before then, so every adapter call goes through ?. and is
     * skipped until the view exists.
     */
    private var adapter: BookSeriesListAdapter? = null
    /**
     * Weak, so this fragment does not keep its parent alive; set only when the parent fragment
     * implements PanelListener.
     */
    private var listener: WeakReference<PanelListener>? = null
    /**
     * Mutable copy of the presenter's list, replaced whenever the list is read again.
     */
    private var seriesList: MutableList<BookSeries>? = null
    /**
     * Kept so dismissDialog can close the open confirm dialog; reset to null once dismissed.
     */
    private var downloadDialog : AlertDialog? = null

    /**
     * Any data change closes an open download-cancel dialog, so a choice is never made against
     * stale data, and has the library screen read the library again.
     */
    override fun onDataChanged() {
        dismissDialog()
        onDataRefreshed()
    }

    /**
     * Null before onCreateView has built the adapter.
     */
    override fun getItems(): List<BookSeries>? {
        return adapter?.selectedBooks
    }

    /**
     * A shown tab selects every item and a hidden tab clears the selection.
     */
    override fun onTabVisibilityChanged(visible: Boolean) {
        MainThreadExecutor.post {
            if (visible) {
                adapter?.selectAll()
            } else {
                adapter?.deselectAll()
            }
        }
    }

    override fun onTabShown() {
        MainThreadExecutor.post {
            adapter?.resetSelection()
            // Pull-to-refresh is allowed only while the tab is shown; onTabHidden turns it off
            // again.
            view?.findViewById<SwipeRefreshLayout>(R.id.book_series_refresh)?.let {
                it.isEnabled = true
            }
        }
    }

    override fun onTabHidden() {
        MainThreadExecutor.post {
            adapter?.showAllCheckboxes()
            view?.findViewById<SwipeRefreshLayout>(R.id.book_series_refresh)?.let {
                it.isEnabled = false
            }
        }
    }

    /**
     * If the presenter returns null, the adapter keeps its old data but is still told to redraw.
     */
    override fun onRefreshRequested() {
        MainThreadExecutor.post {
            seriesList = presenter.getSeriesList()?.toMutableList()
            seriesList?.let {
                adapter?.updateDataSet(it)
            }
            adapter?.notifyDataSetChanged()
        }
    }

    override fun configure(loading:Boolean, refreshing:Boolean) {
        MainThreadExecutor.post {
            listener?.get()?.setState(loading, refreshing)
        }
    }

    override fun setEnabled(enabled:Boolean) {
        MainThreadExecutor.post {
            listener?.get()?.setVisible(enabled)
        }
    }

    /**
     * False when no panel listener was attached or it has already been collected.
     */
    override fun isEnabled(): Boolean {
        return listener?.get()?.isActive() ?: false
    }

    override fun attach(bookSeries: BookSeries) {
        MainThreadExecutor.post {
            listener?.get()?.setAdapter(bookSeries)
        }
    }

    fun getColumnCount(): Int {
        // Tablets get two grid columns, everything else gets one.
        return if (ContextUtils.isTablet(activity)) {
            2
        } else {
            1
        }
    }

    /**
     * Unlike most callbacks here, this calls the panel directly instead of posting.
     */
    override fun onDataRefreshed() {
        listener?.get()?.refresh()
    }

    override fun onItemClick(seriesData: BookSeries) {
        MainThreadExecutor.post {
            // The series is marked before the dialog opens, and pressing Cancel only closes the
            // dialog, so the mark is not undone here.
            presenter.markPendingRemoval(seriesData)
            showDownloadCancelDialog(seriesData)
        }
    }

    override fun downloadSeries(seriesData: BookSeries) {
        MainThreadExecutor.post {
            // Logs the ids of every content in the series, then hands the panel a one-item list.
            AnalyticsTracker().logDownloadEvent("Library_worklist", seriesData.contents.map { it.contentId })
            listener?.get()?.setItems(listOf(seriesData))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The listener stays null when the parent is missing or of another type.
        if (parentFragment is PanelListener) {
            listener = WeakReference(parentFragment as PanelListener)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = layoutInflater.inflateViewAttached( R.layout.book_series_list_fragment, container, false)

        val recycler = view.findViewById<RecyclerView>(R.id.book_series_recycler_view)
        val columns: Int = getColumnCount()
        // Uses the application context, with the column count taken from getColumnCount.
        recycler?.layoutManager = GridLayoutManager(MyApplication.getInstance(), columns)

        seriesList = presenter.getSeriesList()?.toMutableList()
        // This fragment is passed as both constructor listeners and is set again through
        // setListener below.
        adapter = BookSeriesListAdapter(seriesList, this, this)
        recycler.adapter = adapter
        recycler.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Thumbnails reload once scrolling comes to rest.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        adapter?.refreshVisibleThumbnails()
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Reached the top or the bottom of the list
                    if (!recyclerView.canScrollVertically(-1) || !recyclerView.canScrollVertically(1)) {
                        adapter?.refreshVisibleThumbnails()
                    }
                }
            })
        adapter?.setListener(this)

        // Registered weakly with the BookLibrary singleton, so the library does not keep the
        // fragment alive; nothing is registered if getInstance returns null.
        BookLibrary.getInstance()?.viewListenerRef = WeakReference<BookViewListener>(this)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SwipeRefreshLayout>(R.id.book_series_refresh)?.let {
            it.setOnRefreshListener {
                AnalyticsTracker().sendEvent("Library_worklist")
                // The spinner stops at once; the actual work is asking the activity to stop its
                // controller, which is skipped outside BookLibraryActivity.
                it.isRefreshing = false
                val bookLibraryActivity: BookLibraryActivity? = activity as? BookLibraryActivity
                if (bookLibraryActivity == null) {
                    return@setOnRefreshListener
                }
                bookLibraryActivity.stopControllerAsync()
            }
        }
    }

    override fun onContentChanged(contentId: String) {
        MainThreadExecutor.post {
            presenter.reloadContent(contentId)
            // Every index whose series matches the id is updated, so several rows can change from
            // one call.
            presenter.getSeriesList()?.forEachIndexed{ i, series ->
                if (series.matchesContentId(contentId)) {
                    adapter?.updateItem(i, series)
                }
            }
        }
    }

    override fun onContentRemoved(contentId: String) {
        MainThreadExecutor.post {
            presenter.reloadContent(contentId)
            presenter.getSeriesList()?.forEachIndexed{ i, series ->
                if (series.matchesContentId(contentId)) {
                    // Same matching as onContentChanged, but the matching rows are replaced
                    // instead of updated.
                    adapter?.replaceItem(i, series)
                }
            }
        }
    }

    override fun showToast(message: String) {
        MainThreadExecutor.post {
            // Uses the application context, so the toast does not depend on this fragment still
            // being attached.
            Toast.makeText(MyApplication.getInstance(), message, Toast.LENGTH_LONG).show()
        }
    }

    private fun dismissDialog() {
        // Posted, so the dismissal and the reset to null run together in one task.
        MainThreadExecutor.post {
            downloadDialog?.dismiss()
            downloadDialog = null
        }
    }

    private fun showDownloadCancelDialog( seriesData: BookSeries ) {
        // With no activity, or one that is finishing, nothing is shown, while the series stays
        // marked for removal.
        val activity = activity ?: return
        if (activity.isFinishing) {
            Log.i("activity is finishing, do nothing")
            return
        }
        // Not cancelable, so only the two buttons close the dialog; OK deletes the series through
        // the presenter.
        downloadDialog = DialogBuilder(activity)
                .setMessage(R.string.dialog_message_download_cancel)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok) { _: DialogInterface, _: Int ->
                    presenter.deleteSeries(seriesData)
                }
                .setNegativeButton(R.string.button_cancel) { _: DialogInterface, _: Int ->
                    dismissDialog()
                }
                .create()
        // Shown in a posted task through DialogWrapper, against the activity captured above.
        MainThreadExecutor.post {
            DialogWrapper(downloadDialog).showDialogOn(activity)
        }
    }
}
