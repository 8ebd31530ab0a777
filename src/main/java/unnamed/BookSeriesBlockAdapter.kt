/*
 * Shows book series as grid cells and tracks a per-cell checked state for a selection mode. The
 * `cells` list holds one SeriesCheckState per series, and each adapter position indexes it
 * directly. Binding draws a cell from its series data and check state. Selection methods change
 * both the visible holders and `cells`, then report to the weakly held ConnectionCallback through
 * setEnabled and configure. `replaceItem`, `updateItem` and `updateDataSet` post their changes
 * through MainThreadRunner, and cancels from the download indicator come back through onCancel to
 * the click listener.
 */
package unnamed

import com.ixvano.android.danimeapp.book.bookviewsupportparts.BookThumbnailImageView
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.book.bookviewsupportparts.BookSeriesDownloadIndicatorView
import java.lang.ref.WeakReference
import java.util.Date

/**
 * Implements IndicatorCancelListener so each bound download indicator can call back into onCancel
 * with the position it was set up with.
 */
class BookSeriesBlockAdapter(initialSeries: List<BookSeries>?, bookSeriesBlockFragment: Fragment, bookSeriesViewEventListener: ConnectionCallback): RecyclerView.Adapter<BookSeriesBlockAdapter.CellViewHolder>(), BookSeriesDownloadIndicatorView.IndicatorCancelListener {

    /**
     * Holds the fragment weakly; it is used to find the RecyclerView and to read the volume-unit
     * string.
     */
    private var fragmentRef: WeakReference<Fragment>? = WeakReference(bookSeriesBlockFragment)
    /**
     * The callback's isEnabled decides whether the cells are in selection mode, and bindCell and
     * onCellClicked both read it. setEnabled receives whether every cell is checked.
     */
    private val eventListenerRef = WeakReference(bookSeriesViewEventListener)

    /**
     * Receives downloadSeries and onItemClick; while null, those calls are skipped through the
     * safe call.
     */
    private var listener: BookSeriesItemClickListener? = null

    /**
     * Set once from the constructor; `updateDataSet` and `replaceItem` change only `cells`, never
     * this list.
     */
    private val sourceItems: List<BookSeries>?
    private var cells: MutableList<SeriesCheckState> = mutableListOf()

    /**
     * Looks up every child view once per holder; the `!!` lookups throw at construction if the
     * layout lacks one of those ids.
     */
    class CellViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val unreadText = itemView.findViewById<TextView>(R.id.book_series_cell_unread_textview)!!
        val readText = itemView.findViewById<TextView>(R.id.book_series_cell_read_textview)!!

        val newBookText = itemView.findViewById<TextView>(R.id.book_series_cell_block_new_book_textview)!!
        val continueText = itemView.findViewById<TextView>(R.id.book_series_cell_block_continue_book_textview)!!
        val reservableText = itemView.findViewById<TextView>(R.id.book_series_cell_block_reservable_textview)!!
        val reservedText = itemView.findViewById<TextView>(R.id.book_series_cell_block_reserved_textview)!!

        val purchasedText = itemView.findViewById<TextView>(R.id.book_series_cell_purchased_textview)!!

        val downloadIndicator: BookSeriesDownloadIndicatorView = itemView.findViewById(R.id.book_series_indicator)!!
        val thumbnail = itemView.findViewById<BookThumbnailImageView>(R.id.book_series_cell_thumbnail_imageview)!!
        val checkbox = itemView.findViewById<ImageView>(R.id.select_checkbox_image)!!

        val selectedFrame = itemView.findViewById<View>(R.id.cell_selected_frame)!!

        val downloadFailureImage: ImageView = itemView.findViewById(R.id.book_download_failure_image)

