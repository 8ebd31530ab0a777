/*
 * Shows a series' volumes inside a swappable child fragment (block grid or list) and runs an edit
 * mode in which selected volumes can be downloaded, have their downloaded files deleted, be
 * archived, or be marked read or unread. Button clicks and the interface overrides lead, often
 * through a confirmation dialog, to calls on a presenter held only weakly. The presenter reports
 * progress back through this fragment as a delegate, and those reports drive the host activity's
 * indicator. The fields volumeFragment, editMode and the dialog fields are shared across these
 * paths. Work that can arrive off the main thread is posted through MainThreadRunner or
 * runOnUiThread.
 */
package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.component.DialogBuilder
import com.ixvano.android.danimeapp.component.DialogWrapper
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.PreferenceHelper

import java.lang.ref.WeakReference

import kotlin.concurrent.thread

/**
 * The presenter is held through a WeakReference, so every presenter call is null-safe and is
 * silently skipped once that presenter has been collected.
 */
class VolumeListFragment(presenter: BookLibraryPresenter): Fragment(), DeleteDelegate, DownloadDelegate,
    Controller, Controller3, VolumeListCallbacks {

    private val presenterRef = WeakReference(presenter)
    /**
     * A bare placeholder until showBookVolumeFragment or showSeriesFragment replaces it, so child
     * calls made before restoreViewMode reach this placeholder.
     */
    private var volumeFragment: BaseFragment = BaseFragment()
    /**
     * Both listener references are set only in onAttach, and only when the host implements the
     * matching interface; otherwise they stay null and every call through them does nothing.
     */
    private var deleteListener: WeakReference<DeleteCallback>? = null
    private var indicatorListener: WeakReference<BookView2>? = null
    private var sortButton: Button? = null
    /**
     * Holds the open sort or edit-actions dialog; listener callbacks and orientation changes clear
     * it.
     */
    private var dialogFragment: DialogFragment? = null
    /**
     * True from the end of setupEditMode until stop runs; isActive and setVisible read it.
     */
    private var editMode = false
    private var selectAllController: SelectAllController? = null
    /**
     * Holds the most recent delete, overwrite or non-downloadable dialog; isShowingDialog checks
     * only this field, not archiveDialog or cancelDialog.
     */
    var confirmDialog: AlertDialog? = null
    private var footerBinder: ViewBinder? = null
    var cancelDialog: AlertDialog? = null

    /**
     * Logs the selection, shows the window overlay and the cancel dialog, then passes three
     * presenter callbacks; each one hides the indicator and closes the cancel dialog.
     */
    private fun submitSelection(volumes: List<ContentInfo2>) {
        AnalyticsTracker().logDownloadEvent("Library_volumelist_list_edit_mode", volumes.map { it.contentId })
        attachOverlayToWindow()
        showArchiveCancelDialogOnUi()
        presenterRef.get()?.archive(
            volumes,
            {
                // The presenter is fetched again inside the callback because it may have been
                // collected while the archive was running.
                presenterRef.get()?.getPublisher()?.let { presenterRef.get()?.refreshLibrary(it)}
                hideIndicator()
                dismissCancelDialogOnUi()
                   },
            {
                hideIndicator()
                dismissCancelDialogOnUi()
            },
            {
                hideIndicator()
                dismissCancelDialogOnUi()
                indicatorListener?.get()?.onRequestError(it)
                // Only the first volume's titleId is refreshed, and an empty list or a null
                // titleId skips the refresh.
                volumes.firstOrNull()?.let {
                    it.titleId?.let {
                        presenterRef.get()?.refreshLibrary(it)
                    }
                }

            }
        )
    }

    private fun showArchiveCancelDialogOnUi() {
        // Nothing is shown once the fragment is detached, because activity is then null.
        activity?.runOnUiThread {
            val dialog = DialogBuilder(activity)
                .setTitle(R.string.book_volume_series_archive_cancel_title)
                .setMessage(R.string.book_volume_series_archive_cancel_text)
                .setPositiveButton(R.string.button_cancel) {
                    _, _ ->
                    presenterRef.get()?.clearContent()
                    // The indicator is hidden only when the presenter reports no remaining
                    // downloads; otherwise it stays up for the downloads still running.
                    if (presenterRef.get()?.hasDownloads() == false) {
                        hideIndicator()
                    }
                }
                .create()

            DialogWrapper(dialog).showDialogOn(activity)
            // Kept so that dismissCancelDialogOnUi can close it when the archive callback fires.
            cancelDialog = dialog
        }
    }

    private fun dismissCancelDialogOnUi() {
        activity?.runOnUiThread {
            if(cancelDialog != null && cancelDialog?.isShowing == true) {
                cancelDialog?.dismiss()
            }
        }
    }

    private fun setupEditMode() {
        // Guards against inflating the header and footer a second time into the same containers.
        if (editMode) {
            Log.v("already edit mode. do nothing")
            return
        }

        val view = view ?: return
        val header: ViewGroup = view.findViewById(R.id.layout_book_volume_edit_header)
        header.setOnClickListener {
            // consumes taps on the edit header
        }
        inflateView(layoutInflater, R.layout.viewgroup_book_volume_edit_header, header)
        // The controller receives this fragment only as a weak reference, so it does not keep the
        // fragment alive.
        selectAllController = SelectAllController(view).apply {
            this.setListener(WeakReference(this@VolumeListFragment))
        }

        val footer: ViewGroup = view.findViewById(R.id.layout_book_volume_edit_footer)
        footer.setOnClickListener{
            // consumes taps on the edit footer
        }
        inflateView(layoutInflater, R.layout.viewgroup_book_volume_edit_footer, footer)
        footerBinder = ViewBinder(view).apply {
            this.setDelegateRef(WeakReference(this@VolumeListFragment))
        }

        // editMode is set before the posted setVisible(false) runs, so that call finds edit mode
        // on and hides the last-read button.
        editMode = true
        volumeFragment.onRefreshDisabled()
        deleteListener?.get()?.disableSeriesSettingButton()
        setVisible(false)
        selectAllController?.scheduleUncheck()
        // The footer starts with both button states false until a selection calls updateState.
        footerBinder?.postButtonStates(false,false)
    }

    private fun showDeleteDialog() {
        // Returns while a confirmation dialog is open, so two dialogs never stack.
        if (isShowingDialog()) {
            return
        }

        activity?.runOnUiThread {
           val dialog =  DialogBuilder(activity)
                .setTitle(R.string.book_volume_series_setting_dialog_download_btn)
                .setMessage(R.string.pref_message_download_delete_contents)
                .setPositiveButton(R.string.button_contents_list_delete_contents) { _, _ ->
                    disableConfirmButton()
                    // Runs only from the positive button; cancel leaves the selection as it was.
                    startDeleteDownloads()
                }
                .setNegativeButton(R.string.button_cancel, null)
            .create()
            DialogWrapper(dialog).showDialogOn(activity)
            confirmDialog = dialog
        }
    }

    private fun startDeleteDownloads() {
        // With no selection, nothing happens after the dialog closes.
        val targets = volumeFragment.getSelectedItems() ?: return

        onHideOverlay()
        // The overlay and selection are cleared before the work begins; the presenter then reports
        // back through this fragment as delete delegate from a worker thread.
        clearEditState()

        thread {
            presenterRef.get()?.deleteContents(targets, this)
        }
    }

    /**
     * The callback runs only from OK; Cancel drops the overwrite and nothing downloads.
     */
    private fun confirmOverwrite( callback: () -> Unit) {
        activity?.runOnUiThread {
              val dialog = DialogBuilder(context)
                   .setTitle(R.string.dialog_title_confirm)
                   .setMessage(R.string.dialog_message_override_contents)
                   .setPositiveButton(R.string.button_ok) {
                       _, _ ->
                       callback()
                   }
                   .setNegativeButton(R.string.button_cancel, null)
                  .create()

            DialogWrapper(dialog).showDialogOn(activity)
            confirmDialog = dialog
        }
    }

    /**
     * Offers only an OK button, so the callback runs only when the user presses it.
     */
    private fun showNonDownloadableDialog(callback: () -> Unit) {
        activity?.runOnUiThread {
            val dialog = DialogBuilder(context)
                .setTitle("")
                .setMessage(R.string.dialog_message_including_non_downloadable)
                .setPositiveButton(R.string.button_ok) {
                    _, _ ->
                    callback()
                }
                .create()

            DialogWrapper(dialog).showDialogOn(activity)
            confirmDialog = dialog
        }
    }

    private fun downloadVolumes(items: List<ContentInfo2>, overwrite: Boolean ) {
        val presenter: BookLibraryPresenter = presenterRef.get() ?: return
        // If any item has expired or is unavailable, the user first sees an OK-only notice, and the
        // download continues only from OK. Dismissing the notice any other way downloads nothing.
        val skipCheck =  presenter.containsInaccessible(items)
        if(skipCheck) {
        showNonDownloadableDialog {
            submitVolumes(items, overwrite)
        }
        } else {submitVolumes(items, overwrite)}
    }

    /**
     * Clears the selection first, then passes this fragment as the download delegate.
     */
    private fun submitVolumes(items: List<ContentInfo2>, overwrite: Boolean) {
        clearEditState()
        presenterRef.get()?.downloadContents(items, this, overwrite)
    }

    /**
     * setEnabled(false) unchecks select-all through a post, and updateEditState(false) deselects
     * everything in the child and resets the footer.
     */
    private fun clearEditState() {
        setEnabled(false)
        updateEditState(false)
    }

    private fun isShowingDialog(): Boolean {
        // A null dialog counts as not showing.
        return confirmDialog?.isShowing ?: false
    }

    private fun disableConfirmButton() {
        if (isShowingDialog()) {
            confirmDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = false
        }
    }

    /**
     * Builds the dialog directly rather than through runOnUiThread, so it has to be called on the
     * UI thread; the guard checks confirmDialog only.
     */
    private fun showArchiveDialog(targets: List<ContentInfo2>) {
        if (isShowingDialog()) {
            return
        }
        val dialog: AlertDialog =DialogBuilder(activity)
            .setTitle(R.string.book_volume_series_archive_btn)
            .setMessage(R.string.book_volume_series_archive_text)
            .setPositiveButton(R.string.book_volume_series_archive_btn){ _, _ -> disableConfirmButton()
                submitSelection(targets)
            }
            .setNegativeButton(R.string.button_cancel, null).create()

        DialogWrapper(dialog).showDialogOn(activity)
        // Stored separately from confirmDialog so that dismissAllDialogs can close it.
        archiveDialog = dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflateViewAttached(layoutInflater, R.layout.book_volume_fragment, container,false)
        view.findViewById<Button>(R.id.book_volume_own_button).setOnClickListener {
            toggleOwnOnly()
        }

        view.findViewById<Button>(R.id.book_volume_edit_view_button).setOnClickListener {
            // Logs a null count when the presenter is gone.
            val count =  presenterRef.get()?.getOwnedOrAllContents()?.size
            AnalyticsTracker().logCount("Library_volumelist_list_edit_mode", count)
            setupEditMode()
        }

        view.findViewById<ImageButton>(R.id.book_volume_toggle_list).setOnClickListener {
            switchToListView()
        }

        view.findViewById<ImageButton>(R.id.book_volume_toggle_block).setOnClickListener {
            switchToBlockView()
        }


        view.findViewById<Button>(R.id.book_volume_move_last_read_volume).setOnClickListener {
            AnalyticsTracker().logMoveLastRead()
            toggleRead()
        }

        sortButton = view.findViewById(R.id.book_volume_sort_view_button)
        sortButton?.setOnClickListener {
            showSortDialog()
        }

        updateSortLabel()

        deleteListener?.get()?.enableSeriesSettingButton()
        // restoreViewMode runs before this method returns, so the fragment's view is still null
        // here; that is why applyViewMode and updateOwnOnlyCheckbox are posted rather than run
        // directly.
        restoreViewMode()
        updateOwnOnlyCheckbox()
        val count = presenterRef.get()?.getOwnedOrAllContents()?.size
        presenterRef.get()?.logDisplayState(count)
        // Records the starting orientation so onConfigurationChanged can detect a rotation.
        orientation =activity?.resources?.configuration?.orientation
        return view
    }
    /**
     * Stays null until onCreateView runs; while null, onConfigurationChanged treats any change as
     * a rotation.
     */
    private var orientation: Int? = null
    fun toggleRead() {
        // Delegates the jump to the last-read volume entirely to the child's scroll restore.
        volumeFragment.onRestoreScroll()
    }

    /**
     * Any state other than LATEST, including a missing presenter, shows the oldest-first label.
     */
    fun updateSortLabel() {
        sortButton?.setText(
            if (presenterRef.get()?.getSortMethod() == SortMethodState.LATEST)
                R.string.book_volume_order_latest
            else
                R.string.book_volume_order_oldest
        )
    }

    /**
     * In each mode one toggle is selected and disabled while the other is enabled, so the current
     * mode cannot be picked again.
     */
    fun applyViewMode(mode: ViewMode) {
        val listToggle = view?.findViewById<ImageButton>(R.id.book_volume_toggle_list)
        val blockToggle = view?.findViewById<ImageButton>(R.id.book_volume_toggle_block)
        when(mode) {
            ViewMode.List -> {
                listToggle?.isSelected = true
                listToggle?.isEnabled = false

                blockToggle?.isSelected = false
                blockToggle?.isEnabled = true
            }
            ViewMode.Block -> {
                blockToggle?.isSelected = true
                blockToggle?.isEnabled = false

                listToggle?.isSelected = false
                listToggle?.isEnabled = true
            }
        }
    }

    /**
     * A stored value equal to neither mode's prefValue swaps in no child, so volumeFragment stays
     * the placeholder. With no stored value, Block is saved and shown.
     */
    fun restoreViewMode() {
        val handler = Handler(Looper.getMainLooper())
        val storage = PreferenceHelper(MyApplication.getInstance())
        if(storage.contains(PreferenceKeys.volumeViewMode.key())) {
            val value = storage.loadInt(PreferenceKeys.volumeViewMode.key())
            if(value == ViewMode.Block.prefValue) {
                showBookVolumeFragment()
                // Posted to the main handler because, when called from onCreateView, the view and
                // its toggles cannot be found yet.
                handler.post {
                    applyViewMode(ViewMode.Block)
                }
            } else if(value == ViewMode.List.prefValue) {
                showSeriesFragment()
                handler.post {
                    applyViewMode(ViewMode.List)
                }

            }

        } else {
            storage.save(PreferenceKeys.volumeViewMode.key(), ViewMode.Block.prefValue)
            showBookVolumeFragment()
            handler.post {
                applyViewMode(ViewMode.Block)
            }
        }
    }

    /**
     * volumeFragment is reassigned while the transaction is built; commit runs later, so for a
     * short time it points at a child that is not yet attached.
     */
    fun showBookVolumeFragment() {
        val context = this.activity ?: return
        childFragmentManager
            .beginTransaction()
            .apply {
                // The child is created through the activity's fragment factory from its class name
                // and cast to BaseFragment.
                val fragment = context.supportFragmentManager.fragmentFactory
                    .instantiate(context.classLoader, BookVolumeFragment::class.java.name)
                replace(R.id.container, (fragment as BaseFragment).also { volumeFragment = it })
            }
            .commit()
    }

    fun showSeriesFragment() {
        val context = this.activity ?: return
        childFragmentManager
            .beginTransaction()
            .apply {
                val fragment = context.supportFragmentManager.fragmentFactory
                    .instantiate(context.classLoader, BookVolumeListFragment::class.java.name)
                replace(R.id.container, (fragment as BaseFragment).also { volumeFragment = it })
            }
            .commit()
    }

    private fun showSortDialog() {
        // isShowing relies on isResumed, so a dialog that has not yet resumed does not block a
        // second one.
        if (isShowing(dialogFragment)) {
            return
        }
        val dialog = SortDialog()
        dialog.showDialog(parentFragmentManager, object : SortDialog.Listener {
                private val screenName: String = "Library_volumelist"

                override fun onDismissed() {
                    dialogFragment = null

                }

                override fun onLatestSelected() {

                    // Applies only a real change; picking the current order just clears
                    // dialogFragment.
                    if (presenterRef.get()?.getSortMethod()  != SortMethodState.LATEST) {

                        AnalyticsTracker().logSortChange(screenName, "VolumeNewest")

                        sortButton?.setText(R.string.book_volume_order_latest)

                        applyOrder(SortMethodState.LATEST)

                    }

                    dialogFragment = null
                }

                override fun onOldestSelected() {
                      if (presenterRef.get()?.getSortMethod() != SortMethodState.OLDEST) {
                          AnalyticsTracker().logSortChange(screenName, "VolumeFirst")
                          sortButton?.setText(R.string.book_volume_order_oldest)
                          applyOrder(SortMethodState.OLDEST)
                      }
                    dialogFragment = null
                }

            })
          // Set after showDialog, so a listener callback that clears it must come later for the
          // clear to stick.
          dialogFragment = dialog
         AnalyticsTracker().logSortOpen()
    }

    /**
     * The presenter's order is set first so that the child's adapter refresh reads the new order.
     */
    fun applyOrder(order: SortMethodState) {
        presenterRef.get()?.setSortMethod(order)
        volumeFragment.onAdapterRefresh()
    }

    fun isShowing(fragment: DialogFragment?): Boolean {
        return fragment?.isResumed ?: false
    }

    /**
     * The preference is saved before the child is swapped, so restoreViewMode picks this mode on
     * the next onCreateView.
     */
    private fun switchToListView() {
        val storage = PreferenceHelper(MyApplication.getInstance())
        storage.save(PreferenceKeys.volumeViewMode.key(), ViewMode.List.prefValue)
        applyViewMode(ViewMode.List)
         showSeriesFragment()

        AnalyticsTracker().logScreen("Library_volumelist")

    }

    private fun switchToBlockView() {
        val storage = PreferenceHelper(MyApplication.getInstance())
        storage.save(PreferenceKeys.volumeViewMode.key(), ViewMode.Block.prefValue)
        applyViewMode(ViewMode.Block)
        showBookVolumeFragment()
        AnalyticsTracker().logScreen("Library_volumelist")

    }

    fun toggleOwnOnly() {
        val currentState = presenterRef.get()?.getCheckedState()
        // A null state from a missing presenter counts as not owned-only, so the On branch runs
        // and the setter is skipped.
        if(currentState != CheckedState.OWNED_ONLY) {
            AnalyticsTracker().logOwnOnly("On")
            presenterRef.get()?.setCheckedState(CheckedState.OWNED_ONLY)
        } else {
            AnalyticsTracker().logOwnOnly("Off")
            presenterRef.get()?.setCheckedState(CheckedState.ALL)

        }
        notifyHostUpdated()

    }

    fun showOwnOnlyChecked() {
        val view = view ?: return
        view.findViewById<ImageView>(R.id.book_volume_own_only_checkbox_image)
            .setImageResource(R.drawable.ic_book_checkbox_checked)
    }

    fun showOwnOnlyUnchecked() {
        val view = view ?: return
        view.findViewById<ImageView>(R.id.book_volume_own_only_checkbox_image)
            .setImageResource(R.drawable.ic_book_checkbox)
    }

    /**
     * The dialogs are closed on the UI thread, but the child is told right away on the caller's
     * thread, so it may hear this first; cancelDialog is not touched.
     */
    fun dismissAllDialogs() {
        val activity = activity ?: return
        activity.runOnUiThread {
                confirmDialog?.dismiss()
                confirmDialog  = null

            archiveDialog?.dismiss()
            archiveDialog = null

        }
        volumeFragment.onDismissRequested()

    }

    override fun notifyContentsChanged() {
        MainThreadRunner.post {
        deleteListener?.get()?.refreshBookList()
        }
    }

    fun hideIndicator() {
        MainThreadRunner .post {
            indicatorListener?.get()?.hideIndicator()
        }
    }

    /**
     * Despite its name, opens the edit-actions dialog for the current selection and does nothing
     * when getSelectedItems returns null.
     */
    override fun onSortMenuRequested() {
        MainThreadRunner.post{
            val targets = volumeFragment.getSelectedItems() ?: return@post
            AnalyticsTracker().logAction("Library_volumelist_list_edit_mode", targets.size, "Other")
            AnalyticsTracker().logScreenOpen("Library_volumelist_edit_modal")
            val dialog = BookLibraryEditDialog()
            dialog.display(parentFragmentManager, EditActionListener(this, targets))
            dialogFragment = dialog
        }
    }

    /**
     * Holds the fragment strongly for the life of the dialog and turns each chosen action into
     * presenter work on the selected targets.
     */
    private class EditActionListener(private val fragment: VolumeListFragment, private val targets: List<ContentInfo2>)
    : BookLibraryEditDialog.ActionListener {

        /**
         * The overlay is posted first, then a worker thread logs, marks and clears edit state;
         * dialogFragment is cleared on the calling thread without waiting for that thread.
         */
        override fun markUnread() {
            fragment.attachOverlayToWindow()
            thread {
            fragment.presenterRef.get()?.logEvent(targets.size, "ChangeUnread")
            targets.forEach { AnalyticsTracker().logMarkAsUnread(it.contentId) }
            fragment.presenterRef.get()?.markUnread(targets)
            fragment.clearEditState()
            fragment.hideIndicator()
            }
            fragment.dialogFragment = null
        }

        /**
         * Only shows the archive confirmation; the archive itself starts from that dialog's
         * positive button.
         */
        override fun markArchived() {
            fragment.presenterRef.get()?.logEvent(targets.size, "Archive")
            fragment.showArchiveDialog(targets)
            fragment.dialogFragment = null
        }

        override fun markRead() {
            fragment.attachOverlayToWindow()
            thread {
            fragment.presenterRef.get()?.logEvent(targets.size, "ChangeRead")
            targets.forEach { AnalyticsTracker().logMarkAsRead(it.contentId) }
            fragment.presenterRef.get()?.markRead(targets)
            fragment.clearEditState()
            fragment.hideIndicator()
        }
            fragment.dialogFragment = null
        }

        /**
         * Logs the close and clears dialogFragment; the selection and edit mode stay as they are.
         */
        override fun onCancelSelected() {
            fragment.presenterRef.get()?.logEvent(targets.size, "Close")
            fragment.dialogFragment = null
        }
    }

    /**
     * Declared here but used by showArchiveDialog and dismissAllDialogs.
     */
    private var archiveDialog: AlertDialog? = null

        override fun onConfigurationChanged(newConfig: Configuration) {
            super.onConfigurationChanged(newConfig)
            val newOrientation = newConfig.orientation
            // The stored orientation is updated before the early return, so a rotation with no
            // dialog open still records the new value.
            if (orientation == null || newOrientation != orientation) {
                orientation = newConfig.orientation
                if (dialogFragment == null) {
                    return
                }
                // A sort or edit dialog open during a rotation is dismissed instead of carried
                // across it.
                dialogFragment?.dismiss()
                dialogFragment = null
            }
        }

    override fun onDeleteRequested() {
        MainThreadRunner.post {
            // A null selection still logs and opens the delete dialog; startDeleteDownloads then
            // returns without deleting.
            val targets: List<ContentInfo2>?  = volumeFragment.getSelectedItems()
            AnalyticsTracker().logAction("Library_volumelist_list_edit_mode", targets?.size, "DeleteDownloadFile")
            showDeleteDialog()
        }
    }

    /**
     * Checks run in order: network, then already downloaded, then overwrite. Example: three
     * volumes with none downloadable gives the already-downloaded toast; if one of the three can
     * be opened, the overwrite dialog leads to downloadVolumes(targets, true).
     */
    override fun onDownloadAction() {
        MainThreadRunner.post {
            val targets: List<ContentInfo2> = volumeFragment.getSelectedItems() ?: return@post
            val presenter:  BookLibraryPresenter = presenterRef.get() ?: return@post
            val connectionError: Boolean = !presenter.isNetworkOk()

            if (connectionError) {
                val message = getString(R.string.dialog_message_error_no_signal)
                showToast(message)
                return@post
            }

            AnalyticsTracker().logAction("Library_volumelist_list_edit_mode", targets.size, "Download")

            val redownload: Boolean =  presenter.allNotDownloadable(targets)
            if (redownload) {
                val message = getString(R.string.toast_error_already_downloaded)
                showToast(message)
                return@post
            }

            val hasConflict = presenter.filterOpenable(targets).isNotEmpty()
            if (hasConflict) {
                confirmOverwrite {
                    downloadVolumes(targets, true)
                }
            } else {
                downloadVolumes(targets, false)
            }
        }


    }

    override fun onDataRefreshed() {
        indicatorListener?.get()?.retryDownload()
    }

    /**
     * Does nothing once detached; the toast uses the application instance as its context.
     */
    fun showToast(msg: String) {
        val activity = activity ?: return
        activity.runOnUiThread {
            Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_LONG).show()
        }
    }

    fun showIndicator() {
        MainThreadRunner.post {
            indicatorListener?.get()?.showIndicator()
        }
    }

    /**
     * These delegate callbacks forward on the caller's thread, whereas hideIndicator and
     * showIndicator post to the main thread.
     */
    override fun onError(error: DaniMeError) {
        indicatorListener?.get()?.onRequestError(error)
    }

    override fun onFinished() {
        hideIndicator()
    }

    override fun onProgressChanged(value: Int, size: Int) {
        indicatorListener?.get()?.updateProgressCircle(value, size)
    }

    override fun attachOverlayToWindow() {
        MainThreadRunner.post{
            indicatorListener?.get()?.showIndicatorOnWindow()
        }
    }


    /**
     * Unlike attachOverlayToWindow, this hides the indicator directly without posting.
     */
    override fun onHideOverlay() {
        indicatorListener?.get()?.hideIndicator()
    }

    fun notifyHostUpdated() {
        deleteListener
            ?.get()
            ?.onOwnOnlyToggled()
    }



    /**
     * Drives only the select-all checkbox; child selection is handled by updateEditState.
     */
    override fun setEnabled(value: Boolean) {
        MainThreadRunner.post {
            selectAllController?.setChecked(value)
        }
    }

    override fun isActive(): Boolean {
        return editMode
    }

    /**
     * Opens the book detail for the content through the host activity, on the main thread.
     */
    override fun setHandler(content: ContentInfo2) {
        MainThreadRunner.post {
            deleteListener
                ?.get()
                ?.openBookDetail(content)
        }
    }
    /**
     * Forwards a content click to the host activity, on the main thread.
     */
    override fun addHandler(content: ContentInfo2) {
        MainThreadRunner.post {
            deleteListener?.get()?.onBookContentClicked(content)
        }
    }
    override fun onRogueDevice(contentId: String) {
        AnalyticsTracker().logContentId("Library_volumelist_list_edit_mode", contentId)
    }

    override fun onRequestAccepted() {
        showIndicator()
    }

    /**
     * Passes the child's check and downloadable state to the footer buttons.
     */
    override fun updateState(isChecked: Boolean, isDownloadable: Boolean) {
        MainThreadRunner.post {
            footerBinder?.postStateUpdate(isChecked, isDownloadable)
        }
    }

    override fun setActive(value: Boolean) {
        MainThreadRunner.post {
            updateEditState(value)
        }
    }

    /**
     * Selects or clears all items in the child, then asks the presenter whether none of the
     * selection is downloaded to set the footer's download state.
     */
    private fun updateEditState(checked: Boolean) {
        val presenter = presenterRef.get() ?: return
        volumeFragment.setSelectAll(checked)
        val targets = volumeFragment.getSelectedItems() ?: return
        val isDownloadable = presenter.noneDownloaded(targets)
        if (checked) {
            footerBinder?.postButtonStates(true, isDownloadable)
        } else {
            footerBinder?.postButtonStates(false, isDownloadable)
        }
    }

    /** Controller.setItems: a child asks to download these volumes. */
    override fun setItems(items: List<*>?) {
        // Drops entries that are not ContentInfo2 and ignores a null list. This path checks the
        // network only and skips the overwrite and non-downloadable dialogs.
        val downloadVolumes = items?.filterIsInstance<ContentInfo2>() ?: return
        MainThreadRunner.post {
            val presenter = presenterRef.get() ?: return@post
            if (!presenter.isNetworkOk()) {
                val message = getString(R.string.dialog_message_error_no_signal)
                showToast(message)
                return@post
            }
            submitVolumes(downloadVolumes, false)
        }
    }

    /** Controller3.stop: leaves edit mode. */
    override fun stop() {
        MainThreadRunner.post {
            if (!editMode) {
                Log.v("already view mode. do nothing")
                return@post
            }
            val view = view ?: return@post
            view.findViewById<ViewGroup>(R.id.layout_book_volume_edit_header).removeAllViews()
            selectAllController = null
            view.findViewById<ViewGroup>(R.id.layout_book_volume_edit_footer).removeAllViews()
            footerBinder = null
            editMode = false
            volumeFragment.onRefreshEnabled()
            deleteListener?.get()?.enableSeriesSettingButton()
            setVisible(true)
        }
    }

    /**
     * Posted so that, when called from onCreateView, the checkbox image exists by the time the
     * state is applied.
     */
    override fun updateOwnOnlyCheckbox() {
        MainThreadRunner.post {
            if (presenterRef.get()?.getCheckedState() == CheckedState.OWNED_ONLY) {
                showOwnOnlyChecked()
            } else {
                showOwnOnlyUnchecked()
            }
        }
    }

    // Shows the jump-to-last-read button only when a last read position exists and edit mode is off
    override fun setVisible(visible: Boolean) {
        MainThreadRunner.post {
            val lastReadButton = view?.findViewById<Button>(R.id.book_volume_move_last_read_volume)
            // The presenter's count serves as the last-read position; with no presenter the button
            // keeps its current visibility, and a count of 0 always hides it.
            val position = presenterRef.get()?.getCount() ?: return@post
            if (position > 0 && !editMode) {
                if (visible) {
                    lastReadButton?.visibility = View.VISIBLE
                } else {
                    lastReadButton?.visibility = View.GONE
                }
                return@post
            }
            lastReadButton?.visibility = View.GONE
        }
    }


    /**
     * Connects the host activity's listeners weakly, so the fragment never keeps its activity
     * alive.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is DeleteCallback) {
            this.deleteListener = WeakReference(context)
        }
        if (context is BookView2) {
            this.indicatorListener = WeakReference(context)
        }
    }


}
