/*
 * Shows the volumes of one book series in the library and routes taps, downloads, archiving and
 * viewer launches to a BookLibraryPresenter. The container swaps between a volume list fragment
 * and an empty-library fragment. On a fresh start the series comes from a static field that
 * createIntent sets. On recreation it comes from BookLibrary's filter, which onSaveInstanceState
 * fills. View switches requested while paused are kept in pendingView and replayed by onResume.
 * Most callbacks post to the UI thread, and the dialogs, download controller and loading indicator
 * sit in nullable fields that are dismissed and set to null on hide or destroy.
 */
package com.ixvano.android.danimeapp.book.library.volume

import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.activity.BaseActivity
import com.ixvano.android.danimeapp.activity.StoreActivity
import com.ixvano.android.danimeapp.book.library.BookLibrary
import com.ixvano.android.danimeapp.book.viewer.BookLoader
import com.ixvano.android.danimeapp.component.DialogBuilder
import com.ixvano.android.danimeapp.component.DialogWrapper
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.ContextUtils
import com.ixvano.android.danimeapp.util.MemberTypeUtil
import java.lang.ref.WeakReference
import unnamed.AnimationSettings
import unnamed.ArchiveController
import unnamed.DownloadStatus2
import unnamed.TitleArchiveTask
import unnamed.BookLibraryPresenter
import unnamed.BookLibraryView
import unnamed.BookNoVolumeFragment
import unnamed.BookVolumeFragment
import unnamed.BookVolumeListFragment
import unnamed.BookSeries
import unnamed.BookView2
import unnamed.BundleSizeCalculator
import unnamed.ContentInfo2
import unnamed.DaniMeError
import unnamed.DeleteCallback
import unnamed.DialogCallbacks
import unnamed.DownloadController
import unnamed.DownloadControllerFactory
import unnamed.FooterTabBarController
import unnamed.IndicatorFactory
import unnamed.LibraryPresenter
import unnamed.LoadingIndicator
import unnamed.PurchaseState
import unnamed.ViewState
import unnamed.VolumeListFragment

class BookLibraryVolumeActivity : BaseActivity(), DeleteCallback, DialogCallbacks, BookView2, LibraryPresenter, ArchiveController, DownloadController.DownloadListener, BookLibraryView {