        val saleImage: ImageView = itemView.findViewById(R.id.book_series_block_sale)
    }

    init {
        sourceItems = initialSeries
        // A null `initialSeries` leaves `cells` empty, so the adapter starts with zero items.
        sourceItems?.forEach { series ->
            cells.add(SeriesCheckState(series))
        }
    }

    fun refreshVisibleThumbnails() {
        // Requires the fragment to still exist and have its view; otherwise the `!!` throws.
        val recyclerView = fragmentRef?.get()?.view?.findViewById<RecyclerView>(R.id.book_series_recycler_view)!!
        val gridLayoutManager = recyclerView.layoutManager as GridLayoutManager
        val first =  gridLayoutManager.findFirstVisibleItemPosition()
        val last = gridLayoutManager.findLastVisibleItemPosition()
        for (i in first..last) {
            // Positions in the visible range that have no laid-out holder are skipped rather than
            // cast.
            val holder = recyclerView.findViewHolderForAdapterPosition(i) as? CellViewHolder ?: continue
            val position = holder.adapterPosition
            val bookData = cells[position].seriesData

            // Uses setImageUrl, while bindCell uses setImageUrlWithCache with the same arguments.
            holder.thumbnail.setImageUrl(
                bookData.thumbnailUrl,
                bookData.contentsDetail,
                BookSeriesBlockAdapter::class.java.name,
                R.drawable.ic_book_library_thumbnail_noimage
            )
        }
    }

    override fun getItemCount(): Int {
        // The count follows cells, so it changes when updateDataSet replaces them.
        return cells.size
    }

    override fun onViewAttachedToWindow(viewHolder: CellViewHolder) {
        super.onViewAttachedToWindow(viewHolder)
        // Rebinds every time a holder is reattached; a position outside `cells` (for example
        // NO_POSITION, -1) returns early instead of indexing.
        val position = viewHolder.adapterPosition
        if (position !in cells.indices) {
            return
        }
        bindCell(viewHolder, cells[position], position)
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CellViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val cellView = inflater.inflateViewAttached(R.layout.book_series_block_cell, viewGroup, false)
        val holder = CellViewHolder(cellView)

        // Listeners are set once per holder and read the position at click time, so recycled
        // holders need no new listeners.
        cellView.setOnClickListener {
            onCellClicked(holder)
        }

        // Retries only this series' failed contents, wrapped in a new BookSeries. Nothing happens
        // until the host has set itself as the listener (setListener).
        holder.downloadFailureImage.setOnClickListener {
            val position = holder.adapterPosition
            // For example, a series with five contents of which two failed yields a new BookSeries
            // of just those two.
            val series = cells[position].seriesData.contents.filter { it.isDownloadFailed() }
            val downloadTargetSeries = BookSeries(series.toList())
            listener?.downloadSeries(downloadTargetSeries)
        }

        // setFallbackLineSpacing is only called on API 33 and above; it is applied to the seven
        // status and count texts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            holder.purchasedText.setFallbackLineSpacing(false)
            holder.readText.setFallbackLineSpacing(false)
            holder.unreadText.setFallbackLineSpacing(false)
            holder.newBookText.setFallbackLineSpacing(false)
            holder.continueText.setFallbackLineSpacing(false)
            holder.reservedText.setFallbackLineSpacing(false)
            holder.reservableText.setFallbackLineSpacing(false)
        }

        return holder
    }

    override fun onBindViewHolder(viewHolder: CellViewHolder, position: Int) {
        // bindCell gets both the cell and the position, and it reads `cells[position]` again for
        // the checkbox, frame and flags.
        this.bindCell(viewHolder, cells[position], position)
    }

    fun setListener(delegate: BookSeriesItemClickListener) {
        listener = delegate
    }

    fun replaceItem(position: Int, dataSource: BookSeries) {
        // Posted to the main thread, so cells changes only there. The new cell keeps the old
        // cell's isChecked and checkedDate.
        MainThreadRunner.post {
            // 選択状態を引き継いでセルを差し替える
            val cell = SeriesCheckState(dataSource)
            cell.isChecked = cells[position].isChecked
            cell.checkedDate = cells[position].checkedDate
            cells[position] = cell
        }
    }

    fun updateItem(position: Int, dataSource: BookSeries) {
        // The replace is posted before the notify, so the redraw is queued after the new cell is
        // stored.
        replaceItem(position, dataSource)
        MainThreadRunner.post {
            notifyItemChanged(position)
        }
    }

    fun updateDataSet(dataSet: List<BookSeries>) {
        MainThreadRunner.post {
            // Check states from the old cells are not carried over, unlike in replaceItem.
            cells.clear()
            dataSet.forEach { series ->
                cells.add(SeriesCheckState(series))
            }
        }
    }

    fun onCellClicked(holder: CellViewHolder) {
        val position = holder.adapterPosition
        val cell = cells[position]
        val listener = eventListenerRef.get()
        // In selection mode the cell is toggled first, so the all-selected count and the selection
        // summary both see the new state.
        if (listener?.isEnabled() == true) {
            if (cell.isChecked) {
                deselectCell(holder, position)
            }
            else {
                selectCell(holder, position)
            }
            notifySelectAllState()
            updateSelectionState()
        }
        else {
            // 選択モードでない場合はタップされたシリーズをリスナーに通知する
            val series = cell.seriesData

            // Outside selection mode, the tapped series goes to the callback's attach.
            eventListenerRef.get()?.attach(series)
        }
    }

    fun selectAll() {
        // Visible holders are redrawn now. setAllCellsSelected then marks every cell, and
        // off-screen cells show it when bindCell runs for them.
        getVisibleHolders().forEach {
            val position = it.adapterPosition
            selectCell(it, position)
        }
        setAllCellsSelected(true)
    }

    fun deselectAll() {
        getVisibleHolders().forEach {
            val position = it.adapterPosition
            deselectCell(it, position)
        }
        setAllCellsSelected(false)
    }

    /**
     * The fresh checkedDate fixes this cell's place in selectedBooks, so re-selecting a cell moves
     * it to the end of that order.
     */
    fun selectCell(holder: CellViewHolder, position: Int) {
        setCheckboxImage(holder, true)
        setSelectedFrameVisibility(holder, true)

        cells[position].isChecked = true
        cells[position].checkedDate = Date()
    }

    /**
     * checkedDate is left as it was; it only matters for checked cells, and the next select
     * overwrites it.
     */
    fun deselectCell(holder: CellViewHolder, position: Int) {
        setCheckboxImage(holder, false)
        setSelectedFrameVisibility(holder, false)

        cells[position].isChecked = false
    }

    private fun setAllCellsSelected(selected: Boolean) {
        cells.forEach {
            it.isChecked = selected
            if (selected) {
                // Every cell gets a new Date in list order, so their relative order then rests on
                // ComparatorUtils.compare of near-equal dates.
                it.checkedDate = Date()
            }
        }
    }

    private fun notifySelectAllState() {
        // For example, with 3 cells: 3 checked sends setEnabled(true) and 2 sends false. With no
        // cells, 0 equals 0, so it sends true.
        val selectedCellCount = cells.filter { it.isChecked }.count()
        // 全選択されているかどうかをリスナーに通知する
        if (selectedCellCount == cells.size) {
            eventListenerRef.get()?.setEnabled(true)
        }
        else {
            eventListenerRef.get()?.setEnabled(false)
        }
    }

    private fun updateSelectionState() {
        // The first argument to configure is "nothing checked". The second is "every checked
        // series has all contents inaccessible". A series with no contents counts as inaccessible
        // because `all` is true on an empty list. With nothing checked, `any` is false, giving
        // configure(true, true).
        val checkedSeries = cells.filter { it.isChecked }

        // 選択セルがすべてインアクティブかどうか
        val hasActiveCell = checkedSeries.any { series ->
            !series.seriesData.contents.all { it.isInaccessible() }
        }

        eventListenerRef.get()?.configure(
            checkedSeries.isEmpty(),
            !hasActiveCell
        )
    }

    /**
     * Only visible holders change here; other cells get their checkbox visibility from isEnabled
     * in bindCell.
     */
    fun showAllCheckboxes() {
        getVisibleHolders().forEach {
            showCheckbox(it)
        }
    }

    /**
     * Besides hiding the checkbox, it resets the image to unchecked and hides the frame on each
     * visible holder.
     */
    private fun hideVisibleCheckboxes() {
        getVisibleHolders().forEach {
            setCheckboxImage(it, false)
            setCheckboxVisibility(it, false)
            setSelectedFrameVisibility(it, false)
        }
    }

    /**
     * Recomputed on each access: checked cells ordered by checkedDate through CellOrderComparator,
     * mapped back to their series.
     */
    val selectedBooks: List<BookSeries>
        get() = cells
            .filter { it.isChecked }
            .sortedWith(CellOrderComparator())
            .map { it.seriesData }

    /**
     * Clears every cell's isChecked and hides the visible checkboxes; checkedDate values are kept.
     */
    fun resetSelection() {
        hideVisibleCheckboxes()
        setAllCellsSelected(false)
    }

    /**
     * Same fragment precondition as refreshVisibleThumbnails. Positions whose holder lookup
     * returns null are dropped before the cast.
     */
    private fun getVisibleHolders(): List<CellViewHolder> {
        val recyclerView = fragmentRef?.get()?.view?.findViewById<RecyclerView>(R.id.book_series_recycler_view)!!
        val gridLayoutManager = recyclerView.layoutManager as GridLayoutManager
        val first = gridLayoutManager.findFirstVisibleItemPosition()
        val last = gridLayoutManager.findLastVisibleItemPosition()
        return (first..last).filter {
            recyclerView.findViewHolderForAdapterPosition(it) != null
        }.map {
            recyclerView.findViewHolderForAdapterPosition(it) as CellViewHolder
        }
    }

    class CellOrderComparator: Comparator<SeriesCheckState> {
        override fun compare(o1: SeriesCheckState?, o2: SeriesCheckState?): Int {
            // Both states must be non-null or this throws. The dates themselves are handed to
            // ComparatorUtils.compare.
            return ComparatorUtils.compare(o1!!.checkedDate, o2!!.checkedDate)
        }
    }

    /**
     * Draws a whole cell from scratch, so it can run again safely from both onBindViewHolder and
     * onViewAttachedToWindow.
     */
    fun bindCell(holder: CellViewHolder, cell: SeriesCheckState, position: Int) {
        val bookData = cell.seriesData

        this.bindCellState(bookData, holder)

        // For example, a volumeCount value of 12 is followed directly by the unit string, with no
        // space.
        holder.purchasedText.text = "${bookData.volumeCount.value}${fragmentRef?.get()?.getString(R.string.book_library_book_unit)}"

        holder.thumbnail.setImageUrlWithCache(
            bookData.thumbnailUrl,
            bookData.contentsDetail,
            BookSeriesBlockAdapter::class.java.name,
            R.drawable.ic_book_library_thumbnail_noimage
        )

        // A cleared callback reference counts as not in selection mode, so the checkbox is hidden.
        val show = eventListenerRef.get()?.run {
            isEnabled()
        } ?: false

        if (show) {
            holder.checkbox.visibility = View.VISIBLE
        }
        else {
            holder.checkbox.visibility = View.INVISIBLE
        }

        setCheckboxImage(holder, cells[position].isChecked)
        setSelectedFrameVisibility(holder, cells[position].isChecked)

        // The indicator, failure mark and sale mark follow the series flags at bind time only;
        // they change on the next bind.
        setIndicatorVisibility(holder, cells[position].seriesData.isDownloadable)

        setDownloadFailureVisibility(holder, cells[position].seriesData.isDownloadFailed)

        setSaleVisibility(holder, cells[position].seriesData.saleStatus)

        // The indicator keeps the bound position; onCancel later uses it to index cells.
        holder.downloadIndicator.setupIndicator(position)
        // Registers this adapter so a cancel on the indicator reaches onCancel.
        holder.downloadIndicator.setListener(this)
    }

    fun setCheckboxImage(holder: CellViewHolder, isChecked: Boolean) {
        if (isChecked) {
            holder.checkbox.setImageResource(R.drawable.ic_book_checkbox_checked)
        }
        else {
            holder.checkbox.setImageResource(R.drawable.ic_book_checkbox)
        }
    }

    fun showCheckbox(holder: CellViewHolder) {
        setCheckboxVisibility(holder, true)
    }

    /**
     * INVISIBLE rather than GONE keeps each view's space in the layout, so cell contents do not
     * shift when marks toggle.
     */
    fun setCheckboxVisibility(holder: CellViewHolder, visible: Boolean) {
        if (visible) {
            holder.checkbox.visibility = View.VISIBLE
        }
        else {
            holder.checkbox.visibility = View.INVISIBLE
        }
    }

    fun setSelectedFrameVisibility(holder: CellViewHolder, visible: Boolean) {
        if (visible) {
            holder.selectedFrame.visibility = View.VISIBLE
        }
        else {
            holder.selectedFrame.visibility = View.INVISIBLE
        }
    }

    fun setDownloadFailureVisibility(holder: CellViewHolder, visible: Boolean) {
        if (visible) {
            holder.downloadFailureImage.visibility = View.VISIBLE
        } else {
            holder.downloadFailureImage.visibility = View.INVISIBLE
        }
    }

    fun setIndicatorVisibility(holder: CellViewHolder, visible: Boolean) {
        if (visible) {
            holder.downloadIndicator.visibility = View.VISIBLE
        } else {
            holder.downloadIndicator.visibility = View.INVISIBLE
        }
    }

    fun setSaleVisibility(holder: CellViewHolder, saleStatus: SaleStatus) {
        if (saleStatus == SaleStatus.ON_SALE) {
            holder.saleImage.visibility = View.VISIBLE
        } else {
            holder.saleImage.visibility = View.INVISIBLE
        }
    }

    fun bindCellState(bookData: BookSeries, holder: CellViewHolder) {
        bindReadStatus(bookData, holder)
        bindPurchaseStatus(bookData, holder)
    }

    /**
     * IN_PROGRESS hides both labels, so at most one of unread or read is ever shown.
     */
    fun bindReadStatus(bookData: BookSeries, holder: CellViewHolder) {
        when(bookData.readStatus) {
            ReadStatus2.UNREAD -> {
                holder.unreadText.visibility = View.VISIBLE
                holder.readText.visibility = View.INVISIBLE
            }

            ReadStatus2.IN_PROGRESS -> {
                holder.unreadText.visibility = View.INVISIBLE
                holder.readText.visibility = View.INVISIBLE
            }

            ReadStatus2.READ -> {
                holder.unreadText.visibility = View.INVISIBLE
                holder.readText.visibility = View.VISIBLE
            }

        }
    }

    /**
     * Each branch shows at most one of the four purchase labels, and NONE hides all of them.
     */
    fun bindPurchaseStatus(bookData: BookSeries, holder: CellViewHolder) {
        when(bookData.purchaseStatus) {

            PurchaseStatus.NONE -> {
                holder.newBookText.visibility = View.INVISIBLE
                holder.continueText.visibility = View.INVISIBLE
                holder.reservedText.visibility = View.INVISIBLE
                holder.reservableText.visibility = View.INVISIBLE
            }
            PurchaseStatus.UN_PURCHASE_NEW_CONTENT -> {
                holder.newBookText.visibility = View.VISIBLE
                holder.continueText.visibility = View.INVISIBLE
                holder.reservedText.visibility = View.INVISIBLE
                holder.reservableText.visibility = View.INVISIBLE
            }
            PurchaseStatus.UN_PURCHASE_LATEST_VOLUME -> {
                holder.newBookText.visibility = View.INVISIBLE
                holder.continueText.visibility = View.VISIBLE
                holder.reservedText.visibility = View.INVISIBLE
                holder.reservableText.visibility = View.INVISIBLE
            }
            PurchaseStatus.RESERVABLE -> {
                holder.newBookText.visibility = View.INVISIBLE
                holder.continueText.visibility = View.INVISIBLE
                holder.reservedText.visibility = View.INVISIBLE
                holder.reservableText.visibility = View.VISIBLE
            }
            PurchaseStatus.RESERVED -> {
                holder.newBookText.visibility = View.INVISIBLE
                holder.continueText.visibility = View.INVISIBLE
                holder.reservedText.visibility = View.VISIBLE
                holder.reservableText.visibility = View.INVISIBLE
            }

        }
    }

    /**
     * A cancel from the indicator is forwarded as an item click with the series at the indicator's
     * bound position; it does nothing while no listener is set.
     */
    override fun onCancel(position: Int) {
        listener?.onItemClick(cells[position].seriesData)
    }
}
