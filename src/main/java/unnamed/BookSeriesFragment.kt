/*
 * Shows the presenter's series list in a grid whose column count follows the RecyclerView width,
 * and passes events between the adapter, the library and the parent fragment. Most callbacks post
 * their work through MainThreadRunner. The parent fragment, held weakly as a PanelListener,
 * receives state, visibility, adapter and item updates. onCreateView builds the adapter from
 * presenter.getSeriesList() and registers this fragment as the library's view listener. Content
 * events reload the content in the presenter and update the matching adapter positions. Clicking
 * an item marks its series for removal and opens a cancel dialog.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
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
import java.lang.ref.WeakReference

class BookSeriesFragment(private val presenter: BookLibraryState) : BaseTabFragment(),
    ConnectionCallback,
    BookViewListener,
    BookSeriesItemClickListener {
    /**
     * Stays null until onCreateView, so the earlier callbacks that use it do nothing.
     */
    private var seriesAdapter: BookSeriesBlockAdapter? = null
    /**
     * Held weakly so this fragment does not keep the parent fragment alive. It stays null unless
     * onAttach finds a parent implementing PanelListener.
     */
    private var listenerRef: WeakReference<PanelListener>? = null
    /**
     * The latest snapshot taken from the presenter; it is replaced on refresh.
     */
    private var seriesList: List<BookSeries>? = null
    /**
     * Set by showCancelDownloadDialog and cleared in the posted body of dismissCancelDialog.
     */
    private var cancelDialog: AlertDialog? = null
    /**
     * Starts at -1 so the first layout pass always sets a layout manager.
     */
    private var lastWidth: Int = -1

    /** The library changed: the cancel dialog closes and the library screen reads the library again. */
    override fun onDataChanged() {
        dismissCancelDialog()
        // onDataRefreshed runs at once on the caller's thread, while the dismissal is only posted,
        // so the refresh starts before the dialog closes.
        onDataRefreshed()
    }

    /**
     * Returns the adapter's selected books, or null before the adapter exists.
     */
    override fun getItems(): List<BookSeries>? {
        return seriesAdapter?.let { adapter ->
            adapter.selectedBooks
        }
    }

    /**
     * When the tab becomes visible every item is selected; when it is hidden every item is
     * deselected.
     */
    override fun onTabVisibilityChanged(isVisible: Boolean) {
        MainThreadRunner.post {
            seriesAdapter?.let { adapter ->
                when (isVisible) {
                    false -> {
                        adapter.deselectAll()
                    }
                    true -> {
                        adapter.selectAll()
                    }
                }
            }
        }
    }

    /**
     * Paired with onTabHidden: this resets the selection and turns pull-to-refresh on, and the
     * other shows every checkbox and turns it off.
     */
    override fun onTabShown() {
        MainThreadRunner.post {
            seriesAdapter?.let { adapter ->
                adapter.resetSelection()
            }
            view?.let { view ->
                view.findViewById<SwipeRefreshLayout>(R.id.book_series_refresh)
            }?.let { swipeRefreshLayout ->
                swipeRefreshLayout.isEnabled = true
            }
        }
    }

    override fun onTabHidden() {
        MainThreadRunner.post {
            seriesAdapter?.let { adapter ->
                adapter.showAllCheckboxes()
            }
            view?.let { view ->
                view.findViewById<SwipeRefreshLayout>(R.id.book_series_refresh)
            }?.let { swipeRefreshLayout ->
                swipeRefreshLayout.isEnabled = false
            }
        }
    }

    override fun onRefreshRequested() {
        MainThreadRunner.post {
            // The field is assigned even when the presenter returns null, which leaves the adapter
            // data unchanged but still notifies it.
            presenter.getSeriesList().let { list ->
                seriesList = list
            }
            seriesList?.let { list ->
                seriesAdapter?.updateDataSet(list)
            }
            seriesAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * When there is no parent listener, or it has been collected, the call has no effect.
     */
    override fun configure(isLoading: Boolean, hasMore: Boolean) {
        MainThreadRunner.post {
            listenerRef?.get()?.setState(isLoading, hasMore)
        }
    }

    override fun setEnabled(isLoading: Boolean) {
        MainThreadRunner.post {
            listenerRef?.get()?.setVisible(isLoading)
        }
    }

    override fun isEnabled(): Boolean {
        // Reports false when no parent listener is reachable.
        return listenerRef?.get()?.isActive() ?: false
    }

    override fun attach(bookSeries: BookSeries) {
        MainThreadRunner.post {
            listenerRef?.get()?.setAdapter(bookSeries)
        }
    }

    private fun dismissCancelDialog() {
        MainThreadRunner.post {
            cancelDialog?.dismiss()
            cancelDialog = null
        }
    }

    /**
     * Items are 160 dp wide, and there are never fewer than 3 columns. At density 2 an item is 320
     * px: width 1000 gives ceil(3.125) = 4, width 700 gives max(3, 3) = 3, and width 200 takes the
     * first branch and gives 3. Without an activity the result is 0.
     */
    fun calculateColumnCount(width: Int): Int {
        activity?.resources?.displayMetrics?.let { metrics ->
            val itemWidth = (160 * metrics.density).toInt()
            var columnCount: Int = 0
            if (width < itemWidth) {
                columnCount = 3
            } else {
                columnCount = Math.max(Math.ceil(width.toDouble() / itemWidth).toInt(), 3)
            }
            return columnCount
        }
        return 0
    }

    /**
     * Runs directly instead of being posted, so it executes on the calling thread.
     */
    override fun onDataRefreshed() {
        listenerRef?.get()?.refresh()
    }

    override fun onItemClick(seriesData: BookSeries) {
        MainThreadRunner.post {
            // The series is marked before the dialog opens; OK deletes it, and Cancel only closes
            // the dialog.
            presenter.markPendingRemoval(seriesData)
            showCancelDownloadDialog(seriesData)
        }
    }

    override fun downloadSeries(seriesData: BookSeries) {
        MainThreadRunner.post {
            // Logs the content ids of every content in the series, then passes just this one
            // series to the parent.
            AnalyticsTracker().logDownloadEvent("Library_worklist", seriesData.contents.map { it.contentId })
            listenerRef?.get()?.setItems(listOf(seriesData))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is set only when the parent implements PanelListener; otherwise listenerRef
        // stays null.
        if (parentFragment is PanelListener) {
            listenerRef = WeakReference(parentFragment as PanelListener)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return layoutInflater.inflateViewAttached(R.layout.book_series_block_fragment, container, false).apply {
            findViewById<RecyclerView>(R.id.book_series_recycler_view).let { view ->
                view.viewTreeObserver.addOnGlobalLayoutListener {
                    val width = view.width
                    if (lastWidth != width) {
                        lastWidth = width
                        val columnCount = calculateColumnCount(width)
                        view.layoutManager = GridLayoutManager(MyApplication.getInstance(), columnCount)
                    }
                }
                seriesList = presenter.getSeriesList()
                // This fragment fills two listener roles for the adapter.
                seriesAdapter = BookSeriesBlockAdapter(seriesList, this@BookSeriesFragment, this@BookSeriesFragment)
                view.adapter = seriesAdapter
                view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        when (newState) {
                            RecyclerView.SCROLL_STATE_IDLE -> {
                                seriesAdapter?.refreshVisibleThumbnails()
                            }
                        }
                    }

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // The check is true at either end of the list: canScrollVertically(-1) is
                        // false at the top and canScrollVertically(1) is false at the bottom. At
                        // those points thumbnails refresh without waiting for the scroll to
                        // settle.
                        if ((!recyclerView.canScrollVertically(-1)) || (!recyclerView.canScrollVertically(1))) {
                            seriesAdapter?.refreshVisibleThumbnails()
                        }
                    }
                })
                seriesAdapter?.setListener(this@BookSeriesFragment)
                // The library holds this fragment weakly; this registration is what routes library
                // events to onContentChanged and onContentRemoved.
                BookLibrary.getInstance()?.viewListenerRef = WeakReference<BookViewListener>(this@BookSeriesFragment)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SwipeRefreshLayout>(R.id.book_series_refresh)?.let { swipeRefreshLayout ->
            swipeRefreshLayout.setOnRefreshListener {
                AnalyticsTracker().trackScreen("Library_worklist")
                swipeRefreshLayout.isRefreshing = false
                (activity as? BookLibraryActivity)?.let { blActivity ->
                    blActivity.stopControllerAsync()
                }
            }
        }
    }

    override fun onContentChanged(contentId: String) {
        MainThreadRunner.post {
            presenter.reloadContent(contentId)
            // The index in the presenter's list is used as the adapter position, and every series
            // that matches the content id is updated.
            presenter.getSeriesList()?.forEachIndexed { index, series ->
                if (series.matchesContentId((contentId))) {
                    seriesAdapter?.updateItem(index, series)
                }
            }
        }
    }

    override fun onContentRemoved(contentId: String) {
        MainThreadRunner.post {
            presenter.reloadContent(contentId)
            presenter.getSeriesList()?.forEachIndexed { index, series ->
                if (series.matchesContentId(contentId)) {
                    // Same index matching as onContentChanged, but the item is replaced rather
                    // than updated.
                    seriesAdapter?.replaceItem(index, series)
                }
            }
        }
    }

    override fun showToast(message: String) {
        MainThreadRunner.post {
            // Uses the application context, so the toast does not depend on this fragment's
            // activity.
            Toast.makeText(MyApplication.getInstance(), message, Toast.LENGTH_LONG).show()
        }
    }

    fun showCancelDownloadDialog(seriesData: BookSeries) {
        // Returns without showing anything when the fragment has no activity or the activity is
        // finishing.
        val activity = this.activity ?: return
        if (activity.isFinishing) {
            Log.i("activity is finishing, do nothing")
            return
        }
        // Not cancelable, so only the two buttons close the dialog; OK asks the presenter to
        // delete the series.
        cancelDialog = DialogBuilder(activity)
            .setMessage(R.string.dialog_message_download_cancel)
            .setCancelable(false)
            .setPositiveButton(R.string.button_ok) { _, _ ->
                presenter.deleteSeries(seriesData)
            }
            .setNegativeButton(R.string.button_cancel) { _, _ ->
                dismissCancelDialog()
            }
            .create()
        // Only the display is posted; the dialog is created on the calling thread.
        MainThreadRunner.post {
            DialogWrapper(cancelDialog).showDialogOn(activity)
        }
    }
}
