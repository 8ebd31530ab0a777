package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.book.library.DisplayMode
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.component.DialogBuilder
import com.ixvano.android.danimeapp.component.DialogWrapper
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.PreferenceHelper
import java.lang.ref.WeakReference
import kotlin.concurrent.thread

/**
 * Fragment for displaying a list of book series within the library.
 * Handles view modes (list/block), sorting, edit mode, downloads, deletions and archiving.
 */
class BookSeriesListFragment(
    private val presenter: BookLibraryState
) : Fragment(),
    PanelListener,
    Controller3,
    LifecycleListener,
    DeleteDelegate,
    DownloadDelegate {

    /**
     * These delegate callbacks just forward to the host and are dropped when it is gone.
     */
    override fun onError(requestError: DaniMeError) {
        listener?.get()?.showErrorDialog(requestError)
    }

    override fun onFinished() {
        listener?.get()?.hideIndicator()
    }

    override fun onRequestAccepted() {
        listener?.get()?.showIndicator()
    }

    override fun attachOverlayToWindow() {
        listener?.get()?.showDownloadProgress()
    }

    private var editMode: Boolean = false
    private var headerEditor: BookSeriesHeaderEditor? = null
    private var footerEditor: BookSeriesFooter? = null
    private var sortButton: Button? = null
    /**
     * This placeholder is not attached anywhere until showListFragment or showBlockFragment
     * replaces it.
     */
    private var contentFragment: BaseTabFragment = BaseTabFragment()
    /**
     * This is set only in onAttach, and only when the host implements BookSeriesNavigator.
     * Otherwise, every listener call in this class is silently dropped.
     */
    private var listener: WeakReference<BookSeriesNavigator>? = null
    private var dialogFragment: DialogFragment? = null
    private var confirmDialog: AlertDialog? = null
    private var cancelDialog: AlertDialog? = null
    private var archiveDialog: AlertDialog? = null
    private var lastOrientation: Int? = null

    private fun dismissCancelDialog() {
        // This is posted to the UI thread, so the archive callbacks can call it from any thread.
        // If the activity is gone, it does nothing.
        activity?.runOnUiThread {
            if (cancelDialog != null && cancelDialog!!.isShowing) {
                cancelDialog?.dismiss()
            }
        }
    }

    /**
     * Handles the event when the edit button is clicked, triggers edit mode changes.
     */
    private fun onEditButtonClicked(view: View) {
        // selectedItems can be null, in which case a null size is tracked.
        val items = presenter.getSeriesList()
        val curSize = items?.size
        // トラッキング
        AnalyticsTracker().trackEditMode("Library_worklist_list_edit_mode", curSize)
        enterEditMode()
    }

    /**
     * Handles clicks on the list toggle button, switching to the list mode.
     */
    private fun onListToggleClicked(view: View) {
        selectListMode()
    }

    /**
     * Handles clicks on the block toggle button, switching to block mode.
     */
    private fun onBlockToggleClicked(view: View) {
        enterBlockMode()
    }

    /**
     * Resets the edit state and starts the download of the given series.
     */
    fun startDownloadOrArchive(
        selected: List<BookSeries>,
        withDeleted: Boolean
    ) {
        // The edit state is cleared before the presenter starts, so the header's all-check and
        // footer buttons are reset even if the download fails.
        resetEditState()
        presenter.download(
            items = selected,
            delegate = this,
            requestDeleted = withDeleted
        )
    }

    /**
     * Checks whether any of the items require a non-downloadable confirmation
     * and proceeds accordingly.
     */
    fun checkDownloadRequest(
        selected: List<BookSeries>,
        override: Boolean
    ) {
        // The continuation carries the override flag through unchanged, whichever branch runs.
        if (presenter.requiresNonDownloadableCheck(selected)) {
            runNonDownloadableCheck { startDownloadOrArchive(selected, override) }
        } else {
            startDownloadOrArchive(selected, override)
        }
    }

    /**
     * Archives the selected series and shows the cancel dialog while it runs.
     */
    fun onArchiveAction(selected: List<BookSeries>) {
        // トラッキング
        AnalyticsTracker().logDownloadEvent("Library_worklist_list_edit_mode", selected.flatMap { it.contents }.map { it.contentId })
        listener?.get()?.showBlockingIndicator()
        // The cancel dialog opens before archiving starts, so the user can cancel while it runs.
        // All three callbacks close it. The first and third also refresh content, and the third
        // reports the error.
        showArchiveCancelDialog()
        presenter.archiveSeries(
            selected,
            {
                listener?.get()?.updateLibraryInfo()
                listener?.get()?.hideIndicator()
                dismissCancelDialog()
            },
            {
                listener?.get()?.hideIndicator()
                dismissCancelDialog()
            },
            {
                listener?.get()?.updateLibraryInfo()
                listener?.get()?.hideIndicator()
                dismissCancelDialog()
                listener?.get()?.showErrorDialog(it)
            }
        )
    }

    /**
     * Displays a confirmation dialog for confirming data deletion.
     */
    private fun showDeleteDialog() {
        // This returns early while the confirm dialog is still showing, so repeated taps cannot
        // stack a second one.
        if (isShowingDialog()) return

        activity?.runOnUiThread {
            confirmDialog = DialogBuilder(activity)
                .setTitle(R.string.book_volume_series_setting_dialog_download_btn)
                .setMessage(R.string.pref_message_download_delete_contents)
                .setPositiveButton(
                    R.string.button_contents_list_delete_contents,
                    { _, _ ->
                        disableConfirmButton()
                        // The positive button is disabled first, so a second tap on the
                        // still-showing dialog cannot start another deletion.
                        deleteSelectedContents()
                    }
                )
                .setNegativeButton(R.string.button_cancel, null)
                .create()
            val wrapper = DialogWrapper(confirmDialog!!)
            wrapper.showDialogOn(activity)
        }
    }

    /**
     * Deletes the downloaded contents of the currently selected series on a background thread.
     */
    private fun deleteSelectedContents() {
        // When the content fragment reports no items, nothing happens: no indicator, no reset and
        // no deletion.
        val contents = contentFragment.getItems()
        if (contents != null) {
            attachOverlayToWindow()
            resetEditState()
            // Removal runs on a new background thread. The tap handler only resets the edit state
            // and shows the indicator.
            thread {
                deleteContents(contents)
            }
        }
    }

    /**
     * Initiates async deletion of contents.
     */
    private fun deleteContents(selected: List<BookSeries>) {
        presenter.removeContents(selected, this)
    }

    /**
     * Displays a dialog to confirm the download override.
     */
    fun showOverrideConfirm(onConfirm: () -> Unit) {
        activity?.runOnUiThread {
            // This overwrites confirmDialog without checking whether one is showing.
            // runNonDownloadableCheck then replaces it again.
            confirmDialog = DialogBuilder(context)
                .setTitle(R.string.dialog_title_confirm)
                .setMessage(R.string.dialog_message_override_contents)
                .setPositiveButton(R.string.button_ok, { _, _ -> onConfirm.invoke() })
                .setNegativeButton(R.string.button_cancel, null)
                .create()
            val wrapper = DialogWrapper(confirmDialog!!)
            wrapper.showDialogOn(activity)
        }
    }

    /**
     * Displays a dialog informing about non-downloadable items and confirms if the download should continue.
     */
    fun runNonDownloadableCheck(onConfirm: () -> Unit) {
        activity?.runOnUiThread {
            // There is only a positive button, so the continuation runs only through OK. Closing
            // the dialog any other way drops the download request.
            confirmDialog = DialogBuilder(context)
                .setTitle("")
                .setMessage(R.string.dialog_message_including_non_downloadable)
                .setPositiveButton(R.string.button_ok, { _, _ -> onConfirm.invoke() })
                .create()
            val wrapper = DialogWrapper(confirmDialog!!)
            wrapper.showDialogOn(activity)
        }
    }

    /**
     * Checks if a dialog is currently being shown.
     */
    private fun isShowingDialog(): Boolean =
        confirmDialog != null && confirmDialog!!.isShowing

    private fun disableConfirmButton() {
        if (isShowingDialog()) {
            val positive = confirmDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            // getButton can return null when the dialog has no such button, hence the safe call.
            positive?.isEnabled = false
        }
    }

    /**
     * Displays the archive confirmation dialog.
     */
    fun showArchiveDialog(selected: List<BookSeries>) {
        // Only confirmDialog is consulted here; the archive dialog itself is kept in
        // archiveDialog.
        if (isShowingDialog()) return

        // This dialog is built directly, not through runOnUiThread, so callers must already be on
        // the main thread; onArchiveClicked reaches it through MainThreadRunner.
        archiveDialog = DialogBuilder(activity)
            .setTitle(R.string.book_volume_series_archive_btn)
            .setMessage(R.string.book_volume_series_archive_text)
            .setPositiveButton(
                R.string.book_volume_series_archive_btn,
                { _, _ ->
                    disableConfirmButton()
                    onArchiveAction(selected) // submit to archive action
                }
            )
            .setNegativeButton(R.string.button_cancel, null)
            .create()

        DialogWrapper(archiveDialog!!).showDialogOn(activity)
    }

    /**
     * Entry point for handling archive button actions from the toolbar.
     */
    private fun onArchiveClicked() {
        val selected = contentFragment.getItems() ?: return
        // トラッキング
        AnalyticsTracker().trackEvent("Library_worklist_list_edit_mode", selected.size, "Archive")
        showArchiveDialog(selected)
    }

    private fun onDeleteClicked() {
        val selected = contentFragment.getItems()
        // トラッキング
        AnalyticsTracker().trackEvent(
            "Library_worklist_list_edit_mode",
            selected?.size, "DeleteDownloadFile"
        )
        showDeleteDialog()
    }

    /**
     * Called when the download button is clicked from the footer editor.
     * Validates items, tracks analytics, and initiates download if not already downloaded.
     */
    private fun onDownloadClicked() {
        // Check if the network is unavailable.
        if (!presenter.isNetworkAvailable()) {
            val message = getString(R.string.dialog_message_error_no_signal)
            showToast(message)
            return
        }

        // Retrieve the currently selected items from the content fragment.
        val selected = contentFragment.getItems() ?: return

        // トラッキング
        AnalyticsTracker().trackEvent(
            "Library_worklist_list_edit_mode",
            selected.size, "Download"
        )

        // If any selected item is already downloaded, show a toast error message.
        if (presenter.hasDownloadedItems(selected)) {
            val message = getString(R.string.toast_error_already_downloaded)
            showToast(message)
            return
        }

        // Ask the user for override confirmation before downloading these items.
        if (presenter.nonDownloadableItems(selected).isNotEmpty()) {
            // The override flag is true only after the user confirms the non-downloadable warning.
            // checkDownloadRequest may then show a second dialog before downloading.
            showOverrideConfirm {
                // Proceed with download and pass the override flag.
                checkDownloadRequest(selected, true)
            }
        } else {
            // Otherwise, initiate the download flow directly.
            checkDownloadRequest(selected, false)
        }
    }

    /**
     * Exits edit mode, clears the header and footer editors and notifies the content fragment.
     */
    private fun exitEditMode() {
        if (!editMode) {
            Log.v("already view mode. do nothing")
            return
        }
        // Without a view, this returns with editMode still true, so a later call retries the
        // teardown.
        view ?: return
        val headerLayout: ViewGroup = view!!.findViewById(R.id.layout_book_series_edit_header)
        headerLayout.removeAllViews()
        headerEditor = null
        val footerLayout: ViewGroup = view!!.findViewById(R.id.layout_book_series_edit_footer)
        footerLayout.removeAllViews()
        footerEditor = null

        editMode = false
        // This pairs with onTabHidden in enterEditMode, so the content fragment sees the two calls
        // alternate.
        contentFragment.onTabShown()
    }

    /**
     * Updates the list/block toggle buttons for the given display mode.
     */
    fun updateViewToggle(mode: DisplayMode) {
        val list: ImageButton? = view?.findViewById(R.id.book_series_toggle_list)
        val block: ImageButton? = view?.findViewById(R.id.book_series_toggle_block)
        // The active mode's button is disabled, so tapping the current mode does nothing, while
        // the other button stays tappable.
        when (mode) {
            DisplayMode.List -> {
                list?.isSelected = true
                list?.isEnabled = false
                block?.isSelected = false
                block?.isEnabled = true
            }

            DisplayMode.Block -> {
                block?.isSelected = true
                block?.isEnabled = false
                list?.isSelected = false
                list?.isEnabled = true
            }
        }
    }

    /**
     * Updates the UI elements of the footer editor
     * to reflect the selection and archive state.
     */
    fun updateCheckState(checked: Boolean) {
        // The content fragment is told of the change even when it has no items; the footer is
        // updated only when items exist.
        contentFragment.onTabVisibilityChanged(checked)

        val items = contentFragment.getItems() ?: return
        val isAllArchived = presenter.isAllArchived(items)
        footerEditor?.updateButtonsOnUiThread(
            isReadyToDownload = checked,
            isDownloading = isAllArchived
        )
    }

    /**
     * Dismisses open dialogs and notifies the content fragment that its data changed.
     */
    fun hideEditLayout() {
        val context = activity ?: return
        // The dismissal is posted, while onDataChanged runs immediately on the calling thread. It
        // can therefore run before the dialogs close.
        context.runOnUiThread { dismissDialogs() }
        contentFragment.onDataChanged()
    }

    /**
     * Dismisses the confirmation and archive dialogs.
     */
    private fun dismissDialogs() {
        confirmDialog?.dismiss()
        // Clearing the reference makes isShowingDialog false, so later dialogs are not blocked by
        // one already dismissed.
        confirmDialog = null
        archiveDialog?.dismiss()
        archiveDialog = null
    }

    /**
     * Resets the edit state of the UI.
     */
    fun resetEditState() {
        // The header reset goes through MainThreadRunner, while the footer update runs on the
        // calling thread.
        setVisible(false)
        updateCheckState(false)
    }

    /**
     * Restores the view mode (list/block) and updates the sort button label based on the saved state.
     */
    fun restoreViewMode() {
        // Posted rather than called directly because this runs from onCreateView, before the
        // fragment's view is returned; updateViewToggle looks buttons up through view, which is
        // still null at that point, so a direct call would change nothing.
        val handler = Handler(Looper.getMainLooper())
        val helper = PreferenceHelper(MyApplication.getInstance())
        // With no saved mode, block mode becomes the default and is written back. A saved value
        // that matches neither code shows no child fragment and leaves both toggles untouched.
        if (helper.contains(PreferenceKeys.current().key())) {
            val saved = helper.loadInt(PreferenceKeys.current().key())
            if (saved == DisplayMode.Block.value) {
                showBlockFragment()
                handler.post { updateViewToggle(DisplayMode.Block) }
            } else if (saved == DisplayMode.List.value) {
                showListFragment()
                handler.post { updateViewToggle(DisplayMode.List) }
            }
        } else {
            helper.save(
                PreferenceKeys.current().key(),
                DisplayMode.Block.value
            )
            showBlockFragment()
            handler.post { updateViewToggle(DisplayMode.Block) }
        }

        // sortButton is assigned in onCreateView before this call, so the label is set on first
        // display.
        sortButton?.text = presenter.currentSort().label()
    }

    /**
     * Displays the list fragment in the container.
     */
    fun showListFragment() {
        val context = activity ?: return
        val fragmentManager = childFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // Each call creates a new child fragment and drops the previous contentFragment. The
        // commit is asynchronous, so the new fragment is not attached when this returns.
        contentFragment = context.supportFragmentManager.fragmentFactory
            .instantiate(context.classLoader, SeriesListFragment::class.java.name) as BaseTabFragment
        transaction.replace(R.id.container, contentFragment)
        transaction.commit()
    }

    /**
     * Displays the block-style fragment of content.
     */
    fun showBlockFragment() {
        val context = activity ?: return
        val fragmentManager = childFragmentManager
        val transaction = fragmentManager.beginTransaction()
        contentFragment = context.supportFragmentManager.fragmentFactory
            .instantiate(context.classLoader, BookSeriesFragment::class.java.name) as BaseTabFragment
        transaction.replace(R.id.container, contentFragment)
        transaction.commit()
    }

    /**
     * Shows the Sort dialog fragment with available sorting options.
     */
    fun showSortDialog() {
        if (isShowing(dialogFragment)) return

        val dialog = SortDialogFragment()
        val fm = parentFragmentManager
        dialog.display(
            fm = fm,
            sortMethods = presenter.sortMethods(),
            callback = object : SortDialogFragment.SortDialogCallback {
                val screenName = "Library_worklist"

                override fun onSortSelected(sortMethodState: SortState) {
                    // The check is by identity (!==), so picking the same instance does nothing,
                    // while a distinct but equal object still counts as a change and is saved and
                    // tracked.
                    val updated = presenter.currentSort() !== sortMethodState
                    if (updated) {
                        AnalyticsTracker().trackSortChange(screenName, sortMethodState.key())
                        applySortMethod(sortMethodState)
                        sortButton?.text = sortMethodState.label()
                    }
                    dialogFragment = null
                }

                override fun onDismissed() {
                    dialogFragment = null
                }
            })
        // The reference is kept so onConfigurationChanged can dismiss the dialog on rotation; both
        // callbacks clear it.
        dialogFragment = dialog
        AnalyticsTracker().trackSortOpen()
    }

    /**
     * Checks if the given dialog fragment is currently being shown.
     */
    fun isShowing(fragment: DialogFragment?): Boolean {
        // A null fragment, or one not yet resumed, counts as not showing.
        return fragment?.isResumed ?: false
    }

    override fun setAdapter(bookSeries: BookSeries) {
        MainThreadRunner.run { onBookSeriesOpened(bookSeries) }
    }

    override fun setActive(active: Boolean) {
        MainThreadRunner.run { updateCheckState(active) }
    }

    override fun onArchiveSelected() {
        // onArchiveSelected starts the archive flow here.
        MainThreadRunner.run { onArchiveClicked() }
    }

    override fun onDeleteSelected() {
        MainThreadRunner.run { onDeleteClicked() }
    }

    override fun onCloudDownloadRequested() {
        MainThreadRunner.run { onDownloadClicked() }
    }

    override fun stop() {
        MainThreadRunner.run { exitEditMode() }
    }

    override fun setState(visible: Boolean, enabled: Boolean) {
        MainThreadRunner.run { applyFooterEditMode(visible, enabled) }
    }

    override fun setVisible(visible: Boolean) {
        MainThreadRunner.run { applyHeaderEditMode(visible) }
    }

    /**
     * This reports whether edit mode is on, as tracked by enterEditMode and exitEditMode.
     */
    override fun isActive(): Boolean {
        return editMode
    }

    override fun setItems(items: List<*>?) {
        val bookSeries = items?.filterIsInstance<BookSeries>() ?: return
        MainThreadRunner.run { onBookSeriesSelectionChanged(bookSeries) }
    }

    override fun refresh() {
        listener?.get()?.updateLibraryInfo()
    }

    override fun onHideOverlay() {
        listener?.get()?.finishDownload()
    }

    override fun onProgressChanged(progress: Int, max: Int) {
        listener?.get()?.updateProgressCircle(progress, max)
    }

    override fun onRogueDevice(contentId: String) {
        // トラッキング
        AnalyticsTracker().trackItemChecked("Library_worklist_list_edit_mode", contentId)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BookSeriesNavigator) {
            listener = WeakReference(context)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val lastOri = lastOrientation
        // lastOrientation is null only if onCreateView never recorded it; then any configuration
        // change counts as new. Other changes with the same orientation keep the sort dialog open.
        if (lastOri == null || newConfig.orientation != lastOri) {
            lastOrientation = newConfig.orientation
            // The new orientation is already stored, so returning here when no sort dialog exists
            // still updates the comparison baseline.
            dialogFragment ?: return
            dialogFragment!!.dismiss()
            dialogFragment = null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        // attachToRoot is false, so the container adds the view itself after it is returned.
        val view = inflateViewAttached(layoutInflater, R.layout.book_series_fragment, container, false)
        view.findViewById<Button>(R.id.book_series_edit_view_button).setOnClickListener { onEditButtonClicked(it) }
        view.findViewById<ImageButton>(R.id.book_series_toggle_list).setOnClickListener { onListToggleClicked(it) }
        view.findViewById<ImageButton>(R.id.book_series_toggle_block).setOnClickListener { onBlockToggleClicked(it) }
        this.sortButton = view.findViewById<Button>(R.id.book_series_sort_view_button)
        sortButton?.setOnClickListener { onSortClicked(it) }
        restoreViewMode()
        val selected = presenter.getSeriesList()
        val size = selected?.size
        presenter.setScreen("Library_worklist", size)
        // This records the starting orientation, so the first rotation is detected against it in
        // onConfigurationChanged.
        lastOrientation = activity?.resources?.configuration?.orientation
        return view
    }

    /**
     * Activates the edit mode: shows header/footer editor views and updates related state.
     */
    fun enterEditMode() {
        if (editMode) {
            Log.v("already edit mode. do nothing")
            return
        }

        // Locate the root view to inflate header/footer edit views.
        view ?: return
        val headerLayout: ViewGroup = view!!.findViewById(R.id.layout_book_series_edit_header)
        // Disable click propagation outside of the header editor.
        headerLayout.setOnClickListener({ v -> onHeaderClickIgnored(v) })
        inflateView(layoutInflater, R.layout.viewgroup_book_series_edit_header, headerLayout)
        headerEditor = BookSeriesHeaderEditor(view!!)
        headerEditor?.setListenerRef(WeakReference(this))

        val footerLayout: ViewGroup = view!!.findViewById(R.id.layout_book_series_edit_footer)
        // Disable click propagation outside of the footer editor.
        footerLayout.setOnClickListener({ v -> onFooterClickIgnored(v) })
        inflateView(layoutInflater, R.layout.viewgroup_book_series_edit_footer, footerLayout)
        footerEditor = BookSeriesFooter(view!!)
        footerEditor?.listenerRef = WeakReference(this)

        // editMode is set only after both editors exist; the early return on a null view leaves it
        // false.
        editMode = true

        contentFragment.onTabHidden()

        headerEditor?.showEditState()
        // The footer starts as if nothing is selected; updateCheckState enables it once items are
        // checked.
        footerEditor?.updateButtonsOnUiThread(
            isReadyToDownload = false,
            isDownloading = false
        )
    }

    /**
     * Handles the event when an item in the list is selected (opened).
     */
    private fun onBookSeriesOpened(item: BookSeries) {
        // Track analytics for content selection.
        AnalyticsTracker().trackBookSeries(item.seriesId)
        // Open the series content via the listener.
        listener?.get()?.openBookSeries(item)
    }

    /**
     * Starts the download of the given series if the network is available.
     */
    private fun onBookSeriesSelectionChanged(items: List<BookSeries>) {
        if (!presenter.isNetworkAvailable()) {
            val msg = getString(R.string.dialog_message_error_no_signal)
            showToast(msg)
            return
        }
        // Unlike onDownloadClicked, this path skips the already-downloaded and non-downloadable
        // checks and always passes withDeleted as false.
        startDownloadOrArchive(items, false)
    }

    /**
     * Updates the all-checked state of the header editor.
     */
    private fun applyHeaderEditMode(visible: Boolean) {
        headerEditor?.setAllChecked(visible)
    }

    /**
     * Updates the button states of the footer editor.
     */
    private fun applyFooterEditMode(visible: Boolean, enabled: Boolean) {
        footerEditor?.updateButtonStates(visible, enabled)
    }

    fun showToast(msg: String) {
        // Without an activity, the message is dropped. The toast uses the application context, so
        // it does not hold the activity.
        if (activity != null) {
            activity!!.runOnUiThread {
                Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun onHeaderClickIgnored(v: View) {
        // NOP - Header should not respond to clicks
    }

    private fun onFooterClickIgnored(v: View) {
        // NOP - Footer should not respond to clicks
    }

    /**
     * Shows cancel dialog while archive is in progress.
     */
    private fun showArchiveCancelDialog() {
        activity?.runOnUiThread {
            cancelDialog = DialogBuilder(activity)
                .setTitle(R.string.book_volume_series_archive_cancel_title)
                .setMessage(R.string.book_volume_series_archive_cancel_text)
                .setPositiveButton(R.string.button_cancel,
                    { _, _ ->
                        presenter.cancelArchive()
                        // After cancelling, the indicator is hidden only when the presenter
                        // reports no pending items; otherwise it stays for the work still running.
                        if (!presenter.hasPendingItems()) {
                            listener?.get()?.hideIndicator()
                        }
                    })
                .create()
            val wrapper = DialogWrapper(cancelDialog!!)
            wrapper.showDialogOn(activity)
        }
    }

    /**
     * Saves the selected sort method via presenter and refreshes the content fragment.
     */
    fun applySortMethod(sortMethod: SortState) {
        presenter.saveSortMethod(sortMethod)
        contentFragment.onRefreshRequested()
    }

    private fun onSortClicked(view: View) {
        showSortDialog()
    }

    /**
     * Saves and activates block view mode.
     */
    fun enterBlockMode() {
        // The mode is saved before the fragment swap, so restoreViewMode reopens this mode on the
        // next view creation.
        PreferenceHelper(MyApplication.getInstance()).save(
            PreferenceKeys.current().key(),
            DisplayMode.Block.value
        )
        updateViewToggle(DisplayMode.Block)
        showBlockFragment()
        // トラッキング
        AnalyticsTracker().trackScreen("Library_worklist")
    }

    fun selectListMode() {
        PreferenceHelper(MyApplication.getInstance()).save(
            PreferenceKeys.current().key(),
            DisplayMode.List.value
        )
        updateViewToggle(DisplayMode.List)
        showListFragment()
        // トラッキング
        AnalyticsTracker().trackScreen("Library_worklist")
    }

}
