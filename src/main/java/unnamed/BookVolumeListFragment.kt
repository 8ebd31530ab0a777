/*
 * Shows the volumes of a book library in a RecyclerView and acts as the view that the presenter
 * drives, passing selection and item events up to a parent Controller. The presenter and
 * controller are held only through weak references, and the controller is captured in onAttach
 * only when the parent fragment implements Controller. onCreateView builds the adapter. Only when
 * the adapter has items does it wire the list, register with BookLibrary and start the download
 * queue; otherwise it reports the empty state. Most callbacks post their work through
 * MainThreadRunner, so views and the adapter are touched from those posted tasks.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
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
import java.lang.ref.WeakReference

class BookVolumeListFragment(presenter: BookLibraryPresenter?) : BaseFragment(), VolumeListView, BookItemCallback,
        BookVolumeBlockAdapter.OnVolumeSelectedListener {
    /**
     * Weak, so the fragment does not keep the presenter alive; every use goes through get() and
     * quietly does nothing once it is cleared.
     */
    private val presenter: WeakReference<BookLibraryPresenter>
    /**
     * Stays null unless onAttach finds a parent fragment implementing Controller, so every
     * listener call is a no-op under any other host.
     */
    private var eventListener: WeakReference<Controller>? = null
    /**
     * Created in onCreateView; any adapter call made before that does nothing.
     */
    private var adapter: BookVolumeListAdapter? = null
    /**
     * Kept so dismissDialog can close the dialog later; reset to null after dismissal.
     */
    private var cancelDialog: AlertDialog? = null

    /**
     * コンストラクタ
     * @param presenter 実装間コンテキスト
     */
    init {
        this.presenter = WeakReference(presenter)
    }

    private fun notifyListenerLoading() {
        eventListener?.get()?.setVisible(true)
    }

    private fun dismissDialog() {
        // Dismissal is posted, so it runs after a show that was posted earlier.
        MainThreadRunner.post {
            cancelDialog?.dismiss()
            cancelDialog = null
        }
    }

    private fun notifyEmptyState() {
        eventListener?.get()?.onStop()
    }

    /**
     * ダウンロードキャンセル確認ダイアログ表示
     * @param contentData
     */
    private fun showDownloadCancelDialog(contentData: ContentInfo2) {
        // No dialog is built when the fragment has no activity or the activity is finishing.
        val activity = this.activity ?: return
        if (activity.isFinishing()) return
        cancelDialog = DialogBuilder(activity)
                .setMessage(R.string.dialog_message_download_cancel)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok) { _: DialogInterface?, _: Int ->
                    val registered: ContentInfo2? = presenter.get()?.findContent(contentData.contentId)
                    // The OK button looks the content up again by id and queues the presenter's
                    // registered instance, not the passed object; an id the presenter no longer
                    // finds queues nothing.
                    if (registered != null) {
                        presenter.get()?.addToDownloadQueue(registered)
                    }
                }
                .setNegativeButton(R.string.button_cancel) { _: DialogInterface?, _: Int ->
                    dismissDialog()
                }
                .create()
        // cancelDialog is assigned before this post, so the posted show sees the new dialog.
        MainThreadRunner.post {
            DialogWrapper(cancelDialog).showDialogOn(activity)
        }
    }

    /**
     * 更新する
     */
    private fun onRefreshRequested() {
        // Reloads only when the presenter exists and returns a publisher id.
        presenter.get()?.getPublisher()?.let { pubId -> presenter.get()?.reload(pubId) }
    }

    /**
     * ダイアログを閉じる
     */
    override fun onDismissRequested() {
        dismissDialog()
    }

    /**
     * getter
     *
     * @return
     */
    override fun getSelectedItems(): List<ContentInfo2>? = adapter?.selectedBooks

    /**
     * setter
     *
     * @param flag
     */
    override fun setSelectAll(flag: Boolean) {
        // true selects every item and false unselects every item.
        MainThreadRunner.post {
            if (flag) {
                adapter?.selectAllAsync()
            } else {
                adapter?.unselectAllAsync()
            }
        }
    }

    /**
     * 更新を有効化
     */
    override fun onRefreshEnabled() {
        MainThreadRunner.post {
            // Enabling clears the selection before turning pull-to-refresh back on, while
            // onRefreshDisabled refreshes the checkboxes and turns it off.
            adapter?.deselectAllAsync()
            val refresh: SwipeRefreshLayout? = view?.findViewById(R.id.book_volume_refresh)
            if (refresh != null) {
                refresh.isEnabled = true
            }
        }
    }

    /**
     * 更新を無効化
     */
    override fun onRefreshDisabled() {
        MainThreadRunner.post {
            adapter?.refreshCheckboxesAsync()
            val refresh: SwipeRefreshLayout? = view?.findViewById(R.id.book_volume_refresh)
            if (refresh != null) {
                refresh.isEnabled = false
            }
        }
    }

    /**
     * スクロール位置の復元
     */
    override fun onRestoreScroll() {
        MainThreadRunner.post {
            // Skipped when the fragment has no view.
            val layout: RecyclerView = view?.findViewById(R.id.book_volume_recycler_view) ?: return@post
            val manager = layout.layoutManager as LinearLayoutManager
            // The presenter's count is used as the target position with zero offset; a count of 12
            // puts item 12 at the top of the list.
            val position = presenter.get()?.getCount()
            if (position != null) {
                manager.scrollToPositionWithOffset(position, 0)
            }
        }
    }

    /**
     * アダプタの再読み込み
     */
    override fun onAdapterRefresh() {
        MainThreadRunner.post {
            adapter?.reloadItemsAsync()
            // After the adapter reloads its items, the whole list is redrawn.
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * ローディング状態セット
     * @param noneSelected
     * @param allInaccessible
     */
    override fun onSelectionStateChanged(noneSelected: Boolean, allInaccessible: Boolean) {
        MainThreadRunner.post {
            eventListener?.get()?.updateState(noneSelected, allInaccessible)
        }
    }

    /**
     * イベントリスナへ有効状態を通知
     */
    override fun onAllSelectedStateChanged(state: Boolean) {
        MainThreadRunner.post {
            eventListener?.get()?.setEnabled(state)
        }
    }

    /**
     * イベントリスナの状態を返す
     * @return イベントリスナがない場合は false
     */
    override fun isSelectionMode(): Boolean = eventListener?.get()?.isActive() ?: false

    /**
     * イベントリスナへコンテンツを通知する
     * @param content
     */
    override fun onVolumeTapped(content: ContentInfo2) {
        MainThreadRunner.post {
            eventListener?.get()?.addHandler(content)
        }
    }

    /**
     * イベントリスナへコンテンツを通知する
     * @param content
     */
    override fun onVolumeMenuRequested(content: ContentInfo2) {
        MainThreadRunner.post {
            eventListener?.get()?.setHandler(content)
        }
    }

    /**
     * getter
     * @return
     */
    fun getContents(): Array<ContentInfo2>? {
        // Null when the presenter has been cleared or holds no array.
        return presenter.get()?.getOwnedOrAllContents()
    }

    /**
     * 該当するコンテンツの表示を更新する
     * @param contentId
     */
    override fun onContentInserted(contentId: String) {
        // Ids the presenter does not hold are ignored. Every array index whose id matches is
        // refreshed, so duplicate entries all update. Indices of getOwnedOrAllContents() are passed as
        // adapter positions.
        MainThreadRunner.post {
            val currentPresenter = presenter.get() ?: return@post
            if (!currentPresenter.containsContent(contentId)) {
                return@post
            }
            val contentDataArray: Array<ContentInfo2>? = currentPresenter.getOwnedOrAllContents()
            if (contentDataArray == null) {
                return@post
            }
            var i = 0
            val contentDataArrayLength: Int = contentDataArray.size
            while (i < contentDataArrayLength) {
                val contentInfo = contentDataArray[i]
                if (contentInfo.contentId == contentId) {
                    // An insert rewrites only the item content at the matching position, via
                    // updateItemContent.
                    adapter?.updateItemContent(i, contentInfo)
                }
                i++
            }
        }
    }

    /**
     * 該当するコンテンツの表示を更新する
     * @param contentId
     */
    override fun onContentUpdated(contentId: String) {
        // Same lookup as onContentInserted, but each matching position goes to updateItem instead
        // of updateItemContent.
        MainThreadRunner.post {
            val currentPresenter = presenter.get() ?: return@post
            if (!currentPresenter.containsContent(contentId)) {
                return@post
            }
            val contentDataArray: Array<ContentInfo2>? = currentPresenter.getOwnedOrAllContents()
            if (contentDataArray == null) {
                return@post
            }
            var i = 0
            val contentDataArrayLength: Int = contentDataArray.size
            while (i < contentDataArrayLength) {
                val contentInfo = contentDataArray[i]
                if (contentInfo.contentId == contentId) {
                    adapter?.updateItem(i, contentInfo)
                }
                i++
            }
        }
    }

    /**
     * コンテンツの削除をイベントリスナへ通知する
     * @param contentData
     */
    fun removeContent(contentData: ContentInfo2) {
        MainThreadRunner.post {
            // The download error code and id are sent to analytics before the content goes to the
            // listener as a one-element list.
            AnalyticsTracker().sendFailure(contentData.downloadErrorCode(), contentData.contentId)
            eventListener?.get()?.setItems(listOf(contentData))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The only place eventListener is set.
        if (parentFragment is Controller) {
            val controller = parentFragment as Controller
            eventListener = WeakReference(controller)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutInflater = this.layoutInflater
        val layout = R.layout.book_volume_list_fragment
        // Inflated with the fragment's own layoutInflater, not the passed one, and not attached to
        // the container.
        val view: View = layoutInflater.inflateViewAttached(layout, container, false)

        adapter = BookVolumeListAdapter(this, this)
        // A null adapter counts as zero items. With no items the listener's onStop is called, and
        // the recycler view gets no layout manager, adapter or scroll listener.
        if (adapter?.itemCount ?: 0 <= 0) {
            notifyEmptyState()
        } else {
            val recyclerView: RecyclerView? = view.findViewById(R.id.book_volume_recycler_view)
            recyclerView?.setLayoutManager(LinearLayoutManager(MyApplication.getInstance(), LinearLayoutManager.VERTICAL, false))

            // Change animations are turned off, so item change updates appear without the change
            // animation.
            val simpleItemAnimator = recyclerView?.getItemAnimator() as SimpleItemAnimator
            simpleItemAnimator.setSupportsChangeAnimations(false)

            recyclerView.setAdapter(adapter)
            // The listener loads thumbnails when scrolling stops or reaches an edge.
            recyclerView.addOnScrollListener(RecyclerScrollListener(adapter))
            adapter?.delegate = this

            var library: BookLibrary? = BookLibrary.getInstance()
            // Lets BookLibrary call back into this fragment without keeping it alive.
            library?.itemCallbackRef = WeakReference<BookItemCallback>(this)

            var downloadManager = BookDownloadManager.instance
            // The download queue is started only when the list has at least one item.
            downloadManager.startDownloadQueueAsync()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener gets onStart, then setVisible(true) through notifyListenerLoading.
        eventListener?.get()?.onStart()

        notifyListenerLoading()
        val refreshLayout: SwipeRefreshLayout? = view.findViewById(R.id.book_volume_refresh)
        refreshLayout?.setOnRefreshListener {
            AnalyticsTracker().sendRefreshEvent("Library_volumelist")
            // The spinner is cleared at once, so it does not wait for the reload to finish.
            refreshLayout.setRefreshing(false)
            onRefreshRequested()
        }
    }

    /**
     * ダウンロードキャンセル確認ダイアログを表示する。
     *
     * @param contentData
     */
    override fun onVolumeSelected(contentData: ContentInfo2) {
        MainThreadRunner.post {
            // The analytics event is sent even if the dialog is then skipped because the activity
            // is missing or finishing.
            AnalyticsTracker().sendDownloadCancelEvent(contentData.contentId)
            showDownloadCancelDialog(contentData)
        }
    }

    class RecyclerScrollListener(private val adapter: BookVolumeListAdapter?) : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                adapter?.loadVisibleThumbnails()
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // canScrollVertically(-1) is false at the top and canScrollVertically(1) is false at
            // the bottom, so scroll events load thumbnails only at an edge. A list too short to
            // scroll loads them on every call.
            if (!recyclerView.canScrollVertically(-1) || !recyclerView.canScrollVertically(1)) {
                adapter?.loadVisibleThumbnails()
            }
        }
    }
}
