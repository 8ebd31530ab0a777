/*
 * Shows book volumes in a grid RecyclerView and relays events between a BookVolumeBlockAdapter, a
 * presenter and the parent fragment acting as Controller, the last two held only weakly. onAttach
 * captures the controller, onCreateView builds the adapter and, if it has items, wires the grid,
 * scroll listener and library callback, and onViewCreated starts the controller and hooks
 * swipe-to-refresh. Most callbacks post their work through MainThreadRunner, so views and the
 * adapter are touched on the main thread.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.book.download.BookDownloadManager
import com.ixvano.android.danimeapp.book.library.BookLibrary
import com.ixvano.android.danimeapp.component.DialogBuilder
import com.ixvano.android.danimeapp.component.DialogWrapper
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log

import java.lang.ref.WeakReference

import kotlin.math.ceil
import kotlin.math.max

class BookVolumeFragment(presenter: BookLibraryPresenter) : BaseFragment(), BookVolumeBlockViewEventListener, BookItemCallback,
    BookVolumeBlockAdapter.OnVolumeSelectedListener {
    /**
     * Created in onCreateView; until then it is null and every adapter call here is skipped
     * through the safe calls.
     */
    var adapter: BookVolumeBlockAdapter? = null
    /**
     * Weak so this fragment does not keep the presenter alive; each use re-reads get() and does
     * nothing once it is cleared.
     */
    private val presenterRef = WeakReference(presenter)
    /**
     * Set in onAttach only when the parent fragment is a Controller; otherwise it stays null and
     * all forwarding to the controller is skipped.
     */
    private var eventListener: WeakReference<Controller>? = null
    /**
     * Starts at -1, which no real width matches, so the first layout pass installs a layout
     * manager.
     */
    private var lastWidth = -1
    private var dialog: AlertDialog? = null

    /**
     * Reports the item's download error code to analytics, then hands the controller a one-item
     * list with this content.
     */
    fun onContentReady(contentData: ContentInfo2) {
        MainThreadRunner.post {
            AnalyticsTracker().sendFailure(contentData.downloadErrorCode(), contentData.contentId)
            eventListener?.get()?.setItems(mutableListOf(contentData))
        }
    }

    override fun onVolumeClicked(content: ContentInfo2) {
        MainThreadRunner.post {
            eventListener?.get()?.addHandler(content)
        }
    }

    /**
     * Runs only when the presenter is alive and knows the id; every index holding that id is
     * updated, so duplicates are each refreshed.
     */
    override fun onContentInserted(contentId: String) {
        MainThreadRunner.post {
            val presenter = presenterRef.get()
            if (presenter == null) {
                return@post
            }
            if (!presenter.containsContent(contentId)) {
                return@post
            }
            val contents = presenter.getOwnedOrAllContents()
            contents?.forEachIndexed { index, content ->
                if (content.contentId == contentId) {
                    adapter?.updateItemAndRefresh(index, content)
                }
            }
        }
    }

    /**
     * Same lookup as onContentInserted, but each match goes through updateItemAndNotify instead of
     * updateItemAndRefresh.
     */
    override fun onContentUpdated(contentId: String) {
        MainThreadRunner.post {
            val presenter = presenterRef.get()
            if (presenter == null) {
                return@post
            }
            if (!presenter.containsContent(contentId)) {
                return@post
            }
            val contents = presenter.getOwnedOrAllContents()
            contents?.forEachIndexed { index, content ->
                if (content.contentId == contentId) {
                    adapter?.updateItemAndNotify(index, content)
                }
            }
        }
    }

    override fun openVolume(contentData: ContentInfo2) {
        MainThreadRunner.post {
            eventListener?.get()?.setHandler(contentData)
        }
    }

    override fun setSelectAllChecked(isLoading: Boolean) {
        MainThreadRunner.post { eventListener?.get()?.setEnabled(isLoading) }
    }

    override fun updateSelectionState(isEmpty: Boolean, isMoreAvailable: Boolean) {
        MainThreadRunner.post { eventListener?.get()?.updateState(isEmpty, isMoreAvailable) }
    }

    override fun onVolumeSelected(contentData: ContentInfo2) {
        MainThreadRunner.post {
            AnalyticsTracker().sendDownloadingItemEvent(contentData.contentId)
            confirmDownloadCancel(contentData)
        }
    }

    override fun onDismissRequested() {
        dismissDialog()
    }

    override fun onAdapterRefresh() {
        MainThreadRunner.post {
            adapter?.reloadItemsAsync()
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Puts the position from the presenter's getCount at the top edge, offset 0; nothing happens
     * if the view, the list or the presenter is gone.
     */
    override fun onRestoreScroll() {
        MainThreadRunner.post {
            view?.findViewById<RecyclerView?>(R.id.book_volume_recycler_view)?.let { recyclerView ->
                val layoutManager = recyclerView.getLayoutManager() as GridLayoutManager
                presenterRef.get()?.getCount()?.let {
                    layoutManager.scrollToPositionWithOffset(
                        it,
                        0
                    )
                }
            }
        }
    }

    /**
     * Enabling pull-to-refresh clears the adapter's selection first; onRefreshDisabled instead
     * refreshes the cells before disabling it.
     */
    override fun onRefreshEnabled() {
        MainThreadRunner.post {
            adapter?.clearSelection()
            view?.findViewById<SwipeRefreshLayout?>(R.id.book_volume_refresh)?.setEnabled(true)
        }
    }

    override fun onRefreshDisabled() {
        MainThreadRunner.post {
            adapter?.refreshCells()
            view?.findViewById<SwipeRefreshLayout?>(R.id.book_volume_refresh)?.setEnabled(false)
        }
    }

    override fun getSelectedItems(): List<ContentInfo2>? {
        return adapter?.getSelectedBooks()
    }

    override fun setSelectAll(enabled: Boolean) {
        MainThreadRunner.post {
            if (enabled) {
                adapter?.selectAllCells()
            } else {
                adapter?.deselectAllCells()
            }
        }
    }

    fun getContents(): Array<ContentInfo2>? {
        return presenterRef.get()?.getOwnedOrAllContents()
    }

    override fun isSelectionMode(): Boolean {
        return eventListener?.get()?.isActive() ?: false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (parentFragment is Controller) {
            eventListener = WeakReference(parentFragment as Controller)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = layoutInflater.inflateViewAttached(R.layout.book_volume_block_fragment, container, false)
        adapter = BookVolumeBlockAdapter(this, this)
        // With no items the controller gets onStop and the view is returned before the list,
        // scroll listener, selection listener or library callback are set up.
        if (adapter!!.getItemCount() <= 0) {
            notifyEmpty()
            return view
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.book_volume_recycler_view)
        recyclerView
            .getViewTreeObserver()
            .addOnGlobalLayoutListener {
                // Global layout fires on every layout pass; comparing with lastWidth rebuilds the
                // GridLayoutManager only when the width changes.
                val width = recyclerView.getWidth()
                if (lastWidth != width) {
                    lastWidth = width
                    val layoutManager = GridLayoutManager(
                        MyApplication.getInstance(),
                        calculateSpanCount(width)
                    )
                    recyclerView.setLayoutManager(layoutManager)
                }
            }

        (recyclerView.getItemAnimator() as SimpleItemAnimator?)!!.setSupportsChangeAnimations(false)
        recyclerView.setAdapter(adapter)
        recyclerView.addOnScrollListener(ScrollListener(adapter!!))
        if (adapter != null) {
            adapter!!.setSelectionListener(this)
        }
        val library = BookLibrary.getInstance()
        // Registers this fragment with the library as its BookItemCallback through a weak
        // reference, so the library does not keep it alive.
        library?.itemCallbackRef = WeakReference<BookItemCallback>(this)
        // Reached only on the non-empty path, after the list and callback are set up.
        BookDownloadManager.instance.startDownloadQueueAsync()
        return view
    }

    private fun notifyEmpty() {
        eventListener?.get()?.onStop()
    }

    /**
     * Starts and shows the controller, then makes swipe-to-refresh log an event, stop its spinner
     * at once and reload the presenter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val listener = eventListener
        listener?.let { l ->
            l.get()?.onStart()
        }
        notifyRefreshing()
        val refreshLayout = view.findViewById<SwipeRefreshLayout?>(R.id.book_volume_refresh)
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener {
                AnalyticsTracker().sendRefreshEvent("Library_volumelist")
                refreshLayout.setRefreshing(false)
                showPendingSelection()
            }
        }
    }

    /**
     * If the presenter is gone or has no publisher, nothing is reloaded.
     */
    private fun showPendingSelection() {
        val publisher = presenterRef.get()?.getPublisher()
        if (publisher == null) {
            return
        }
        presenterRef.get()?.reload(publisher)
    }

    /**
     * Does nothing without an activity or while it is finishing. The dialog is not cancelable, so
     * only its buttons close it: OK looks the content up again by id and queues it only if the
     * presenter still finds it; Cancel dismisses.
     */
    fun confirmDownloadCancel(contentData: ContentInfo2) {
        val activity = getActivity()
        if (activity == null) {
            return
        }
        if (activity.isFinishing()) {
            Log.i("activity is finishing, do nothing")
            return
        }
        dialog = DialogBuilder(activity)
            .setMessage(R.string.dialog_message_download_cancel)
            .setCancelable(false)
            .setPositiveButton(R.string.button_ok) { _, _ ->
                val contents = presenterRef.get()
                    ?.findContent(contentData.contentId)
                if (contents != null) {
                    presenterRef.get()?.addToDownloadQueue(contents)
                }
            }
            .setNegativeButton(R.string.button_cancel) { _, _ -> dismissDialog() }
            .create()
        MainThreadRunner.post { DialogWrapper(dialog).showDialogOn(activity) }
    }

    /**
     * Clears the field after dismissing, so a repeated call finds nothing to close.
     */
    private fun dismissDialog() {
        MainThreadRunner.post {
            if (dialog != null) {
                dialog!!.dismiss()
            }
            dialog = null
        }
    }

    fun notifyRefreshing() {
        val listener = eventListener
        listener?.let { l ->
            l.get()?.setVisible(true)
        }
    }

    /**
     * Aims at one column per 160 dp, at least 3; mdpi is 160 dp in pixels. Example: width 2000 px
     * at density 2 gives mdpi 320, 2000 / 320 = 6.25, rounded up to 7; a width below 320 keeps 3.
     * Returns 0 when activity, resources or metrics are missing.
     */
    private fun calculateSpanCount(screenWidth: Int): Int {
        val activity = getActivity() ?: return 0
        val resources = activity.getResources() ?: return 0
        val displayMetrics = resources.getDisplayMetrics() ?: return 0
        val mdpi = (160 * displayMetrics.density).toInt()
        var column = 3
        if (screenWidth >= mdpi) {
            column = max(ceil(screenWidth.toDouble() / mdpi).toInt(), column)
        }
        return column
    }

    /**
     * Loads thumbnails when scrolling stops and, during a scroll, whenever the list sits at its
     * top or bottom edge.
     */
    class ScrollListener(private val adapter: BookVolumeBlockAdapter?) : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE && adapter != null) {
                adapter.loadThumbnails()
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            if (!recyclerView.canScrollVertically(-1) ||
                !recyclerView.canScrollVertically(1)
            ) {
                // The list is at its top or bottom edge, so load the thumbnails now.
                if (adapter != null) {
                    adapter.loadThumbnails()
                }
            }
        }
    }

    companion object
}
