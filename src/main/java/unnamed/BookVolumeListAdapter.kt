/*
 * Shows a user's book volumes in a RecyclerView list and manages a multi-select mode over them.
 * Each row is a BookCheckState held in items, whose index is the adapter position. items is built
 * from the fragment's getContents() at construction and again by reloadItems. bindItemViews fills
 * a row both from onBindViewHolder and on every window attach. Selection changes write isChecked
 * and checkedDate into items and then report to the VolumeListView listener, and selectedBooks
 * returns the checked rows in the order they were checked. Most public mutators post their work
 * through MainThreadRunner to companion helpers, and both the fragment and the listener are held
 * through weak references.
 */
package unnamed

import android.animation.ValueAnimator
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.book.bookviewsupportparts.BookVolumeDownloadProgressView
import com.ixvano.android.danimeapp.book.bookviewsupportparts.BookThumbnailImageView
import com.ixvano.android.danimeapp.log.Log
import java.lang.ref.WeakReference
import java.util.Date

/**
 * 書棚表示アダプタ
 */
/// Book Volume List Adapter

class BookVolumeListAdapter(
    bookVolumeListFragment: BookVolumeListFragment,
    bookVolumeListViewEventListener: VolumeListView
) : RecyclerView.Adapter<BookVolumeListAdapter.BookVolumeViewHolder>(),
    BookVolumeDownloadProgressView.ProgressCancelListener {

    /**
     * Caches every child view of one row, looked up once when the holder is created, so binding a
     * row never searches the view tree again.
     */
    class BookVolumeViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val titleView: TextView
        private val downloadStatusView: TextView
        private val unreadView: TextView
        private val readView: TextView
        private val progressBar: ProgressBar
        private val downloadProgressView: BookVolumeDownloadProgressView
        private val menuView: View
        private val expirationDateView: TextView
        private val thumbnailView: BookThumbnailImageView
        private val selectCheckbox: ImageView
        private val selectedFrame: View
        private val downloadErrorCodeView: TextView
        private val downloadFailureIcon: ImageView
        private val newBookView: TextView
        private val freeVolumeView: TextView
        private val saleIcon: ImageView
        private val saleEndTimeView: TextView
        private val dateLabelArea: ConstraintLayout
        private val reservedView: TextView
        private val publicationDateView: TextView

        init {
            titleView = view.findViewById(R.id.book_volume_cell_title_textview)
            downloadStatusView = view.findViewById(R.id.book_volume_cell_download_status_view)
            unreadView = view.findViewById(R.id.book_volume_cell_unread_view)
            readView = view.findViewById(R.id.book_volume_cell_read_view)
            progressBar = view.findViewById(R.id.book_volume_progressbar)
            downloadProgressView = view.findViewById(R.id.book_volume_progress_circle)
            menuView = view.findViewById(R.id.book_volume_list_menu)
            expirationDateView = view.findViewById(R.id.book_volume_expiration_date_textview)
            thumbnailView = view.findViewById(R.id.book_volume_cell_thumbnail_imageview)
            selectCheckbox = view.findViewById(R.id.select_checkbox_image)
            selectedFrame = view.findViewById(R.id.cell_selected_frame)
            downloadErrorCodeView = view.findViewById(R.id.book_volume_download_error_code_textview)
            downloadFailureIcon = view.findViewById(R.id.book_download_failure_image)
            newBookView = view.findViewById(R.id.book_volume_cell_list_new_book_textview)
            freeVolumeView = view.findViewById(R.id.book_volume_cell_list_has_free_volume_textview)
            saleIcon = view.findViewById(R.id.book_volume_list_sale)
            saleEndTimeView = view.findViewById(R.id.book_volume_sale_end_time_textview)
            dateLabelArea = view.findViewById(R.id.book_date_label_area)
            reservedView = view.findViewById(R.id.book_volume_cell_list_reserved_textview)
            publicationDateView = view.findViewById(R.id.book_volume_cell_list_publication_date_textview)
        }

        fun getSelectCheckbox(): ImageView = selectCheckbox

        fun getTitleView(): TextView = titleView

        fun getDownloadStatusView(): TextView = downloadStatusView

        fun getUnreadView(): TextView = unreadView

        fun getReadView(): TextView = readView

        fun getProgressBar(): ProgressBar = progressBar

        fun getDownloadProgressView(): BookVolumeDownloadProgressView = downloadProgressView

        fun getMenuView(): View = menuView

        fun getExpirationDateView(): TextView = expirationDateView

        fun getThumbnailView(): BookThumbnailImageView = thumbnailView

        fun getSelectedFrame(): View = selectedFrame

        fun getDownloadErrorCodeView(): TextView = downloadErrorCodeView

        fun getDownloadFailureIcon(): ImageView = downloadFailureIcon

        fun getNewBookView(): TextView = newBookView

        fun getFreeVolumeView(): TextView = freeVolumeView

        fun getSaleIcon(): ImageView = saleIcon

        fun getSaleEndTimeView(): TextView = saleEndTimeView

        fun getDateLabelArea(): ConstraintLayout = dateLabelArea

        fun getReservedView(): TextView = reservedView

        fun getPublicationDateView(): TextView = publicationDateView
    }

    /**
     * Orders rows by checkedDate, earliest first, so that sorting with it gives the order in which
     * rows were checked.
     */
    internal class ItemComparator : Comparator<BookCheckState> {
        override fun compare(first: BookCheckState, second: BookCheckState): Int {
            return compareValues(first.checkedDate, second.checkedDate)
        }
    }

    /**
     * Makes the checkbox visible only when its expand animation ends, so the box widens while
     * still invisible and appears at full width.
     */
    private class ShowOnEndListener(private val view: ImageView) : android.animation.Animator.AnimatorListener {

        override fun onAnimationStart(animation: android.animation.Animator) {}
        override fun onAnimationEnd(animation: android.animation.Animator) {
            view.visibility = View.VISIBLE
        }
        override fun onAnimationCancel(animation: android.animation.Animator) {}
        override fun onAnimationRepeat(animation: android.animation.Animator) {}
    }

    /**
     * Hides the checkbox only after its collapse animation ends, so the box shrinks to zero width
     * while still drawn.
     */
    private class HideOnEndListener(private val view: ImageView) : android.animation.Animator.AnimatorListener {

        override fun onAnimationStart(animation: android.animation.Animator) {}
        override fun onAnimationEnd(animation: android.animation.Animator) {
            view.visibility = View.INVISIBLE
        }
        override fun onAnimationCancel(animation: android.animation.Animator) {}
        override fun onAnimationRepeat(animation: android.animation.Animator) {}
    }

    /**
     * Weak, so the adapter does not keep the fragment alive; every use goes through get(), and a
     * cleared reference makes lookups return early or yield 0 or an empty list.
     */
    var fragmentRef: WeakReference<BookVolumeListFragment>? = WeakReference(bookVolumeListFragment)

    /**
     * When this reference is cleared, isSelectionMode() falls back to false everywhere, so rows
     * bind as if selection mode were off.
     */
    val listenerRef: WeakReference<VolumeListView> = WeakReference(bookVolumeListViewEventListener)
    /**
     * Receives onVolumeSelected when a row's download progress view reports a cancel; with no
     * delegate set, the cancel is ignored.
     */
    var delegate: BookVolumeBlockAdapter.OnVolumeSelectedListener? = null


    /**
     * @property [cellWidthDp] チェックボックスのセルの幅（dp）
     */
    val cellWidthDp = 44

    /**
     * Row state in adapter-position order: replaceItem swaps single entries and reloadItems
     * rebuilds the whole list, neither of which notifies the RecyclerView.
     */
    var items: MutableList<BookCheckState> = ArrayList()

    /**
     * Fills items from the fragment's current contents, with each row starting unchecked; if the
     * fragment is already gone or returns null, the list stays empty.
     */
    init {
        items.clear()

        val contents = fragmentRef?.get()?.getContents()
        if (contents != null) {
            for (content in contents) {
                val checkState = BookCheckState(content)
                items.add(checkState)
            }
        }
    }

    /**
     * 画面に表示されているセルの中で最も上にある行番号を取得する
     * @param recyclerView リサイクラービュー
     * @return 行番号（見つからない場合は-1）
     */
    private fun findFirstAttachedPosition(recyclerView: RecyclerView): Int {
        // Scans positions from 0 upward and stops at the first one that has a holder; for example,
        // with rows 0 to 11 scrolled off, this returns 12 after twelve lookups.
        for (position in 0 until items.size) {
            if (recyclerView.findViewHolderForAdapterPosition(position) != null) {
                return position
            }
        }
        return RecyclerView.NO_POSITION
    }

    /**
     * 画面に表示されているセルのビューホルダーを取得する
     * @return ビューホルダーのリスト
     */
    private fun getVisibleViewHolders(): List<BookVolumeViewHolder> {
        // Finds the RecyclerView by id inside the fragment's view; if the fragment, its view or
        // the layout manager is missing, the list comes back empty.
        val list = ArrayList<BookVolumeViewHolder>()
        val recyclerView = fragmentRef?.get()?.view?.findViewById<RecyclerView>(R.id.book_volume_recycler_view)
        val layoutManager = recyclerView?.layoutManager
        if (recyclerView == null || layoutManager == null) {
            Log.e("LayoutManager is null. Do nothing.")
            return list
        }
        // Assumes the list is laid out by a LinearLayoutManager; the cast throws for any other
        // layout manager type.
        val linearLayoutManager = layoutManager as LinearLayoutManager
        val firstPosition = findFirstAttachedPosition(recyclerView)
        if (firstPosition < 0) {
            Log.e("firstPosition is $firstPosition. return empty list.")
            return list
        }
        // The range runs from the first attached row across as many rows as there are child views,
        // and positions with no holder are skipped.
        val lastPosition = computeLastVisiblePosition(linearLayoutManager, firstPosition)
        for (position in firstPosition..lastPosition) {
            val holder = recyclerView.findViewHolderForAdapterPosition(position)
            if (holder != null) {
                list.add(holder as BookVolumeViewHolder)
            }
        }
        return list
    }

    /**
     * 表示中のセルのチェックボックスを非選択・非表示にする
     */
    private fun deselectVisibleItems() {
        // Read once, so every visible row gets the same menu visibility.
        val isSelectionMode = listenerRef.get()?.isSelectionMode() ?: false
        for (holder in getVisibleViewHolders()) {
            val position = holder.adapterPosition
            // Unpurchased rows are left alone here because bindDisabledState already shows the
            // disabled checkbox image for them; this method only changes views, and
            // deselectAllItems clears the flags in items afterwards.
            if (items[position].bookContent.purchaseState != PurchaseState.NOPURCHASE) {
                setCheckboxState(holder, false)
                setSelectionIndicator(holder, false)
            }
            setCheckboxAnimated(holder, false)
            setMenuVisible(holder, isSelectionMode)
        }
    }

    /**
     * プログレスバーを初期化・バインドする
     * @param view ダウンロードプログレスビュー
     * @param progress 初期進捗率
     * @param isVisible 表示するかどうか
     * @param position 行位置
     */
    private fun bindProgress(
        view: BookVolumeDownloadProgressView,
        progress: Float,
        isVisible: Boolean,
        position: Int
    ) {
        // The progress view is told its row position first, so a later cancel can report which row
        // it belongs to.
        view.setupProgressBar(position)
        // Cancel taps come back through onCancel with the position given to
        // setupProgressBar above.
        view.setListener(this)

        // A hidden view is reset to 0 progress, so a recycled holder does not keep the previous
        // row's progress for when it is shown again.
        if(isVisible) {
            view.visibility = View.VISIBLE
            view.postProgress(progress)
        } else {
            view.visibility = View.GONE
            view.postProgress(0f)
        }
    }

    /**
     * 画面に表示されている中で最も下にあるセルの行番号（adapter position）を取得する
     * @param layoutManager レイアウトマネージャ
     * @param firstPosition 最初の行位置
     * @return 最終行値
     */
    fun computeLastVisiblePosition(
        layoutManager: LinearLayoutManager,
        firstPosition: Int
    ): Int {
        // Adds the number of attached child views to the first position; for example, first
        // position 12 with 8 children gives 19.
        return firstPosition + layoutManager.childCount - 1
    }

    /**
     * Applies the look of an unpurchased row, which cannot be selected. It runs after bindBadges
     * and hides the download and read badges that bindBadges may have shown; it also dims the
     * thumbnail to 0.3, grays the title and shows the disabled checkbox.
     */
    fun bindDisabledState(
        holder: BookVolumeViewHolder,
        salesEndDate: String,
        content: ContentInfo2
    ) {
        holder.getDownloadStatusView().visibility = View.GONE
        holder.getReadView().visibility = View.GONE
        holder.getUnreadView().visibility = View.GONE
        TextViewCompat.setTextAppearance(holder.getTitleView(), R.style.a_14px_gray)
        holder.getProgressBar().visibility = View.GONE
        holder.getThumbnailView().alpha = 0.3F
        holder.getSelectCheckbox().setImageResource(R.drawable.ic_book_checkbox_disabled)
        holder.getSelectedFrame().visibility = View.INVISIBLE

        // When a reservation date label exists, the sale end text is cleared so the date area
        // shows only the publication date set by bindReservedLabel.
        val saleStatusLabel = getStatusLabel(content.reservationDisplayStatus, content.publicationDateDisplayStatus)

        if (saleStatusLabel != null) {
            holder.getDateLabelArea().visibility = View.VISIBLE
            holder.getSaleEndTimeView().text = ""
        } else {
            // Without a date label, the date area is shown only when there is sale end text to
            // show in it.
            if (salesEndDate.isNotEmpty()) {
                holder.getDateLabelArea().visibility = View.VISIBLE
            } else {
                holder.getDateLabelArea().visibility = View.GONE
            }
        }
    }

    /**
     * 選択されているデータを選択された順で取得
     * @return 選択された書籍情報リスト
     */
    val selectedBooks: List<ContentInfo2>
        get() {
            // Keeps only checked rows and sorts them by check time. For example, A checked at
            // 10:00 and B at 9:00 gives [B, A]. sortedWith is stable, so rows stamped with equal
            // dates keep their list order.
            val selectedBooks = items.filter { it.isChecked }
                .sortedWith(ItemComparator())
                .map { it.bookContent }
            return selectedBooks
        }

    /**
     * Applies the look of a purchased row. The checkbox image and the selection frame follow the
     * row's isChecked flag.
     */
    fun bindSelectableState(
        holder: BookVolumeViewHolder,
        checkState: BookCheckState,
        salesEndDate: String,
        expirationDate: String
    ) {
        applyPurchaseAlpha(holder, checkState.bookContent)
        setCheckboxState(holder, checkState.isChecked)
        setSelectionIndicator(holder, checkState.isChecked)

        // Sale end text takes the date area, so the expiration text that bindItemViews set just
        // before is cleared; the date area shows only when one of the two texts is non-empty.
        if (salesEndDate.isNotEmpty()) {
            holder.getDateLabelArea().visibility = View.VISIBLE
            holder.getExpirationDateView().text = ""
        } else {
            if (expirationDate.isNotEmpty()) {
                holder.getDateLabelArea().visibility = View.VISIBLE
            } else {
                holder.getDateLabelArea().visibility = View.GONE
            }
        }
    }

    /**
     * 全選択をクリア（UIスレッドで実行）
     */
    fun deselectAllAsync() {
        // Clears selection on the visible rows with an animation and then clears the flags in
        // every row, through deselectAllItems on the main thread.
        MainThreadRunner.runOnUiThread { deselectAllItems(this) }
    }

    /**
     * 指定行を非選択にする
     * @param holder ビューホルダー
     * @param position 行位置
     */
    fun deselectItem(holder: BookVolumeViewHolder, position: Int) {
        // Unpurchased rows never change state, so calling this for them is a no-op. checkedDate is
        // left as it was and is overwritten on the next selectItem.
        val checkState = items[position]
        if (checkState.bookContent.purchaseState == PurchaseState.NOPURCHASE) {
            // 購入していない場合は選択できない。
            return
        }

        setCheckboxState(holder, false)
        setSelectionIndicator(holder, false)

        items[position].isChecked = false
    }




    /**
     * Binds from the current items entry; the position must be inside items, or indexing throws.
     */
    fun bindItem(viewHolder: BookVolumeViewHolder, position: Int) {
        bindItemViews(viewHolder, items[position], position)
    }

    /**
     * Inflates one row and wires its click handlers once per holder. Each handler reads
     * holder.adapterPosition at tap time, so a recycled holder always acts on the row it currently
     * shows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookVolumeViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v = inflateViewAttached(inflater, R.layout.book_volume_list_cell, parent, false)
        val holder = BookVolumeViewHolder(v)

        v.setOnClickListener { view -> onCellClicked(this, holder, view) }
        holder.getThumbnailView().setOnClickListener { view -> onThumbnailClicked(this, holder, view) }
        holder.getThumbnailView().setOnLongClickListener { view -> onThumbnailLongClicked(this, holder, view) }
        holder.getMenuView().setOnClickListener { view -> onMenuClicked(this, holder, view) }
        holder.getDownloadFailureIcon().setOnClickListener { view ->onFailureIconClicked(holder, this, view) }

        // From API 33 (TIRAMISU), fallback line spacing is turned off for the three badge texts,
        // so glyphs from fallback fonts do not make those lines taller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            holder.getDownloadStatusView().setFallbackLineSpacing(false)
            holder.getReadView().setFallbackLineSpacing(false)
            holder.getUnreadView().setFallbackLineSpacing(false)
        }

        return holder
    }


    /**
     * ViewHolderがウィンドウにアタッチされた時に内容をバインドする
     * @param viewHolder ViewHolder
     */
    fun bindAttachedItem(viewHolder: BookVolumeViewHolder) {
        // Rebinds the row each time its holder is attached to the window, so a holder taken back
        // from the view cache without onBindViewHolder still shows the current items entry.
        super.onViewAttachedToWindow(viewHolder)

        val adapterPosition = viewHolder.adapterPosition
        // 行位置がデータの範囲外の場合は何もしない
        if (adapterPosition !in items.indices) {
            // Covers NO_POSITION (-1) and positions left stale after items shrank without a
            // notify, for example after reloadItems.
            return
        }

        bindItemViews(viewHolder, items[adapterPosition], adapterPosition)
    }

    /**
     * 指定行のデータを差し替える（UIスレッドで実行）
     * @param position position
     * @param dataSource dataSource
     */
    fun setItemAt(position: Int, dataSource: ContentInfo2) {
        // Only swaps the data in items and requests no redraw; the row shows the new data on its
        // next bind or after the caller notifies.
        MainThreadRunner.runOnUiThread { replaceItem(dataSource, this, position) }
    }

    /**
     * 指定行のデータを差し替えて再描画する
     * @param position position
     * @param dataSource dataSource
     */
    fun updateItem(position: Int, dataSource: ContentInfo2) {
        // Calls setItemAt first, so the replacement is submitted to MainThreadRunner before the
        // change notification that redraws the row.
        setItemAt(position, dataSource)
        MainThreadRunner.runOnUiThread { notifyItemChangedAt(this, position) }
    }
    /**
     * 指定行のデータを差し替えてダウンロード進捗を更新する（UIスレッドで実行）
     * @param position position
     * @param bookContent bookContent
     */
    fun updateItemContent(position: Int, bookContent: ContentInfo2) {
        // Unlike updateItem, this redraws only the row's download progress view and leaves the
        // rest of the row as bound.
        setItemAt(position, bookContent)
        MainThreadRunner.runOnUiThread { updateProgressAt(this, position, bookContent) }
    }

    /**
     * 表示中のセルのサムネイルを読み込む
     */
    fun loadVisibleThumbnails() {
        // Reloads thumbnails for attached rows only, using setImageUrl instead of the cached
        // loader that loadThumbnail uses during binding.
        getVisibleViewHolders().forEach { viewHolder ->
            val index = viewHolder.adapterPosition
            val contentInfo = items[index].bookContent
            viewHolder.getThumbnailView().setImageUrl(
                contentInfo.paidVolumeId,
                contentInfo.imageUrl,
                BookVolumeListAdapter::class.java.name,
                R.drawable.ic_book_library_thumbnail_noimage
            )
        }
    }

    /**
     * 一覧データを再読み込みする（UIスレッドで実行）
     */
    fun reloadItemsAsync() {
        // Rebuilds items on the main thread; no notify is sent, so the caller must refresh the
        // list.
        MainThreadRunner.runOnUiThread { reloadItems(this) }
    }

    /**
     * Called by a row's download progress view with the position given to setupProgressBar; the
     * main-thread helper forwards that row's content to the delegate.
     */
    override fun onCancel(position: Int) {
        MainThreadRunner.runOnUiThread { notifyDelegateItemClicked(this, position) }
    }

    /**
     * Row count is simply the size of items.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: BookVolumeViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun onViewAttachedToWindow(holder: BookVolumeViewHolder) {
        bindAttachedItem(holder)
    }

    /**
     * 購入状態に応じた透明度を適用
     * @param holder ビューホルダー
     * @param content 書籍情報
     */
    fun applyPurchaseAlpha(holder: BookVolumeViewHolder, content: ContentInfo2) {
        // Sets every alpha and the title style in both branches, because holders are reused and a
        // dimmed row would otherwise leave a later full row dimmed. FreeVolume, Invalid and
        // Expired dim to 0.3; Expiration and Default restore 1.0.
        when (content.expirationDisplayStatus) {
            is ContentState.FreeVolume, ContentState.Invalid, ContentState.Expired -> {
                holder.getDownloadStatusView().alpha = 0.3f
                holder.getReadView().alpha = 0.3f
                holder.getUnreadView().alpha = 0.3f
                holder.getExpirationDateView().alpha = 0.3f

                TextViewCompat.setTextAppearance(holder.getTitleView(), R.style.a_14px_gray)
                holder.getProgressBar().alpha = 0.3f
                holder.getThumbnailView().alpha = 0.3f
            }
            is ContentState.Expiration, ContentState.Default -> {
                holder.getDownloadStatusView().alpha = 1.0f
                holder.getReadView().alpha = 1.0f
                holder.getUnreadView().alpha = 1.0f
                holder.getExpirationDateView().alpha = 1.0f

                TextViewCompat.setTextAppearance(holder.getTitleView(), R.style.a_14px)
                holder.getProgressBar().alpha = 1.0f
                holder.getThumbnailView().alpha = 1.0f
            }
        }
    }

    /**
     * 予約済ラベルの表示を設定
     * @param holder ビューホルダー
     * @param reservationStatus 予約状態
     * @param publicationDate 発売状態
     */
    fun bindReservedLabel(
        holder: BookVolumeViewHolder,
        reservationStatus: ReservationStatus,
        publicationDate: PublicationDate
    ) {
        // The reserved label shows only for RESERVED, while the date text follows getStatusLabel,
        // which accepts any status other than NONE.
        val isReserved = reservationStatus == ReservationStatus.RESERVED
        holder.getReservedView().visibility = if (isReserved) View.VISIBLE else View.GONE

        val dateLabel = getStatusLabel(reservationStatus, publicationDate)
        if (dateLabel != null) {
            holder.getPublicationDateView().visibility = View.VISIBLE
            holder.getPublicationDateView().text = dateLabel
        } else {
            holder.getPublicationDateView().visibility = View.GONE
        }
    }

    /**
     *表示形式の文字列を取得する
     * @param reservationStatus 予約状態
     * @param publicationDate 発売状態
     * @return 表示形式の文字列
     */
    private fun getStatusLabel(
        reservationStatus: ReservationStatus,
        publicationDate: PublicationDate
    ): String? {
        // Returns a label only when there is some reservation status and a present publication
        // date; every other combination gives null, which hides the date text.
        if (reservationStatus != ReservationStatus.NONE && publicationDate is PublicationDate.Present) {
            // 予約状態があり発売日が存在する場合のみ文字列を返す。
            return publicationDate.formattedDate
        }
        return null
    }

    /**
     * Resets all text badges, so bindBadges can then show only those that apply to the bound row.
     */
    fun hideAllBadges(holder: BookVolumeViewHolder){
        holder.getDownloadStatusView().visibility = View.GONE
        holder.getReadView().visibility = View.GONE
        holder.getUnreadView().visibility = View.GONE
        holder.getNewBookView().visibility = View.GONE
        holder.getFreeVolumeView().visibility = View.GONE
    }

    /**
     * INVISIBLE instead of GONE keeps the icon's space, so the layout does not shift between sale
     * and non-sale rows.
     */
    fun bindSaleBadge(holder: BookVolumeViewHolder, saleStatus: SaleInfo) {
        if (saleStatus.isOnSale) {
            holder.getSaleIcon().visibility = View.VISIBLE
        }else{
            holder.getSaleIcon().visibility = View.INVISIBLE
        }
    }

    /// Item Interactions

    private fun updateSelectAllState() {
        // Reports all-selected when the checked count equals the purchased count. For example, 5
        // rows with 3 purchased and 3 checked gives true. With no purchased rows and none checked,
        // 0 equals 0 and this also reports true.
        val selectNum = items.filter { it.isChecked }.size
        val purchasedNum = items.filter { it.bookContent.purchaseState != PurchaseState.NOPURCHASE }.size
        if (selectNum == purchasedNum) {
            listenerRef.get()?.onAllSelectedStateChanged(true)
        } else {
            listenerRef.get()?.onAllSelectedStateChanged(false)
        }
    }

    /**
     * 全選択（UIスレッドで実行）
     */
    fun selectAllAsync() {
        // Checks the visible rows' views, then sets the flag on every purchased row; off-screen
        // rows show it when they are next bound.
        MainThreadRunner.runOnUiThread { selectAllVisibleItems(this) }
    }

    /**
     * 全選択を解除（UIスレッドで実行）
     */
    fun unselectAllAsync() {
        // Unchecks the visible rows' views and every flag, but keeps the checkboxes shown, unlike
        // deselectAllAsync.
        MainThreadRunner.runOnUiThread { clearVisibleSelection(this) }
    }

    /**
     * 表示中のセルのチェックボックスを表示する（UIスレッドで実行）
     */
    fun refreshCheckboxesAsync() {
        // Shows the checkbox on each visible row with an animation and updates its menu, through
        // refreshVisibleCheckboxes on the main thread.
        MainThreadRunner.runOnUiThread { refreshVisibleCheckboxes(this) }
    }

    /**
     * 選択アイテムに応じてアクションを更新する
     */
    private fun updateSelectionActions() {
        // With nothing checked, all() on the empty list is true, so the listener receives (true,
        // true).
        val selectedItems = items.filter { item -> item.isChecked }
        val noneSelected = selectedItems.isEmpty()
        val allInaccessible = selectedItems.all { item -> item.bookContent.isInaccessible() }
        listenerRef.get()?.onSelectionStateChanged(noneSelected, allInaccessible)
    }

    /**
     * セルのチェック選択状態に応じてタイトル横に表示する、選択枠の表示を設定する
     * @param holder ビューホルダー
     * @param toSelect 選択状態
     */
    fun setSelectionIndicator(holder: BookVolumeViewHolder, toSelect: Boolean) {
        // INVISIBLE keeps the frame's space, so the title does not move when a row is toggled.
        if (toSelect) {
            holder.getSelectedFrame().visibility = View.VISIBLE
        } else {
            holder.getSelectedFrame().visibility = View.INVISIBLE
        }
    }

    /**
     * アイテムクリック処理
     */
    fun onCellTapped(holder: BookVolumeViewHolder) {
        // In selection mode a tap toggles the row and then refreshes the select-all and action
        // states; otherwise the tap opens the volume through the listener.
        val position = holder.adapterPosition
        val checkState = items[position]

        val listener = listenerRef.get()
        // A cleared listener counts as not in selection mode, and the else branch then calls
        // nothing because the reference is still null.
        if (listener != null && listener.isSelectionMode()) {
            if (checkState.isChecked) {
                deselectItem(holder, position)
            } else {
                selectItem(holder, position)
            }

            updateSelectAllState()
            updateSelectionActions()
        } else {
            listenerRef.get()?.onVolumeTapped(checkState.bookContent)
        }
    }

    /**
     * 指定行を選択状態にする
     * @param holder ビューホルダー
     * @param position 行位置
     */
    fun selectItem(holder: BookVolumeViewHolder, position: Int) {
        // Each call stamps a new Date, so reselecting a row moves it to the end of selectedBooks.
        if (items[position].bookContent.purchaseState == PurchaseState.NOPURCHASE) {
            // 購入していない場合は選択できない。
            return
        }

        setCheckboxState(holder, true)
        setSelectionIndicator(holder, true)

        items[position].isChecked = true
        items[position].checkedDate = Date()
    }

    /**
     * 行に対応する書籍情報を取得する
     */
    fun getBookContent(holder: BookVolumeViewHolder): ContentInfo2 {
        // Uses the holder's position at call time, so the content always matches the row the
        // holder shows now.
        val index = holder.adapterPosition
        return items[index].bookContent
    }

    /**
     * キャッシュを利用してサムネイルを読み込む
     */
    fun loadThumbnail(holder: BookVolumeViewHolder, content: ContentInfo2) {
        // Loads the row's thumbnail through the cached loader during every bind, with the no-image
        // drawable passed as the fallback.
        holder.getThumbnailView().setImageUrlWithCache(
            content.paidVolumeId,
            content.imageUrl,
            BookVolumeListAdapter::class.java.name,
            R.drawable.ic_book_library_thumbnail_noimage
        )
    }

    /**
     * Long presses and menu taps both end here; the menu is requested only outside selection mode,
     * and a cleared listener makes the call a no-op.
     */
    fun notifyItemTapped(holder: BookVolumeViewHolder) {
        val index = holder.adapterPosition
        val item = items[index]

        if(listenerRef.get()?.isSelectionMode() != true){
            listenerRef.get()?.onVolumeMenuRequested(item.bookContent)
        }

    }


    /**
     * 選択状態を更新する。
     *  @param toSelected True：選択、False：選択解除
     */
    private fun setAllSelected(toSelected: Boolean) {
        // Changes only the flags in items and updates no view; callers update the visible rows
        // themselves.
        for (checkState in items) {
            if (checkState.bookContent.purchaseState == PurchaseState.NOPURCHASE) {
                //購入されていないので選択できない
                continue
            }
            checkState.isChecked = toSelected
            // Only selection stamps a time; deselection leaves the old checkedDate in place.
            if (toSelected) {
                // 選択された時間を記録
                checkState.checkedDate = Date()
            }
        }
    }

    fun bindTitle(holder: BookVolumeViewHolder, content: ContentInfo2) {
        val title = content.bookVolumeTitle
        holder.getTitleView().text = title
    }

    /**
     * サムネイル下に表示する、チェックボックスを選択・非選択表示にする
     * @param holder ビューホルダー
     * @param toSelect 選択フラグ
     */
    fun setCheckboxState(holder: BookVolumeViewHolder, toSelect: Boolean) {
        // Swaps only the image; the width and visibility of the box are handled by
        // bindCheckboxWidth and animateCheckbox.
        if (toSelect) {
            holder.getSelectCheckbox().setImageResource(R.drawable.ic_book_checkbox_checked)
        } else {
            holder.getSelectCheckbox().setImageResource(R.drawable.ic_book_checkbox)
        }
    }

    /**
     * サムネイル下に表示する、チェックボックスの表示・非表示をアニメーションで切り替える
     * @param holder ビューホルダー
     * @param toSelect 表示フラグ
     */
    fun setCheckboxAnimated(holder: BookVolumeViewHolder, toSelect: Boolean) {
        animateCheckbox(holder, toSelect)
    }

    /**
     * A null message hides the view, while an empty string still shows it with no text.
     */
    fun bindErrorCode(holder: BookVolumeViewHolder, message: String?) {
        if (message != null) {
            holder.getDownloadErrorCodeView().text = message
            holder.getDownloadErrorCodeView().visibility = View.VISIBLE
        } else {
            holder.getDownloadErrorCodeView().visibility = View.GONE
        }
    }

    /**
     * ダウンロード失敗アイコンの表示を設定する
     * @param holder ビューホルダー
     * @param enable ダウンロード状態
     */
    fun bindFailureIcon(holder: BookVolumeViewHolder, enable: Boolean) {
        // INVISIBLE keeps the icon's space in the row's layout.
        if (enable) {
            holder.getDownloadFailureIcon().visibility = View.VISIBLE
        } else {
            holder.getDownloadFailureIcon().visibility = View.INVISIBLE
        }
    }

    /**
     * true hides the menu; callers pass the selection-mode flag, so the menu shows only outside
     * selection mode.
     */
    fun setMenuVisible(holder: BookVolumeViewHolder, toVisible: Boolean) {
        if (toVisible) {
            // 選択しているときはメニューは表示しない。
            holder.getMenuView().visibility = View.INVISIBLE
        } else {
            holder.getMenuView().visibility = View.VISIBLE
        }
    }

    /**
     * チェックボックスを表示するアニメーションで幅を更新する
     * @param view ビュー
     * @param valueAnimator バリューアニメータ
     */
    private fun applyExpandWidth(view: ImageView, valueAnimator: ValueAnimator) {
        // The animator was built with ofInt, so the value is an Int pixel width; requestLayout is
        // needed for the new width to take effect.
        val params = view.layoutParams
        params.width = (valueAnimator.animatedValue) as Int
        view.requestLayout()
    }

    /**
     * サムネイル下に表示する、チェックボックスをアニメーションで表示・非表示にする
     * @param holder ビューホルダー
     * @param toSelect 表示フラグ
     */
    fun animateCheckbox(holder: BookVolumeViewHolder, toSelect: Boolean) {
        // Expands from 0 to the full checkbox width, or collapses from the current width to 0,
        // over 200 ms. For example, at density 3.0 the box widens from 0 to 132 px.
        val view = holder.getSelectCheckbox()
        if (toSelect) {
            val checkboxWidth = getCheckboxWidthPx()
            val animation = ValueAnimator.ofInt(0, checkboxWidth)
            animation.duration = 200L
            animation.interpolator = LinearOutSlowInInterpolator()
            animation.addUpdateListener { valueAnimator -> applyExpandWidth(view, valueAnimator) }
            animation.addListener(ShowOnEndListener(view))
            animation.start()
        } else {
            // Starts from the current layout width, so collapsing a box already at 0 animates from
            // 0 to 0 and still ends INVISIBLE.
            val animation = ValueAnimator.ofInt(view.layoutParams.width, 0)
            animation.duration = 200L
            animation.interpolator = LinearOutSlowInInterpolator()
            animation.addUpdateListener { valueAnimator -> applyCollapseWidth(view, valueAnimator) }
            animation.addListener(HideOnEndListener(view))
            animation.start()
        }
    }

    /**
     * チェックボックスを非表示にするアニメーションで幅を更新する
     * @param view ビュー
     * @param valueAnimator バリューアニメータ
     */
    private fun applyCollapseWidth(view: ImageView, valueAnimator: ValueAnimator) {
        // Same width update as applyExpandWidth, used while the checkbox collapses.
        val params = view.layoutParams
        params.width = (valueAnimator.animatedValue) as Int
        view.requestLayout()
    }

    /**
     * セルのサムネイル下に表示する選択用チェックボックスの幅を返す（px）
     */
    fun getCheckboxWidthPx(): Int {
        // Converts 44 dp to pixels and truncates; for example, density 2.625 gives 115.5, so 115
        // px. It returns 0 when the fragment or its display metrics are unavailable.
        fragmentRef?.get()?.let { f ->
            f.resources?.displayMetrics?.let { metrics ->
                return (cellWidthDp * metrics.density).toInt()
            }
        }
        return 0
    }

    /**
     * Sets the final width and visibility at once, without animation, so rows bound during
     * selection mode match the current mode right away.
     */
    fun bindCheckboxWidth(holder: BookVolumeViewHolder, toSelect: Boolean) {
        if (toSelect) {
            holder.getSelectCheckbox().visibility = View.VISIBLE
            holder.getSelectCheckbox().layoutParams.width = getCheckboxWidthPx()
        } else {
            holder.getSelectCheckbox().visibility = View.INVISIBLE
            holder.getSelectCheckbox().layoutParams.width = 0
        }
    }

    /**
     * 表示中のセルのチェックボックスを表示し、メニューの表示を更新する
     * @param holder ビューホルダー
     */
    fun refreshCheckbox(holder: BookVolumeViewHolder) {
        // Shows the checkbox with an animation and passes the selection-mode flag to
        // setMenuVisible, which hides the menu while selection mode is on.
        val isSelectionMode = listenerRef.get()?.isSelectionMode() ?: false
        setCheckboxAnimated(holder, true)
        setMenuVisible(holder, isSelectionMode)
    }

    /**
     * The new-book badge takes priority, so a previewable free volume shows only the new-book
     * badge.
     */
    fun bindBadges(holder: BookVolumeViewHolder, content: ContentInfo2) {
        // バッジを一旦すべて非表示にする
        hideAllBadges(holder)

        // ダウンロードステータス
        if (content.downloadDisplayStatus is DownloadState.Completed) {
            holder.getDownloadStatusView().visibility = View.VISIBLE
        }

        // 読了・未読ステータス
        when (content.readDisplayStatus) {
            ReadStatus.READ -> holder.getReadView().visibility = View.VISIBLE
            ReadStatus.UNREAD -> holder.getUnreadView().visibility = View.VISIBLE
            else -> {
            }
        }

        //各種バッジ
        if (content.isPreviewable) {
            holder.getNewBookView().visibility = View.VISIBLE
        } else if (content.expirationDisplayStatus is ContentState.FreeVolume) {
            holder.getFreeVolumeView().visibility = View.VISIBLE
        }
    }

    /**
     * Unpurchased rows get no reading bar; otherwise the bar shows the limit value of the
     * content's readingProgress.
     */
    fun bindProgressBar(holder: BookVolumeViewHolder, content: ContentInfo2) {
        // 読了進捗ステータス(購入前の場合はナシ)
        if (content.purchaseState == PurchaseState.NOPURCHASE) {
            holder.getProgressBar().visibility = View.GONE
        } else {
            holder.getProgressBar().visibility = View.VISIBLE
            holder.getProgressBar().progress = content.readingProgress.limit
        }
    }

    /**
     * The order matters here. Badges are bound before the purchase branch so bindDisabledState can
     * hide them, and the date texts are set before it so either branch can clear one of them.
     */
    fun bindItemViews(holder: BookVolumeViewHolder, checkState: BookCheckState, position: Int) {
        val listener = listenerRef.get()
        val isSelectable = listener?.isSelectionMode() ?: false

        val content = checkState.bookContent


        // タイトル
        bindTitle(holder, content)

        // バッジ
        bindBadges(holder, content)

        // 読了進捗ステータス
        bindProgressBar(holder, content)

        // 期限・セール終了日時表示
        val expirationDate = content.expirationDisplayStatus.text
        // Both texts are set on every bind so a recycled holder never shows the previous row's
        // dates.
        val saleEndTimePresentation = content.saleDisplayStatus.labelText()
        holder.getExpirationDateView().text = expirationDate
        holder.getSaleEndTimeView().text = saleEndTimePresentation

        // Unpurchased rows take the disabled look, and all other rows take the selectable look
        // with their check state.
        if (content.purchaseState == PurchaseState.NOPURCHASE) {
            bindDisabledState(holder, saleEndTimePresentation, content)
        } else {
            bindSelectableState(holder, checkState, saleEndTimePresentation, expirationDate)
        }


        // チェックボックス
        bindCheckboxWidth(holder, isSelectable)

        // サムネイル読み込み
        loadThumbnail(holder, content)

        // メニュー
        setMenuVisible(holder, isSelectable)


        // ダウンロード進捗
        val downloadProgress: Float = when (val state = content.downloadDisplayStatus) {
            is DownloadState.Downloading -> state.progress
            else -> 0f
        }
        // Progress is taken from the Downloading state and is 0 for any other state, while
        // visibility follows isDownloading().
        bindProgress(holder.getDownloadProgressView(), downloadProgress, content.isDownloading(), position)
        // ダウンロードエラーコード
        bindErrorCode(holder, content.downloadErrorCode())
        // ダウンロード失敗アイコン
        bindFailureIcon(holder, content.isDownloaded())

        // セールアイコン
        bindSaleBadge(holder, content.saleDisplayStatus)

        // 予約済ラベル・発売日
        bindReservedLabel(holder, content.reservationDisplayStatus, content.publicationDateDisplayStatus)
    }

    /**
     * Holds the handlers and main-thread bodies used by the adapter; each receives the adapter
     * explicitly as an argument.
     */
    companion object {

        /**
         * Animates the visible rows first, then clears every flag, including those of rows that
         * are off-screen.
         */
        private fun deselectAllItems(adapter: BookVolumeListAdapter) {
            adapter.deselectVisibleItems()
            adapter.setAllSelected(false)
        }

        /**
         * Logs a tap event and then handles the tap like any other row tap.
         */
        private fun onCellClicked(
            adapter: BookVolumeListAdapter,
            holder: BookVolumeViewHolder,
            view: View
        ) {
            val content = adapter.getBookContent(holder)
            AnalyticsTracker().trackVolumeTap(content)
            adapter.onCellTapped(holder)
        }

        /**
         * A thumbnail tap follows the same path as a tap on the row.
         */
        private fun onThumbnailClicked(
            adapter: BookVolumeListAdapter,
            holder: BookVolumeViewHolder,
            view: View
        ) {
            val content = adapter.getBookContent(holder)
            AnalyticsTracker().trackVolumeTap(content)
            adapter.onCellTapped(holder)
        }

        /**
         * Returning true consumes the long press, so no click is handled after it.
         */
        private fun onThumbnailLongClicked(
            adapter: BookVolumeListAdapter,
            holder: BookVolumeViewHolder,
            view: View
        ): Boolean {
            val content = adapter.getBookContent(holder)
            AnalyticsTracker().trackVolumeLongTap(content)
            adapter.notifyItemTapped(holder)
            return true
        }

        /**
         * Logs a menu tap, then asks for the menu, which is shown only outside selection mode.
         */
        private fun onMenuClicked(
            adapter: BookVolumeListAdapter,
            holder: BookVolumeViewHolder,
            view: View
        ) {
            val content = adapter.getBookContent(holder)
            AnalyticsTracker().trackMenuTap(content)
            adapter.notifyItemTapped(holder)
        }

        /**
         * Asks the fragment to remove the row's content; items is not changed here.
         */
        private fun onFailureIconClicked(
            holder: BookVolumeViewHolder,
            adapter: BookVolumeListAdapter,
            view: View
        ) {
            val index = holder.adapterPosition
            val checkState = adapter.items[index]
            adapter.fragmentRef?.get()?.removeContent(checkState.bookContent)
        }

        /**
         * Does nothing when no delegate is set; the position must still be inside items, or
         * indexing throws.
         */
        private fun notifyDelegateItemClicked(adapter: BookVolumeListAdapter, position: Int) {
            val delegate = adapter.delegate ?: return
            delegate.onVolumeSelected(adapter.items[position].bookContent)
        }

        /**
         * Wraps the new content in a fresh BookCheckState; the position must be inside items, or
         * indexing throws.
         */
        private fun replaceItem(dataSource: ContentInfo2, adapter: BookVolumeListAdapter, position: Int) {
            val state = BookCheckState(dataSource)
            // The checked flag and checkedDate are carried over, so the replaced row keeps its
            // place in selectedBooks.
            state.isChecked = adapter.items[position].isChecked
            state.checkedDate = adapter.items[position].checkedDate
            adapter.items[position] = state
        }

        /**
         * Called from updateItem after the data swap, so the redrawn row reads the new entry.
         */
        private fun notifyItemChangedAt(adapter: BookVolumeListAdapter, position: Int) {
            adapter.notifyItemChanged(position)
        }

        /**
         * Each lookup returns early when missing. If the row is off-screen, no holder is found and
         * nothing happens, which is fine because the row's next bind reads the updated items.
         */
        private fun updateProgressAt(
            adapter: BookVolumeListAdapter,
            position: Int,
            bookContent: ContentInfo2
        ) {
            val fragments = adapter.fragmentRef ?: return
            val fragment = fragments.get() ?: return
            val view = fragment.view ?: return
            val recyclerView = view.findViewById<RecyclerView>(R.id.book_volume_recycler_view) ?: return
            val holder = recyclerView.findViewHolderForAdapterPosition(position) as? BookVolumeViewHolder ?: return

            val downloadProgress = when (val downloadState = bookContent.downloadDisplayStatus) {
                is DownloadState.Downloading -> downloadState.progress
                else -> 0f
            }
            adapter.bindProgress(
                holder.getDownloadProgressView(),
                downloadProgress,
                bookContent.isDownloading(),
                position
            )
        }

        /**
         * Clears before fetching, so if the fragment is gone the list stays empty instead of
         * keeping old rows.
         */
        private fun reloadItems(adapter: BookVolumeListAdapter) {
            adapter.items.clear()
            val contentInfo = adapter.fragmentRef?.get()?.getContents() ?: return

            for (content in contentInfo) {
                val checkState = BookCheckState(content)
                adapter.items.add(checkState)
            }
        }

        /**
         * Visible rows get their views updated through selectItem; setAllSelected then stamps
         * every purchased row again, so check times reflect this pass.
         */
        private fun selectAllVisibleItems(adapter: BookVolumeListAdapter) {
            for (holder in adapter.getVisibleViewHolders()) {
                adapter.selectItem(holder, holder.adapterPosition)
            }
            adapter.setAllSelected(true)
        }

        /**
         * Leaves the checkboxes and menu as they are, so selection mode stays visually active with
         * nothing checked.
         */
        private fun clearVisibleSelection(adapter: BookVolumeListAdapter) {
            for (holder in adapter.getVisibleViewHolders()) {
                adapter.deselectItem(holder, holder.adapterPosition)
            }
            adapter.setAllSelected(false)
        }

        /**
         * Only attached rows are animated; rows bound later get their checkbox width from
         * bindCheckboxWidth.
         */
        private fun refreshVisibleCheckboxes(adapter: BookVolumeListAdapter) {
            for (holder in adapter.getVisibleViewHolders()) {
                adapter.refreshCheckbox(holder)
            }
        }
    }
}