    /**
     * Holds the view switch last requested while paused; NONE means there is nothing to replay.
     * Only the latest request is kept, so showBookView followed by showNoBookView while paused
     * replays only the empty view.
     */
    private var pendingView = ViewState.NONE
    /**
     * Reads presenter on each call, so fragments built after presenter is assigned in onCreate
     * receive the current one. Without a presenter (the screen is finishing) the empty view stands
     * in for the volume list.
     */
    private val fragmentFactory = object : FragmentFactory() {
        override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
            val presenter = presenter
            return when (className) {
                VolumeListFragment::class.java.name -> presenter?.let { VolumeListFragment(it) } ?: BookNoVolumeFragment()
                BookVolumeFragment::class.java.name -> presenter?.let { BookVolumeFragment(it) } ?: BookNoVolumeFragment()
                // Unlike the two branches above, this fragment is built even when presenter is
                // null and receives the null as it is.
                BookVolumeListFragment::class.java.name -> BookVolumeListFragment(presenter)
                else -> super.instantiate(classLoader, className)
            }
        }
    }
    /**
     * Stays null when neither saved state nor a pending series supplies a series; the safe calls
     * then make most of the methods below do nothing.
     */
    private var presenter: BookLibraryPresenter? = null
    /**
     * Set only by the series archive; isArchiveRunning and cancelArchive read it.
     */
    private var archiveTask: TitleArchiveTask? = null
    private var downloadController: DownloadController? = null
    private var indicator: LoadingIndicator? = null
    private var downloadCancelDialog: AlertDialog? = null
    private var errorDialog: AlertDialog? = null
    private var popupMenuController: FooterTabBarController? = null
    /**
     * True from onPause until onResume. Fragment commits after the state is saved throw
     * IllegalStateException, so view switches and viewer launches check this first.
     */
    private var paused: Boolean = false

    /**
     * Reloads the library for the content's title on the UI thread; onArchived also comes through
     * here.
     */
    fun onBookContentUpdated(content: ContentInfo2) {
        runOnUiThread {
            presenter?.refreshLibrary(content.titleId)
        }
    }

    override fun enableSeriesSettingButton() {
        runOnUiThread { findViewById<Button>(R.id.series_setting_view).isEnabled = true }
    }

    override fun disableSeriesSettingButton() {
        runOnUiThread { findViewById<Button>(R.id.series_setting_view).isEnabled = false }
    }

    /** A new volume list reads the presenter's filtered volumes and its own-only state. */
    override fun onOwnOnlyToggled() {
        showBookView()
    }

    /**
     * Mirrors showBookView but shows the empty-library fragment. If the commit throws
     * IllegalStateException it is logged and ignored, and the toolbar arrow, title and setting
     * button are only updated after a successful commit.
     */
    override fun showNoBookView() {
        this.runOnUiThread {
            if (paused) {
                pendingView = ViewState.NO_BOOK_VIEW
                return@runOnUiThread
            }
            val transaction = supportFragmentManager.beginTransaction()
            // Going through the manager's factory reaches fragmentFactory above; for this class
            // name it falls through to super.instantiate.
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, BookNoVolumeFragment::class.java.name)
            transaction.replace(R.id.container, fragment)
            try {
                transaction.commit()
                ContextUtils.showActionBarArrow(this, getString(R.string.book_library))
                updateSeriesTitle()
                enableSeriesSettingButton()
            } catch (e: IllegalStateException) {
                Log.e("BookNoVolumeFragment transaction commit failed. ignore IllegalStateException", e)
            }
        }
    }

    override fun showBookView() {
        this.runOnUiThread {
            if (paused) {
                pendingView = ViewState.BOOK_VIEW
                return@runOnUiThread
            }
            val transaction = supportFragmentManager.beginTransaction()
            // The factory returns a VolumeListFragment bound to presenter, or the empty fragment
            // when presenter is null.
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, VolumeListFragment::class.java.name)
            transaction.replace(R.id.container, fragment)
            try {
                transaction.commit()
                ContextUtils.showActionBarArrow(this, getString(R.string.book_library))
                updateSeriesTitle()
                enableSeriesSettingButton()
            } catch (e: IllegalStateException) {
                Log.e("BookVolumeFragment transaction commit failed. ignore IllegalStateException", e)
            }
        }
    }

    /**
     * Calls resetOpening before leaving the screen and passes the filter state as the "dialogInfo"
     * extra, which is null when there is no presenter.
     */
    fun showSeriesSettingDialog() {
        presenter?.resetOpening()
        val dialogInfo = presenter?.buildFilterState()
        val intent = BookVolumeSeriesSettingDialog.createIntent(this)
        intent.putExtra("dialogInfo", dialogInfo)
        startActivity(intent)
    }

    fun showWorkSettingModal(successCallback: () -> Unit, cancelCallback: () -> Unit, errorCallback: (error: DaniMeError) -> Unit) {
        this.runOnUiThread {
            presenter?.logScreenView("Work_setting_modal")
            presenter?.download(successCallback, cancelCallback, errorCallback)
        }
    }

    fun updateSeriesTitle() {
        val titleView = findViewById<TextView>(R.id.series_title)
        titleView.text = presenter?.getTitle()
    }

    /**
     * presenter.archive takes a list, so the single content is wrapped in one. This matches
     * archive(content, ...) below, except that it runs on the UI thread.
     */
    fun showBookActionDialog(bookContent: ContentInfo2, successCallback: () -> Unit, cancelCallback: () -> Unit, errorCallback: (error: DaniMeError) -> Unit) {
        runOnUiThread {
            val list: MutableList<ContentInfo2> = ArrayList()
            list.add(bookContent)
            presenter?.archive(list, successCallback, cancelCallback, errorCallback)
        }
    }

    /**
     * Dialogs owned by the volume list fragment are closed first, while the fragment is still
     * attached, and the popup menu is released. After super.onDestroy the presenter's download
     * listener is detached, and this activity's own dialogs are dismissed in a posted block.
     */
    override fun onDestroy() {
        val targetFragment = supportFragmentManager.findFragmentById(R.id.container)
        if (targetFragment is VolumeListFragment) {
            targetFragment.dismissAllDialogs()
        }
        if (popupMenuController != null) {
            popupMenuController?.release()
        }
        super.onDestroy()
        presenter?.detachDownloadListener()
        runOnUiThread {
            if (errorDialog != null) {
                errorDialog!!.dismiss()
            }
            errorDialog = null
            if (downloadCancelDialog != null) {
                downloadCancelDialog!!.dismiss()
            }
            downloadCancelDialog = null
        }
    }

    /**
     * Creates a fresh controller over the window's decor view and shows it, without the listener
     * registration that setupDownloadView performs. Each call replaces the downloadController
     * field.
     */
    fun attachDownloadControllerNoMenu() {
        val view = window.decorView as ViewGroup
        val activity = this@BookLibraryVolumeActivity
        runOnUiThread {
            val factory = DownloadControllerFactory()
            downloadController = factory.create(activity, view)
            if (downloadController != null) {
                downloadController!!.show()
            }
        }
    }

    /**
     * Same as attachDownloadControllerNoMenu, but registers this activity as the controller's
     * DownloadListener before showing it.
     */
    override fun setupDownloadView() {
        val view = window.decorView as ViewGroup
        val activity = this@BookLibraryVolumeActivity
        runOnUiThread {
            val factory = DownloadControllerFactory()
            downloadController = factory.create(activity, view)
            if (downloadController != null) {
                downloadController!!.setListener(activity)
            }
            downloadController?.show()
        }
    }

    override fun onRequestError(requestError: DaniMeError) {
        runOnUiThread {
            Log.e("SingleDownload Error: " + requestError.errorCode)
            // An expired session resets the stored member type before the error dialog appears.
            if (requestError.isSessionExpired) {
                MemberTypeUtil.saveMemberType(MyApplication.getInstance(), 0)
            }
            showRequestError(requestError)
        }
    }

    /**
     * Handles viewer-launch failures the same way onRequestError handles download failures, only
     * with a different log line.
     */
    fun showLaunchError(requestError: DaniMeError) {
        runOnUiThread {
            Log.v("閲覧準備で失敗；巻一覧画面からの閲覧")
            if (requestError.isSessionExpired) {
                MemberTypeUtil.saveMemberType(MyApplication.getInstance(), 0)
            }
            showRequestError(requestError)
        }
    }

    fun showRequestError(requestError: DaniMeError) {
        // Allows one error dialog at a time and nothing while finishing. A null builder from
        // createDialog means no dialog is shown. No dismiss listener is passed, so the activity
        // stays open, unlike showBookErrorDialog.
        if (errorDialog != null && errorDialog!!.isShowing || isFinishing) return
        val builder = requestError.createDialog(this, null) ?: return
        this@BookLibraryVolumeActivity.runOnUiThread {
            errorDialog = builder.create()
            val dialogWrapper = DialogWrapper(errorDialog)
            dialogWrapper.showDialogOn(this@BookLibraryVolumeActivity)
        }
    }

    override fun hideDownloadCancelDialog() {
        this.runOnUiThread {
            if (downloadCancelDialog != null) {
                downloadCancelDialog!!.dismiss()
            }
            downloadCancelDialog = null
        }
    }

    /**
     * Hides the controller and drops it; updateProgressCircle ignores progress until a new
     * controller is created.
     */
    override fun releaseDownloadController() {
        runOnUiThread {
            if (downloadController != null) {
                downloadController!!.hide()
            }
            downloadController = null
        }
    }

    override fun getContentTitle(contentId: String): String? {
        return presenter?.categoryField(contentId)
    }

    /**
     * Unpurchased content opens the detail screen; any other purchase state goes to the presenter
     * to be opened.
     */
    override fun onBookContentClicked(content: ContentInfo2) {
        runOnUiThread {
            if (content.purchaseState === PurchaseState.NOPURCHASE) {
                openBookDetail(content)
            } else {
                presenter?.openContent(content)
            }
        }
    }

    /**
     * Reports false when there is no presenter.
     */
    fun isDownloading(): Boolean {
        return presenter?.isDownloading() ?: false
    }

    fun cancelLoad() {
        runOnUiThread { presenter?.clearContent() }
    }

    /**
     * Reloads with the presenter's own publisher; does nothing without a presenter.
     */
    override fun retryDownload() {
        val presenter = presenter ?: return
        presenter.reload(presenter.getPublisher())
    }

    fun getBookContent(contentId: String): ContentInfo2? {
        return presenter?.findContent(contentId)
    }

    override fun findContent(contentId: String): ContentInfo2? = presenter?.findContent(contentId)

    override fun archive(content: ContentInfo2, onSuccess: () -> Unit, onCancelled: () -> Unit, onError: (DaniMeError) -> Unit) {
        presenter?.archive(listOf(content), onSuccess, onCancelled, onError)
    }

    override fun onArchived(content: ContentInfo2) {
        onBookContentUpdated(content)
    }

    /**
     * True while the series archive task is mid-flight or the presenter is downloading.
     */
    override fun isArchiving(): Boolean = isArchiveRunning() || isDownloading()

    override fun updateProgressCircle(progress: Int, max: Int) {
        runOnUiThread {
            if (downloadController != null) {
                downloadController!!.updateProgress(progress, max)
            }
        }
    }

    override fun showToast(msg: String) {
        runOnUiThread {
            // Uses the application context, so the toast is not tied to this activity's lifetime.
            Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Resets the presenter's opening state, then starts the detail screen with the built info
     * under "bookVolumeDetailInfo".
     */
    override fun openBookDetail(content: ContentInfo2) {
        this.runOnUiThread {
            presenter?.resetOpening()
            val intent = BookVolumeDetailActivity.createIntent(this)
            intent.putExtra("bookVolumeDetailInfo",
                    presenter?.buildContentInfo(content))
            startActivity(intent)
        }
    }

    /**
     * The library filter is cleared on every start. During recreation onCreate has already read it
     * by then, so it only carries the series from onSaveInstanceState to the next onCreate.
     */
    override fun onStart() {
        super.onStart()
        val library = BookLibrary.getInstance()
        library?.clearFilter()
        presenter?.resetOpening()
    }

    override fun onResume() {
        super.onResume()
        // Cleared before the replay, because the show methods store the request again when paused
        // is still true.
        paused = false
        restoreViewState()
        AnalyticsTracker().logScreenView("Library_volumelist",
                "BookLibraryVolumeActivity")
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The popup menu is hidden before the configuration change is applied.
        popupMenuController?.hidePopupMenu()
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Blocks touches on the whole window and shows a full-window indicator. The field is
     * overwritten without the already-shown check that showIndicator makes.
     */
    override fun showIndicatorOnWindow() {
        runOnUiThread {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            indicator = IndicatorFactory.create(this@BookLibraryVolumeActivity,
                    window.decorView as ViewGroup)
            indicator?.show()
        }
    }

    /**
     * Same as showIndicatorOnWindow but uses the light indicator; used while the viewer is being
     * prepared.
     */
    fun showIndicatorForWindow() {
        runOnUiThread {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            indicator = IndicatorFactory.createLightIndicator(this@BookLibraryVolumeActivity,
                    window.decorView as ViewGroup)
            indicator?.show()
        }
    }

    /**
     * Shows at most one indicator, limited to the volume view area, and does not block touches.
     */
    override fun showIndicator() {
        runOnUiThread {
            if (indicator != null) {
                Log.i("Indicator already showed. do nothing.")
                return@runOnUiThread
            }
            indicator = IndicatorFactory.create(this,
                    findViewById<View>(R.id.book_volume_view_area) as ConstraintLayout)
            indicator?.show()
        }
    }

    /**
     * The not-touchable flag is cleared at once, but indicator is only set to null when the hide
     * finishes. Until then showIndicator treats it as still shown. With no indicator, only the
     * flag is cleared.
     */
    override fun hideIndicator() {
        runOnUiThread {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            val listener: LoadingIndicator.OnHideListener = object : LoadingIndicator.OnHideListener {
                override fun onHidden() {
                    indicator = null
                }
            }
            indicator?.hide(listener)
        }
    }

    override fun showBookErrorDialog(requestError: DaniMeError) {
        if (errorDialog != null && errorDialog!!.isShowing || isFinishing) return
        // Dismissing this dialog finishes the activity, unlike showRequestError.
        val builder = requestError.createDialog(this, DialogInterface.OnDismissListener { finish() })
                ?: return
        this@BookLibraryVolumeActivity.runOnUiThread {
            errorDialog = builder.create()
            val dialogWrapper = DialogWrapper(errorDialog)
            dialogWrapper.showDialogOn(this@BookLibraryVolumeActivity)
        }
    }

    override fun refreshBookList() {
        runOnUiThread {
            // Despite the name, this only stops the presenter's download.
            presenter?.stopDownload()
        }
    }

    /**
     * Not cancelable by back or outside taps. OK logs the cancel and detaches the download
     * listener; Cancel only closes the dialog. The dialog is built on the calling thread and shown
     * on the UI thread.
     */
    fun showDownloadCancelDialog() {
        if (isFinishing) {
            Log.i("activity is finishing, do nothing")
            return
        }
        downloadCancelDialog = DialogBuilder(this)
                .setMessage(R.string.dialog_message_download_cancel)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok) { _, _ ->
                    presenter?.logOperation("EpubBookDownloadCancel")
                    presenter?.detachDownloadListener()
                }
                .setNegativeButton(R.string.button_cancel) { _, _ -> hideDownloadCancelDialog() }
                .create()
        this@BookLibraryVolumeActivity.runOnUiThread {
            val dialogWrapper = DialogWrapper(downloadCancelDialog)
            dialogWrapper.showDialogOn(this@BookLibraryVolumeActivity)
        }
    }

    fun hasDownloads(): Boolean {
        return presenter?.hasDownloads() ?: false
    }

    fun setSeriesTitle(titleId: String) {
        runOnUiThread { presenter?.refreshLibrary(titleId) }
    }

    override fun archive(onSuccess: () -> Unit, onCancelled: () -> Unit, onError: (DaniMeError) -> Unit) {
        // Does nothing when the presenter has no series. The task is kept so cancelArchive and
        // isArchiveRunning can reach it.
        val series = presenter?.bookSeriesState?.bookSeries ?: return
        archiveTask = TitleArchiveTask(listOf(series)).also { it.archiveAll(onSuccess, onCancelled, onError) }
    }

    /** The archived series has left the library, so its volume list closes. */
    override fun notifyArchived(titleId: String) {
        // Refreshes the library view before this screen finishes, so the archived series is gone
        // when the user returns there.
        BookLibrary.getInstance()?.refreshView()
        runOnUiThread { finish() }
    }

    /** Stops a series archive (settings dialog) or a volume archive (detail modal). */
    override fun cancelArchive() {
        // Safe calls let this run whether only the series task, only a presenter content, or
        // neither is active.
        archiveTask?.cancel()
        presenter?.clearContent()
    }

    /**
     * Running means a task exists and its state is neither START nor END; with no task this is
     * false.
     */
    override fun isArchiveRunning(): Boolean {
        val state = archiveTask?.state ?: return false
        return state != DownloadStatus2.START && state != DownloadStatus2.END
    }

    override fun onLoadCanceled() {
        runOnUiThread { showDownloadCancelDialog() }
    }

    override fun onViewerClosed(url: String?) {
        // The viewer has saved the reading progress: the rows show it when this screen is back.
        presenter?.reloadProgress()
        // A null url keeps this screen. Otherwise the store opens at that url and this screen
        // closes.
        if (url == null) {
            return
        }
        this@BookLibraryVolumeActivity.runOnUiThread {
            val intent = Intent(applicationContext, StoreActivity::class.java)
            intent.putExtra("url", url)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Called on both the success and the error path of the viewer load, so the presenter's opening
     * state is reset either way.
     */
    fun onViewerLaunched() {
        runOnUiThread { presenter?.resetOpening() }
    }

    override fun prepareBookActivity(contentId: String) {
        this.runOnUiThread {
            // While paused the viewer is not launched; resetOpening is called instead so a later
            // tap can try again.
            if (paused) {
                presenter?.resetOpening()
                return@runOnUiThread
            }
            showIndicatorForWindow()
            val loader = BookLoader(contentId)
            // Both outcomes hide the window indicator. Success starts the viewer with a fade
            // animation unless animations are disabled; failure goes to showLaunchError.
            loader.load(this, { intent ->
                onViewerLaunched()
                hideIndicator()
                val settings = AnimationSettings.getInstance()
                if (settings.isAnimationDisabled()) {
                    startActivity(intent)
                } else {
                    startActivity(intent, ActivityOptions.makeCustomAnimation(this,
                            R.anim.fade_in_enter, R.anim.fade_out_exit).toBundle())
                }
            }, { error ->
                onViewerLaunched()
                hideIndicator()
                showLaunchError(error)
            }, this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // On recreation the presenter must exist before super.onCreate, which rebuilds fragments
        // through fragmentFactory and so reads presenter. A missing library or filter calls
        // finish() but lets onCreate continue with a null presenter.
        if (null != savedInstanceState) {
            val library = BookLibrary.getInstance()
            if (null == library) {
                finish()
            } else {
                val filter = library.filter
                if (null == filter) {
                    finish()
                } else {
                    presenter = BookLibraryPresenter(filter, this, this)
                }
            }
        }
        // Set before super.onCreate so restored fragments are created by this factory and not by
        // reflection.
        supportFragmentManager.fragmentFactory = fragmentFactory
        super.onCreate(savedInstanceState)
        setLegacyContentView(R.layout.activity_book_volume)
        val toolbar = findViewById<Toolbar>(R.id.book_volume_toolbar)
        setSupportActionBar(toolbar)
        popupMenuController = FooterTabBarController()
        popupMenuController!!.initializeAsync(this)
        popupMenuController?.setContentRef(WeakReference(this))
        findViewById<Button>(R.id.series_setting_view).setOnClickListener {
            showSeriesSettingDialog()
        }
        // On a fresh start the static series is read once and cleared. When it is null, onCreate
        // returns before the indicator and the back callback are set up.
        if (null == savedInstanceState) {
            val series = pendingBookSeries
            clearPendingBookSeries()
            if (null == series) {
                return
            }
            presenter = BookLibraryPresenter(series, this, this)
        }
        showIndicator()
        // The indicator stays up until the presenter's background work reports success or failure.
        presenter?.runInBackground({ hideIndicator() }, { hideIndicator() })
        this.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back is ignored while a download runs. Otherwise it closes a visible popup menu
                // before it would finish the activity.
                if (downloadController?.isDownloading() == true) {
                    Log.v("Unable to move while downloading.")
                    return
                }
                if (findViewById<ViewGroup>(R.id.popup_menu_view).visibility == View.VISIBLE) {
                    popupMenuController?.hidePopupMenu()
                } else {
                    finish()
                }
            }
        })
    }

    /**
     * The series is kept in BookLibrary's filter, not in the bundle. If the saved bundle still
     * exceeds MAX_BUNDLE_BYTE_SIZE, it is cleared and the activity finishes.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val library = BookLibrary.getInstance()
        library?.filter = presenter?.bookSeriesState?.bookSeries
        super.onSaveInstanceState(outState)
        val calculator = BundleSizeCalculator()
        if (calculator.calculate(outState) > MAX_BUNDLE_BYTE_SIZE) {
            outState.clear()  // 保存する状態がサイズ超なのでBundleを放棄する
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                AnalyticsTracker().logBackButtonTap(
                        "Library_volumelist")
                // Routes the toolbar arrow through the back dispatcher, so the download and popup
                // checks above apply.
                onBackPressedDispatcher.onBackPressed()
            }
            R.id.menu_search -> {
                AnalyticsTracker().logSearchButtonTap(
                        "Library_volumelist")
                val intent = Intent(applicationContext, StoreActivity::class.java)
                intent.putExtra("url",
                        AccessPoint.getUrl(R.id.url_search))
                startActivity(intent)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * pendingView is reset before each show call, because that call may store it again if the
     * activity is paused.
     */
    fun restoreViewState() {
        when (pendingView) {
            ViewState.BOOK_VIEW -> {
                pendingView = ViewState.NONE
                showBookView()
            }
            ViewState.NO_BOOK_VIEW -> {
                pendingView = ViewState.NONE
                showNoBookView()
            }
            ViewState.NONE -> {
                return
            }
        }
    }

    companion object {
        /**
         * 400 × 1024 = 409600 bytes.
         */
        private const val MAX_BUNDLE_BYTE_SIZE: Long = 400L * 1024   // 状態バイト数上限= 400 KiB
        /**
         * A single shared slot passes the series from createIntent to onCreate. Two createIntent
         * calls before onCreate leave only the later series.
         */
        private var pendingBookSeries: BookSeries? = null

        fun clearPendingBookSeries() {
            pendingBookSeries = null
        }

        /**
         * The series is not put in the intent's extras; it is only stored in pendingBookSeries for
         * the next fresh onCreate.
         */
        fun createIntent(context: Context, bookSeries: BookSeries): Intent {
            val intent = Intent(context, BookLibraryVolumeActivity::class.java)
            pendingBookSeries = bookSeries
            return intent
        }
    }
}
