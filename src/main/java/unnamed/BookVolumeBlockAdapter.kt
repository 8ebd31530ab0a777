/*
 * Drives a RecyclerView grid of book volumes that can switch into a multi-select mode. The adapter
 * keeps one BookCheckState per ContentInfo2 from the fragment's getContents(), and each one
 * carries a checked flag and a checked date. Cells are bound from that list in onBindViewHolder
 * and bound again on every attach: badges, dimming, reading and download progress, sale,
 * reservation and thumbnail. Taps either toggle checks and report select-all and selection state
 * to the event listener, or ask the listener to open the volume. Bulk actions are posted through
 * MainThreadExecutor to companion tasks, which repaint the visible holders found in the fragment's
 * RecyclerView and then set the item flags; cells off screen pick up the flags when bound.
 */
package unnamed

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.book.bookviewsupportparts.BookVolumeDownloadProgressView
import com.ixvano.android.danimeapp.book.bookviewsupportparts.BookThumbnailImageView
import com.ixvano.android.danimeapp.log.Log
import java.lang.ref.WeakReference
import java.util.Date

/**
 * Implements ProgressCancelListener so each cell's download progress view can report a cancel back
 * to the adapter by position.
 */
class BookVolumeBlockAdapter(
    bookVolumeBlockFragment: BookVolumeFragment,
    bookVolumeBlockViewEventListener: BookVolumeBlockViewEventListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), BookVolumeDownloadProgressView.ProgressCancelListener {

    /**
     * Set through setSelectionListener and called only from notifyVolumeSelected; while it is
     * null, a cancel does nothing.
     */
    private var selectionListener: OnVolumeSelectedListener? = null
    /**
     * The fragment is held weakly, so the adapter does not keep it alive. Once it is collected,
     * thumbnail lookups of visible holders, reloads and detail taps quietly do nothing.
     */
    private var fragmentRef: WeakReference<BookVolumeFragment>? = WeakReference(bookVolumeBlockFragment)
    /**
     * Every use goes through get() with a null-safe call, and isSelectionMode() is compared with
     * == true. A collected listener therefore counts as "not in selection mode", and its callbacks
     * are skipped.
     */
    private val viewEventListenerRef: WeakReference<BookVolumeBlockViewEventListener> =
        WeakReference(bookVolumeBlockViewEventListener)
    /**
     * Indices match adapter positions, and every holder lookup uses items[adapterPosition]. Only
     * reloadItemsTask and replaceItemAt change the list after construction.
     */
    private var items: MutableList<BookCheckState> = mutableListOf()

    init {
        items.clear()
        // When getContents() returns null, the adapter starts with no items.
        bookVolumeBlockFragment.getContents()?.let { contentList ->
            for (content in contentList) {
                val checkState = BookCheckState(content)
                items.add(checkState)
            }
        }
    }

    /**
     * The views are looked up once per inflated cell, and bind code then only changes their
     * visibility, alpha, text and images.
     */
    class BookVolumeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val selectCheckbox: TextView =
            itemView.findViewById(R.id.book_volume_cell_download_status_view)
        val downloadFailureImage: TextView =
            itemView.findViewById(R.id.book_volume_cell_unread_view)
        val readView: TextView = itemView.findViewById(R.id.book_volume_cell_read_view)
        val downloadStatusView: TextView =
            itemView.findViewById(R.id.book_volume_cell_block_new_book_textview)
        val hasFreeVolumeView: TextView =
            itemView.findViewById(R.id.book_volume_cell_block_has_free_volume_textview)
        val downloadProgressBar: ProgressBar = itemView.findViewById(R.id.book_volume_progressbar)
        val downloadProgressView: BookVolumeDownloadProgressView =
            itemView.findViewById(R.id.book_volume_progress_circle)
        val menuView: View = itemView.findViewById(R.id.book_volume_list_menu)
        val expirationDateView: TextView =
            itemView.findViewById(R.id.book_volume_expiration_date_textview)
        val thumbnailView: BookThumbnailImageView =
            itemView.findViewById(R.id.book_volume_cell_thumbnail_imageview)
        val checkboxView: ImageView = itemView.findViewById(R.id.select_checkbox_image)
        val selectedFrameView: View = itemView.findViewById(R.id.cell_selected_frame)
        val failureImageView: ImageView = itemView.findViewById(R.id.book_download_failure_image)
        val saleImageView: ImageView = itemView.findViewById(R.id.book_volume_block_sale)
        val reservedView: TextView = itemView.findViewById(R.id.book_volume_cell_block_reserved_textview)
        val publicationDateView: TextView =
            itemView.findViewById(R.id.book_volume_cell_block_publication_date_textview)
    }

    /**
     * Only checked items are returned, ordered by their checked dates through
     * VolumeOrderComparator, so the order follows when each item was selected and not its grid
     * position.
     */
    fun getSelectedBooks(): List<ContentInfo2> {
        val result = items.filter { it.isChecked() }
            .sortedWith(VolumeOrderComparator())
            .map { it.bookContent }
        return result
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BookVolumeViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflateViewAttached(
            R.layout.book_volume_block_cell, viewGroup, false
        )
        val viewHolder = BookVolumeViewHolder(view)
        // Listeners are attached once per holder, and each tap resolves its item from
        // adapterPosition at tap time, because a recycled holder shows different items over its
        // life.
        viewHolder.itemView.setOnClickListener { v: View? ->
            val bookContent = getBookContent(viewHolder)
            AnalyticsTracker().trackVolumeTap(bookContent)
            onCellClick(viewHolder)
        }
        viewHolder.thumbnailView.setOnClickListener { v: View? ->
            val bookContent = getBookContent(viewHolder)
            AnalyticsTracker().trackVolumeTap(bookContent)
            onCellClick(viewHolder)
        }
        // Returning true consumes the long press, so no click is fired after it.
        viewHolder.thumbnailView.setOnLongClickListener { v: View? ->
            val bookContent = getBookContent(viewHolder)
            AnalyticsTracker().trackVolumeLongTap(bookContent)
            onVolumeTapped(viewHolder)
            true
        }
        // Both the menu tap and the thumbnail long press go to onVolumeTapped, which does nothing
        // while in selection mode.
        viewHolder.menuView.setOnClickListener { v: View? ->
            val bookContent = getBookContent(viewHolder)
            AnalyticsTracker().trackMenuTap(bookContent)
            onVolumeTapped(viewHolder)
        }
        // Passes the tapped item to the fragment's onContentReady and skips the select/open logic.
        viewHolder.failureImageView.setOnClickListener { v: View? ->
            onDetailClicked(viewHolder)
        }
        // Turns off fallback line spacing on these three text views, but only on API level 33 and
        // up.
        if (Build.VERSION.SDK_INT >= 33) {
            viewHolder.selectCheckbox.isFallbackLineSpacing = false
            viewHolder.readView.isFallbackLineSpacing = false
            viewHolder.downloadFailureImage.isFallbackLineSpacing = false
        }
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        bindCell(viewHolder as BookVolumeViewHolder, position)
    }

    /**
     * Rebinds content each time a cell is attached, so a cell that scrolls back into view shows
     * the current item state even without a new onBindViewHolder.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        bindCellOnAttach(holder as BookVolumeViewHolder)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * In selection mode the tap flips the item's check. Outside it, the tap is reported as a
     * volume click.
     */
    fun onCellClick(viewHolder: BookVolumeViewHolder) {
        val position = viewHolder.adapterPosition
        val checkState = items[position]
        val isSelectable = viewEventListenerRef.get()?.isSelectionMode()

        // A null result (listener collected) takes the else branch, where get() is also null, so
        // nothing happens.
        if (isSelectable == true) {
            if (checkState.isChecked()) {
                deselectCell(viewHolder, position)
            } else {
                selectCell(viewHolder, position)
            }
            // Both run after the flag has changed, so the select-all toggle and the selection
            // state reflect this tap.
            updateSelectAllState()
            updateCheckState()
        } else {
            viewEventListenerRef.get()?.onVolumeClicked(checkState.bookContent)
        }
    }

    fun selectCell(viewHolder: BookVolumeViewHolder, position: Int) {
        val bookContent = items[position].bookContent
        val purchaseState = bookContent.purchaseState
        // Unpurchased volumes can never become checked; the tap leaves the view and the flag
        // unchanged.
        if (purchaseState == PurchaseState.NOPURCHASE) {
            return
        }
        setCheckboxImage(viewHolder, true)
        setSelectedFrameVisibility(viewHolder, true)
        items[position].setChecked(true)
        // The date is what getSelectedBooks sorts by, so reselecting an item moves it later in
        // that order.
        items[position].setCheckedDate(Date())
    }

    fun deselectCell(viewHolder: BookVolumeViewHolder, position: Int) {
        val bookContent = items[position].bookContent
        val purchaseState = bookContent.purchaseState
        if (purchaseState == PurchaseState.NOPURCHASE) {
            return
        }
        setCheckboxImage(viewHolder, false)
        setSelectedFrameVisibility(viewHolder, false)
        // The old checked date is left in place, but it has no effect because only checked items
        // are sorted.
        items[position].setChecked(false)
    }

    fun bindCellOnAttach(viewHolder: BookVolumeViewHolder) {
        // adapterPosition can be NO_POSITION (-1), or outside items after the list changes, so
        // out-of-range holders are left as they are.
        super.onViewAttachedToWindow(viewHolder)
        val position = viewHolder.adapterPosition
        if (position !in items.indices) {
            return
        }
        val bookCheckState = items[position]
        this.bindCellContent(viewHolder, bookCheckState, position)
    }

    fun bindCell(viewHolder: BookVolumeViewHolder, position: Int) {
        val bookCheckState = items[position]
        bindCellContent(viewHolder, bookCheckState, position)
    }

    fun bindCellContent(
        viewHolder: BookVolumeViewHolder,
        checkState: BookCheckState,
        position: Int
    ) {
        // Worked out once per bind. False when the listener is gone.
        val isSelectable = viewEventListenerRef.get()?.isSelectionMode() == true
        val bookContent = checkState.bookContent
        // Every branch below sets each view it touches, because a recycled holder still carries
        // the previous item's visibility and alpha.
        bindStatusBadges(viewHolder, bookContent)
        updateProgressBar(viewHolder, bookContent)
        val expirationStatus = bookContent.expirationDisplayStatus
        viewHolder.expirationDateView.text = expirationStatus.text
        val purchaseState = bookContent.purchaseState
        // Unpurchased items hide the checkbox and the frame whatever the mode. Purchased items
        // restore visibility and alpha, then show the checkbox in selection mode, with the image
        // and frame following the checked flag.
        if (purchaseState == PurchaseState.NOPURCHASE) {
            showUnavailable(viewHolder)
        } else {
            setDimmedByState(viewHolder, bookContent)
            // The checkbox's visibility follows selection mode, not the checked flag; the checked
            // flag drives the image and the frame on the next two lines.
            setCheckedVisibility(viewHolder, isSelectable)
            setCheckboxImage(viewHolder, checkState.isChecked())
            setSelectedFrameVisibility(viewHolder, checkState.isChecked())
        }
        loadThumbnail(viewHolder, bookContent)
        setMenuVisibility(viewHolder, isSelectable)
        // Progress comes from a Downloading display status and is 0 for any other status, while
        // the visibility of the progress view follows isDownloading().
        setupProgress(
            viewHolder.downloadProgressView,
            (bookContent.downloadDisplayStatus as? DownloadState.Downloading)?.progress ?: 0.0f,
            bookContent.isDownloading(),
            position
        )
        // The failure image is shown only when isDownloaded() is true, and is GONE otherwise.
        setDownloadFailureVisibility(viewHolder, bookContent.isDownloaded())
        setSaleVisibility(viewHolder, bookContent.saleDisplayStatus)
        setReservationInfo(
            viewHolder,
            bookContent.reservationDisplayStatus,
            bookContent.publicationDateDisplayStatus
        )
    }

    /**
     * Expiration and Default show the cell at full opacity, while Expired and Invalid dim the same
     * six views to 0.3.
     */
    fun setDimmedByState(
        viewHolder: BookVolumeViewHolder,
        bookContent: ContentInfo2
    ) {
        // Undoes the INVISIBLE set by showUnavailable when a recycled holder moves from an
        // unpurchased item to a purchased one.
        viewHolder.expirationDateView.visibility = View.VISIBLE
        val expirationDisplayStatus = bookContent.expirationDisplayStatus
        when (expirationDisplayStatus) {
            is ContentState.Expiration,
            ContentState.Default -> {
                viewHolder.expirationDateView.alpha = 1f
                viewHolder.selectCheckbox.alpha = 1f
                viewHolder.readView.alpha = 1f
                viewHolder.downloadFailureImage.alpha = 1f
                viewHolder.downloadProgressBar.alpha = 1f
                viewHolder.thumbnailView.alpha = 1f
            }
            ContentState.Expired,
            ContentState.Invalid -> {
                viewHolder.expirationDateView.alpha = 0.3f
                viewHolder.selectCheckbox.alpha = 0.3f
                viewHolder.readView.alpha = 0.3f
                viewHolder.downloadFailureImage.alpha = 0.3f
                viewHolder.downloadProgressBar.alpha = 0.3f
                viewHolder.thumbnailView.alpha = 0.3f
            }
        }
    }

    /**
     * Only the thumbnail is dimmed; the other views are hidden. INVISIBLE on the date, checkbox
     * and frame keeps their space in the layout, while GONE removes it.
     */
    fun showUnavailable(viewHolder: BookVolumeViewHolder) {
        viewHolder.selectCheckbox.visibility = View.GONE
        viewHolder.readView.visibility = View.GONE
        viewHolder.downloadFailureImage.visibility = View.GONE
        viewHolder.expirationDateView.visibility = View.INVISIBLE
        viewHolder.downloadProgressBar.visibility = View.GONE
        viewHolder.thumbnailView.alpha = 0.3f
        viewHolder.checkboxView.visibility = View.INVISIBLE
        viewHolder.selectedFrameView.visibility = View.INVISIBLE
    }

    fun loadThumbnail(viewHolder: BookVolumeViewHolder, bookContent: ContentInfo2) {
        val thumbView = viewHolder.thumbnailView
        val bookId = bookContent.paidVolumeId
        val volumeKey = bookContent.imageUrl
        // The adapter's class name serves as the cache key, so all cells share one cache bucket,
        // and loadThumbnails uses the same key.
        val cacheKey = BookVolumeBlockAdapter::class.java.name
        val defaultResId = R.drawable.ic_book_library_thumbnail_noimage
        thumbView.setImageUrlWithCache(bookId, volumeKey, cacheKey, defaultResId)
    }

    fun setReservationInfo(
        viewHolder: BookVolumeViewHolder,
        reservationStatus: ReservationStatus,
        publicationDate: PublicationDate
    ) {
        // The "reserved" label is shown only for RESERVED. The date text below can still appear
        // for any status other than NONE.
        when (reservationStatus) {
            ReservationStatus.RESERVED -> {
                viewHolder.reservedView.visibility = View.VISIBLE
            }
            else -> {
                viewHolder.reservedView.visibility = View.GONE
            }
        }
        // Example: RESERVED with a Present date shows both the label and the formatted date, while
        // RESERVED with a date that is not Present shows only the label.
        val reservationText = getReservationText(reservationStatus, publicationDate)
        if (reservationText != null) {
            viewHolder.publicationDateView.visibility = View.VISIBLE
            viewHolder.publicationDateView.text = reservationText
        } else {
            viewHolder.publicationDateView.visibility = View.GONE
        }
    }

    /**
     * INVISIBLE rather than GONE, so the menu keeps its space and the cell layout does not shift
     * when the mode changes.
     */
    fun setMenuVisibility(
        viewHolder: BookVolumeViewHolder,
        isSelectable: Boolean
    ) {
        if (isSelectable) {
            viewHolder.menuView.visibility = View.INVISIBLE
        } else {
            viewHolder.menuView.visibility = View.VISIBLE
        }
    }

    fun setDownloadFailureVisibility(
        viewHolder: BookVolumeViewHolder,
        isDownloaded: Boolean
    ) {
        if (isDownloaded) {
            viewHolder.failureImageView.visibility = View.VISIBLE
        } else {
            viewHolder.failureImageView.visibility = View.GONE
        }
    }

    /**
     * INVISIBLE keeps the sale image's space in the layout, so cells line up whether or not an
     * item is on sale.
     */
    fun setSaleVisibility(
        viewHolder: BookVolumeViewHolder,
        saleInfo: SaleInfo
    ) {
        if (saleInfo.isOnSale) {
            viewHolder.saleImageView.visibility = View.VISIBLE
        } else {
            viewHolder.saleImageView.visibility = View.INVISIBLE
        }
    }

    /**
     * The position is the one given to the cell's progress view in setupProgress. It is forwarded
     * to the selection listener later, through MainThreadExecutor.post.
     */
    override fun onCancel(position: Int) {
        MainThreadExecutor.post {
            notifyVolumeSelected(this, position)
        }
    }

    fun notifyVolumeSelected(
        adapter: BookVolumeBlockAdapter,
        position: Int
    ) {
        // Reads items[position] when the posted task runs, so a reload between the cancel and the
        // task changes which item is reported.
        adapter.selectionListener?.onVolumeSelected(adapter.items[position].bookContent)
    }

    fun setCheckboxImage(
        viewHolder: BookVolumeViewHolder,
        isChecked: Boolean
    ) {
        if (isChecked) {
            viewHolder.checkboxView.setImageResource(R.drawable.ic_book_checkbox_checked)
        } else {
            viewHolder.checkboxView.setImageResource(R.drawable.ic_book_checkbox)
        }
    }

    /**
     * Shows the checkbox only when both conditions hold; an unpurchased item stays INVISIBLE even
     * in selection mode.
     */
    fun setCheckboxVisibility(
        viewHolder: BookVolumeViewHolder,
        isSelectable: Boolean
    ) {
        val position = viewHolder.adapterPosition
        val bookContent = items[position].bookContent
        val purchaseState = bookContent.purchaseState
        if (isSelectable && (purchaseState != PurchaseState.NOPURCHASE)) {
            viewHolder.checkboxView.visibility = View.VISIBLE
        } else {
            viewHolder.checkboxView.visibility = View.INVISIBLE
        }
    }

    fun setSelectedFrameVisibility(
        viewHolder: BookVolumeViewHolder,
        isSelected: Boolean
    ) {
        if (isSelected) {
            viewHolder.selectedFrameView.visibility = View.VISIBLE
        } else {
            viewHolder.selectedFrameView.visibility = View.INVISIBLE
        }
    }

    fun setCheckedVisibility(
        viewHolder: BookVolumeViewHolder,
        isChecked: Boolean
    ) {
        if (isChecked) {
            viewHolder.checkboxView.visibility = View.VISIBLE
        } else {
            viewHolder.checkboxView.visibility = View.INVISIBLE
        }
    }

    /**
     * Resets all five badges to GONE so that bindStatusBadges shows only the ones that apply to
     * the current item.
     */
    fun hideBadges(viewHolder: BookVolumeViewHolder) {
        viewHolder.selectCheckbox.visibility = View.GONE
        viewHolder.readView.visibility = View.GONE
        viewHolder.downloadFailureImage.visibility = View.GONE
        viewHolder.downloadStatusView.visibility = View.GONE
        viewHolder.hasFreeVolumeView.visibility = View.GONE
    }

    fun bindStatusBadges(
        viewHolder: BookVolumeViewHolder,
        bookContent: ContentInfo2
    ) {
        hideBadges(viewHolder)
        // The completed-download badge can appear together with any read state.
        if (bookContent.downloadDisplayStatus is DownloadState.Completed) {
            viewHolder.selectCheckbox.visibility = View.VISIBLE
        }
        // Any read status other than READ or UNREAD shows neither of these two badges.
        when (bookContent.readDisplayStatus) {
            ReadStatus.READ -> {
                viewHolder.readView.visibility = View.VISIBLE
            }

            ReadStatus.UNREAD -> {
                viewHolder.downloadFailureImage.visibility = View.VISIBLE
            }

            else -> {
            }
        }
        // The preview badge wins: the free-volume badge is shown only when the item is not
        // previewable and its expiration status is FreeVolume.
        if (bookContent.isPreviewable) {
            viewHolder.downloadStatusView.visibility = View.VISIBLE
        } else if (bookContent.expirationDisplayStatus is ContentState.FreeVolume) {
            viewHolder.hasFreeVolumeView.visibility = View.VISIBLE
        }
    }

    fun setSelectionListener(delegate: OnVolumeSelectedListener) {
        selectionListener = delegate
    }

    /**
     * Visible holders are repainted for the current mode, and holders off screen pick it up in
     * bindCellContent.
     */
    fun refreshCells() {
        MainThreadExecutor.post {
            refreshCheckboxesTask(this)
        }
    }

    fun getBookContent(viewHolder: BookVolumeViewHolder): ContentInfo2 {
        val position = viewHolder.adapterPosition
        return items[position].bookContent
    }

    fun selectAllCells() {
        MainThreadExecutor.post {
            selectAllTask(this)
        }
    }

    fun deselectAllCells() {
        MainThreadExecutor.post {
            deselectAllTask(this)
        }
    }

    /**
     * Compares the number of checked items with the number of purchased items. With 5 items, 1 of
     * them unpurchased, and 4 checked, the toggle is set. With no items, 0 equals 0 and the toggle
     * is also set.
     */
    fun updateSelectAllState() {
        val numOfVisibles = items.filter { it.isChecked() }.size
        val bookCheckStateDownloadables: List<BookCheckState> =
            items.filter { it.bookContent.purchaseState != PurchaseState.NOPURCHASE }
        if (numOfVisibles == bookCheckStateDownloadables.size) {
            viewEventListenerRef.get()?.setSelectAllChecked(true)
        } else {
            viewEventListenerRef.get()?.setSelectAllChecked(false)
        }
    }

    fun updateCheckState() {
        val selectedItems = items.filter { it.isChecked() }
        val isEmpty = selectedItems.isEmpty()
        // all() on an empty list is true, so with nothing selected this reports isEmpty=true and
        // allInaccessible=true together.
        val allInaccessible = selectedItems.all { it.bookContent.isInaccessible() }
        viewEventListenerRef.get()?.updateSelectionState(isEmpty, allInaccessible)
    }

    fun refreshCellSelectable(viewHolder: BookVolumeViewHolder) {
        val isSelectable: Boolean = viewEventListenerRef.get()?.isSelectionMode() == true
        setCheckboxVisibility(viewHolder, isSelectable)
        setMenuVisibility(viewHolder, isSelectable)
    }

    /**
     * Scans from position 0 and returns the first position that has an attached holder, or
     * NO_POSITION (-1) if there is none, which getVisibleCellHolders checks for.
     */
    fun findFirstVisiblePosition(recyclerView: RecyclerView): Int {
        for (position in items.indices) {
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
            if (viewHolder != null) {
                return position
            }
        }
        return RecyclerView.NO_POSITION
    }

    // Assumes the attached children are contiguous starting at the first visible position.
    fun findLastVisiblePosition(
        layoutManager: GridLayoutManager,
        firstVisiblePosition: Int
    ): Int {
        // Example: with first position 8 and 6 attached children, the last position is 13.
        return firstVisiblePosition + layoutManager.childCount - 1
    }

    /**
     * Returns an empty list when the fragment, its view, the RecyclerView or its layout manager is
     * missing, or when no holder is attached.
     */
    fun getVisibleCellHolders(): MutableList<BookVolumeViewHolder> {

        val result = mutableListOf<BookVolumeViewHolder>()
        val view = fragmentRef?.get()?.view
        val recyclerView = view?.findViewById<RecyclerView>(R.id.book_volume_recycler_view)
        val layoutManager = recyclerView?.layoutManager
        if (recyclerView == null || layoutManager == null) {
            Log.e("LayoutManager is null. Do nothing.")
            return result
        }
        // The layout manager must be a GridLayoutManager; any other type makes this cast throw.
        val gridLayoutManager = layoutManager as GridLayoutManager

        val firstVisiblePosition = findFirstVisiblePosition(recyclerView)
        if (firstVisiblePosition < 0) {
            Log.e("firstPosition is $firstVisiblePosition. return empty list.")
            return result
        }
        val lastVisiblePosition = findLastVisiblePosition(gridLayoutManager, firstVisiblePosition)
        // Positions in the range with no holder are skipped, so the list can be shorter than the
        // range.
        for (position in firstVisiblePosition..lastVisiblePosition) {
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
            if (viewHolder != null) {
                result.add(viewHolder as BookVolumeViewHolder)
            }
        }
        return result

    }

    /**
     * Used when selection is cleared. Visible purchased cells lose their checkbox image, checkbox
     * and frame, while every visible cell has its menu set for the current mode.
     */
    fun updateSelectableCells() {
        val visibleCellHolders: MutableList<BookVolumeViewHolder> =
            getVisibleCellHolders()
        val isSelectableMode = viewEventListenerRef.get()?.isSelectionMode() == true
        for (holder in visibleCellHolders) {

            val position = holder.adapterPosition
            val bookContent = items[position].bookContent
            if (bookContent.purchaseState != PurchaseState.NOPURCHASE) {
                setCheckboxImage(holder, false)
                setCheckboxVisibility(holder, false)
                setSelectedFrameVisibility(holder, false)
            }
            setMenuVisibility(holder, isSelectableMode)
        }
    }

    /**
     * Returns null unless the status is not NONE and a Present date exists; null tells
     * setReservationInfo to hide the date view.
     */
    fun getReservationText(reservationStatus: ReservationStatus, publicationDate: PublicationDate): String? {
        if (reservationStatus == ReservationStatus.NONE || publicationDate !is PublicationDate.Present) {
            return null
        }
        return publicationDate.formattedDate
    }

    interface OnVolumeSelectedListener {
        fun onVolumeSelected(bookContent: ContentInfo2)
    }

    fun updateProgressBar(
        viewHolder: BookVolumeViewHolder,
        bookContent: ContentInfo2
    ) {
        if (bookContent.purchaseState == PurchaseState.NOPURCHASE) {
            viewHolder.downloadProgressBar.visibility = View.GONE
        } else {
            viewHolder.downloadProgressBar.visibility = View.VISIBLE
            val readingProgress = bookContent.readingProgress
            // The bar shows the reading progress's limit value and not download progress, which
            // has its own view.
            val progress = readingProgress.limit
            viewHolder.downloadProgressBar.progress = progress
        }
    }

    fun onDetailClicked(viewHolder: BookVolumeViewHolder) {
        val position = viewHolder.adapterPosition
        val item = items[position]
        fragmentRef?.get()?.onContentReady(item.bookContent)
    }

    /**
     * Rebinding the progress view to this position and this adapter each time keeps a recycled
     * view's cancel tied to the item it now shows.
     */
    fun setupProgress(
        downloadProgressView: BookVolumeDownloadProgressView,
        progress: Float,
        downloading: Boolean,
        position: Int
    ) {
        // The cell's position is passed to the view, and a later onCancel brings the same number
        // back to the adapter.
        downloadProgressView.setupProgressBar(position)
        downloadProgressView.setListener(this)
        if (downloading) {
            downloadProgressView.visibility = View.VISIBLE
            downloadProgressView.postProgress(progress)
        } else {
            downloadProgressView.visibility = View.GONE
            downloadProgressView.postProgress(0f)
        }
    }

    /**
     * The replacement is deferred, so items[position] still holds the old state until the posted
     * task runs.
     */
    fun updateItemAt(position: Int, dataSource: ContentInfo2) {
        MainThreadExecutor.post {
            replaceItemAt(dataSource, this, position)
        }
    }

    fun updateItemAndNotify(position: Int, dataSource: ContentInfo2) {
        updateItemAt(position, dataSource)
        // Posted after the replacement task that updateItemAt posted, so the rebind it triggers
        // follows the replacement.
        MainThreadExecutor.post {
            notifyItemChangedAt(this, position)
        }
    }

    /**
     * Updates only the progress view of an attached holder, without a full rebind of the cell.
     */
    fun updateItemAndRefresh(position: Int, bookContent: ContentInfo2) {
        updateItemAt(position, bookContent)
        MainThreadExecutor.post {
            refreshDownloadProgress(this, position, bookContent)
        }
    }

    /**
     * Calls setImageUrl rather than setImageUrlWithCache, with the same id, URL, key and
     * placeholder as loadThumbnail, and only for visible holders.
     */
    fun loadThumbnails() {
        val visibleCellHolders = getVisibleCellHolders()
        for (viewHolder in visibleCellHolders) {
            val position = viewHolder.adapterPosition
            val bookContent = items[position].bookContent
            viewHolder.thumbnailView.setImageUrl(
                bookContent.paidVolumeId,
                bookContent.imageUrl,
                BookVolumeBlockAdapter::class.java.name,
                R.drawable.ic_book_library_thumbnail_noimage
            )
        }
    }

    /**
     * Rebuilding the list drops every checked flag, because new BookCheckState objects are created
     * for the contents.
     */
    fun reloadItemsAsync() {
        MainThreadExecutor.post {
            reloadItemsTask(this)
        }
    }

    /**
     * Outside selection mode it asks the listener to open the volume, and in selection mode it
     * does nothing.
     */
    fun onVolumeTapped(viewHolder: BookVolumeViewHolder) {
        val position = viewHolder.adapterPosition
        val bookCheckState = items[position]
        val isSelectable = viewEventListenerRef.get()?.isSelectionMode() == true
        if (!isSelectable) {
            viewEventListenerRef.get()?.openVolume(bookCheckState.bookContent)
        }
    }

    /**
     * Unpurchased items are skipped, so they are never checked. Selecting stamps a fresh checked
     * date on each item, and deselecting leaves the dates untouched.
     */
    fun setAllSelected(selected: Boolean) {
        for (checkState in items) {
            val bookContent = checkState.bookContent
            val purchaseState = bookContent.purchaseState
            if (purchaseState == PurchaseState.NOPURCHASE) {
                continue
            }
            checkState.setChecked(selected)
            if (selected) {
                checkState.setCheckedDate(Date())
            }
        }
    }

    fun clearSelection() {
        MainThreadExecutor.post {
            clearSelectionTask(this)
        }
    }

    companion object {
        /**
         * Repaints the visible cells first, then clears the flags on all purchased items,
         * including those off screen.
         */
        fun clearSelectionTask(adapter: BookVolumeBlockAdapter) {
            adapter.updateSelectableCells()
            adapter.setAllSelected(false)
        }

        fun replaceItemAt(
            contentInfo: ContentInfo2,
            adapter: BookVolumeBlockAdapter,
            position: Int
        ) {
            val bookCheckState = BookCheckState(contentInfo)
            // Only the checked flag is copied into the new state.
            adapter.items[position].isChecked().let {
                bookCheckState.setChecked(it)
            }
            adapter.items[position] = bookCheckState
        }

        fun notifyItemChangedAt(
            adapter: BookVolumeBlockAdapter,
            position: Int
        ) {
            adapter.notifyItemChanged(position)
        }

        fun refreshDownloadProgress(
            adapter: BookVolumeBlockAdapter,
            position: Int,
            contentInfo: ContentInfo2
        ) {
            val view = adapter.fragmentRef?.get()?.view
            val recyclerView = view?.findViewById<RecyclerView>(R.id.book_volume_recycler_view)
            // Nothing happens when the position has no attached holder; that cell gets its
            // progress on its next bind.
            val viewHolder = recyclerView?.findViewHolderForAdapterPosition(position)
            (viewHolder as? BookVolumeViewHolder)?.let { resolvedVH ->
                val progress =
                    (contentInfo.downloadDisplayStatus as? DownloadState.Downloading)?.progress
                        ?: 0.0f
                adapter.setupProgress(
                    resolvedVH.downloadProgressView,
                    progress,
                    contentInfo.isDownloading(),
                    position
                )
            }
        }

        fun reloadItemsTask(adapter: BookVolumeBlockAdapter) {
            // Cleared before the fragment is checked, so a collected fragment leaves the adapter
            // empty. No notify call is made here.
            adapter.items.clear()
            val fragment = adapter.fragmentRef?.get()
            val bookVolumeBlockViewModel = fragment
            val content = bookVolumeBlockViewModel?.getContents()
            content?.let { list ->
                for (item in list) {
                    val checkState = BookCheckState(item)
                    adapter.items.add(checkState)
                }
            }
        }

        /**
         * Applies the current selection mode to each visible holder's checkbox and menu.
         */
        fun refreshCheckboxesTask(adapter: BookVolumeBlockAdapter) {
            for (viewHolder in adapter.getVisibleCellHolders()) {
                adapter.refreshCellSelectable(viewHolder)
            }
        }

        /**
         * selectCell paints and checks only the visible cells. setAllSelected then checks every
         * purchased item and overwrites the checked dates of the visible ones.
         */
        fun selectAllTask(adapter: BookVolumeBlockAdapter) {
            for (viewHolder in adapter.getVisibleCellHolders()) {
                val position = viewHolder.adapterPosition
                adapter.selectCell(viewHolder, position)
            }
            adapter.setAllSelected(true)
        }

        /**
         * Visible cells are unpainted and unchecked first, then every purchased item is unchecked.
         */
        fun deselectAllTask(adapter: BookVolumeBlockAdapter) {
            for (viewHolder in adapter.getVisibleCellHolders()) {
                val position = viewHolder.adapterPosition
                adapter.deselectCell(viewHolder, position)
            }
            adapter.setAllSelected(false)
        }
    }
}
