/*
 * Shows one book volume's details as a modal activity and turns its buttons into reading,
 * downloading, deleting, archiving, read-status and store-page actions. The caller first calls
 * createIntent, which parks a weak reference to itself in the companion; onCreate moves it into
 * libraryRef and casts it to LibraryPresenter for content lookups, titles and archiving. onCreate
 * binds the intent's modal info to a VolumeDownloadPresenter, builds three view groups from the
 * layout, and refreshViews re-binds them from the presenter's current modal info. Callbacks from
 * the presenter, loader and download controller may come from other threads, so most of them hop
 * to the UI thread through runOnUiThread. mainDialog is the single gate that keeps the delete,
 * archive and error dialogs from stacking.
 */
package com.ixvano.android.danimeapp.book.library.volume

import android.app.Activity
import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.constraintlayout.widget.Guideline

import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.activity.BaseActivity
import com.ixvano.android.danimeapp.activity.StoreActivity
import com.ixvano.android.danimeapp.book.bookviewsupportparts.BookVolumeDownloadProgressViewForButton
import com.ixvano.android.danimeapp.book.download.BookDownloadManager
import com.ixvano.android.danimeapp.book.bookviewsupportparts.BookThumbnailImageView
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
import unnamed.BookLibraryListener
import unnamed.BookStatusViews
import unnamed.BookVolumeItemViews
import unnamed.ContentInfo2
import unnamed.DialogCallbacks
import unnamed.DownloadController
import unnamed.DownloadControllerFactory
import unnamed.DaniMeError
import unnamed.DeleteDelegate
import unnamed.IndicatorFactory
import unnamed.LibraryPresenter
import unnamed.LoadingIndicator
import unnamed.ReadStatus
import unnamed.StatusViews
import unnamed.VolumeDetailCallbacks
import unnamed.BookVolumeDetailModalInfo
import unnamed.VolumeDownloadPresenter

/**
 * Implements the presenter, dialog, library, progress-button, delete and download-controller
 * callback interfaces, so each collaborator calls back into this one activity.
 */
class BookVolumeDetailActivity : BaseActivity(), VolumeDetailCallbacks,
    DialogCallbacks, BookLibraryListener,
    BookVolumeDownloadProgressViewForButton.ButtonCancelListener,
    DeleteDelegate,
    DownloadController.DownloadListener {

    /**
     * Created in onCreate before the saved-state check and nullable, so every use goes through a
     * safe call; the click handlers read its current modal info at click time.
     */
    var presenter: VolumeDownloadPresenter? = null

    /**
     * Kept so that showToastOnUi can cancel the previous toast first, leaving at most one toast
     * from this screen visible.
     */
    private var toast: Toast? = null

    /**
     * Holds whichever of the delete, archive or error dialogs was shown last; isShowingDialog and
     * disableArchiveConfirmButton read only this field.
     */
    var mainDialog: AlertDialog? = null
    /**
     * Built in showDownloadCancelConfirm and not gated by mainDialog; dismissDownloadCancelDialog
     * and dismissDialogs dismiss it and null it.
     */
    private var downloadCancelDialog: AlertDialog? = null
    /**
     * Shown while an archive runs and dismissed only through dismissArchiveCancelDialogOnUi, and
     * only if it is still showing.
     */
    private var archiveCancelDialog: AlertDialog? = null


    /**
     * The same dialog object is also stored in mainDialog, so dismissDialogs may dismiss it twice,
     * which AlertDialog tolerates.
     */
    private var archiveDialog: AlertDialog? = null

    /**
     * Indicator used only for file deletion: created in showDeleteIndicator, hidden and nulled in
     * hideDeleteIndicator.
     */
    private var downloadIndicator: LoadingIndicator? = null
    /**
     * Shared by the overlay and light indicators; each show replaces the reference, and
     * hideOverlayIndicatorOnUi hides the current one, nulls it and lifts the touch block.
     */
    private var indicatorOverlay: LoadingIndicator? = null
    /**
     * Created by showDownloadProgress; the back handler asks it whether a download is running, so
     * until it exists back always closes the screen.
     */
    private var downloadController: DownloadController? = null

    /**
     * True between onStop and onStart; prepareBookViewer checks it so the viewer is not launched
     * while this screen is not visible.
     */
    private var stopped: Boolean = false


    /**
     * The three view groups are set in onCreate before the first refreshViews; until then the bind
     * calls are skipped by their safe calls.
     */
    private var statusViews: StatusViews? = null
    private var titleViews: BookStatusViews? = null
    private var buttonViews: BookVolumeItemViews? = null

    /** 呼び出し元ライブラリ画面への参照 */
    private var libraryRef: WeakReference<*>? = null

    /**
     * The decor view is read on the calling thread, but the controller is built and shown on the
     * UI thread; each call replaces downloadController with a new one.
     */
    override fun showDownloadProgress() {
        val container = window.decorView as ViewGroup
        runOnUiThread { initDownloadProgress(this, container) }
    }

    /**
     * レイアウトのXMLからViewを検索する
     * @return BookVolumeItemViews 本ViewGroupのview一式
     */
    fun createButtonViews(): BookVolumeItemViews {
        // Every id looked up here must exist in the layout: findViewById yields null for a missing
        // one, and the listener calls below would then throw.
        val bookThumbnailImageView = findViewById<BookThumbnailImageView>(R.id.book_thumbnail)
        val bookNextButton = findViewById<Button>(R.id.book_next_button)
        val bookPreviousButton = findViewById<Button>(R.id.book_previous_button)
        val bookNoData = findViewById<ProgressBar>(R.id.book_volume_series_detail_progressbar)
        val bookPublicationDate =
            findViewById<TextView>(R.id.book_volume_detail_publication_date_textview)
        val bookVolumeSeriesDetail_FreeExpiredText =
            findViewById<TextView>(R.id.free_volume_expired_text)

        // 購入ボタンエリア
        val bookPurchaseBtnContainer =
            findViewById<ConstraintLayout>(R.id.book_purchase_btn_container)
        val bookPurchaseBtn = findViewById<ConstraintLayout>(R.id.book_purchase_btn)
        //予約済
        val bookReservedBtn = findViewById<ConstraintLayout>(R.id.book_reserved_btn)
        //予約
        val bookReserveBtn = findViewById<ConstraintLayout>(R.id.book_reserve_btn)
        //読む エリア
        val bookReadBtnArea = findViewById<ConstraintLayout>(R.id.book_read_btn_area)
        //読むボタンを囲うコンテナ
        val bookReadBtnContainer = findViewById<ConstraintLayout>(R.id.book_read_btn_container)
        //無期限ボタン
        val bookReadBtn = findViewById<ConstraintLayout>(R.id.book_read_btn)
        //有期限ボタン
        val bookLimitedTimeReadBtn = findViewById<ConstraintLayout>(R.id.book_limited_time_read_btn)
        //DL ボタンエリア
        val bookDownloadBtnArea = findViewById<ConstraintLayout>(R.id.book_download_btn_area)
        //DLボタン
        val bookDownloadBtn = findViewById<ConstraintLayout>(R.id.book_download_btn)
        //ダウンロード中
        val bookDownloadingBtn = findViewById<ConstraintLayout>(R.id.book_downloading_btn)
        //再DL不可
        val bookDisabledDownloadBtn = findViewById<ConstraintLayout>(R.id.book_disabled_download_btn)

        //期限切れ表示
        val bookExpiredArea = findViewById<Group>(R.id.book_expired_area)

        //説明文
        val bookDescriptionText =
            findViewById<TextView>(R.id.book_description_text)
        val bookVolumeProgressCircle =
            findViewById<BookVolumeDownloadProgressViewForButton>(R.id.book_volume_progress_circle)

        // Listeners are set once here; each handler reads the presenter's modal info when clicked,
        // so switching volumes needs no rewiring.
        bookNextButton.setOnClickListener { onNextVolumeClick(it) }
        bookPreviousButton.setOnClickListener { onPreviousVolumeClick(it) }
        bookPurchaseBtn.setOnClickListener { onPurchaseClick(it) }
        bookReservedBtn.setOnClickListener { onReservedClick(it) }
        bookReserveBtn.setOnClickListener { onReserveClick(it) }
        bookReadBtn.setOnClickListener { onReadClick(it) }
        bookLimitedTimeReadBtn.setOnClickListener { onLimitedTimeReadClick(it) }
        bookDownloadBtn.setOnClickListener { onDownloadClick(it) }

        // The activity itself is passed last, after the views.
        return BookVolumeItemViews(
            bookThumbnailImageView,
            bookNextButton,
            bookPreviousButton,
            bookNoData,
            bookPublicationDate,
            bookVolumeSeriesDetail_FreeExpiredText,
            bookPurchaseBtnContainer,
            bookPurchaseBtn,
            bookReservedBtn,
            bookReserveBtn,
            bookReadBtnArea,
            bookReadBtnContainer,
            bookReadBtn,
            bookLimitedTimeReadBtn,
            bookDownloadBtnArea,
            bookDownloadBtn,
            bookDownloadingBtn,
            bookDisabledDownloadBtn,
            bookExpiredArea,
            bookDescriptionText,
            bookVolumeProgressCircle,
            this
        )
    }

    /**
     * レイアウトのXMLからViewを検索する
     * @return BookStatusViews ステータス系のViewGroupのview一式
     */
    fun createTitleViews(): BookStatusViews {

        // Only lookups, no listeners; refreshViews binds this group with the modal info's
        // statusInfo.
        val titleView = findViewById<TextView>(R.id.book_title_label)
        val statusExpirationArea =
            findViewById<ConstraintLayout>(R.id.book_status_expiration_area)
        val downloadStatusArea = findViewById<ConstraintLayout>(R.id.book_download_status_area)
        val readStatusArea = findViewById<ConstraintLayout>(R.id.book_read_status_area)
        val unReadStatusView = findViewById<TextView>(R.id.book_unread_textview)
        val readStatusView = findViewById<TextView>(R.id.book_read_textview)
        val expirationArea = findViewById<ConstraintLayout>(R.id.book_expiration_area)
        val expirationView = findViewById<TextView>(R.id.book_expiration)
        val rightSaleExpirationView = findViewById<TextView>(R.id.book_sale_expiration_label_right)
        val topSaleExpirationView = findViewById<TextView>(R.id.book_sale_expiration_label_top)
        return BookStatusViews(
            titleView,
            statusExpirationArea,
            downloadStatusArea,
            readStatusArea,
            unReadStatusView,
            readStatusView,
            expirationArea,
            expirationView,
            rightSaleExpirationView,
            topSaleExpirationView
        )
    }

    /**
     * レイアウトのXMLから各Viewを検索する
     * @return StatusViews ステータス系のViewGroupのview一式
     */
    fun createStatusViews(): StatusViews {
        // Five buttons get listeners, but the delete-file and series-sales-page buttons are not
        // handed to StatusViews, so they are reached only through the listeners set here.
        val statusArea = findViewById<ConstraintLayout>(R.id.book_delete_file_and_change_read_status_btn_area)
        val deleteDownloadFileArea = findViewById<ConstraintLayout>(R.id.book_delete_download_file_area)
        val deleteDownloadFileButton = findViewById<Button>(R.id.book_delete_download_file_btn)
        val changeReadButton = findViewById<Button>(R.id.book_change_read_status_read_btn)
        val changeUnreadButton = findViewById<Button>(R.id.book_change_read_status_unread_btn)
        val archiveButton = findViewById<Button>(R.id.book_archive_btn)
        val seriesSalesPageButton = findViewById<Button>(R.id.series_sales_page_button)
        deleteDownloadFileButton.setOnClickListener { onDeleteDownloadFileClick(it) }
        changeReadButton.setOnClickListener { onChangeReadStatusReadClick(it) }
        changeUnreadButton.setOnClickListener { onChangeReadStatusUnreadClick(it) }
        archiveButton.setOnClickListener { onArchiveClick(it) }
        seriesSalesPageButton.setOnClickListener { onSeriesSalesPageClick(it) }
        return StatusViews(statusArea, deleteDownloadFileArea, changeReadButton, changeUnreadButton, archiveButton)
    }

    /**
     * Returns without touching any view while the presenter or its modal info is null. Called from
     * onCreate, after next or previous navigation, and on content updates and removals.
     */
    fun refreshViews() {
        val modalInfo = presenter?.getModalInfo() ?: return
        // Re-applied on every refresh; it writes the same margins and percentages each time, so
        // repeating it changes nothing.
        if (ContextUtils.isTablet(this)) {
            applyTabletLayout()
        }

        titleViews?.bind(modalInfo.statusInfo)
        buttonViews?.bind(modalInfo.volumeInfo, BookVolumeDetailActivity::class.java.name)
        statusViews?.bind(modalInfo.seriesInfo)
        // From API 33 on, fallback line spacing is turned off on the status texts, so
        // fallback-font metrics no longer widen their line height. book_download_status_view is
        // looked up only here, not in createTitleViews.
        if (Build.VERSION.SDK_INT >= 33) {
            val downloadStatusView = findViewById<TextView>(R.id.book_download_status_view)
            val readView = findViewById<TextView>(R.id.book_read_textview)
            val unreadView = findViewById<TextView>(R.id.book_unread_textview)
            val expirationView = findViewById<TextView>(R.id.book_expiration)
            val rightSaleExpirationView = findViewById<TextView>(R.id.book_sale_expiration_label_right)
            val topSaleExpirationView = findViewById<TextView>(R.id.book_sale_expiration_label_top)
            downloadStatusView.setFallbackLineSpacing(false)
            readView.setFallbackLineSpacing(false)
            unreadView.setFallbackLineSpacing(false)
            expirationView.setFallbackLineSpacing(false)
            rightSaleExpirationView.setFallbackLineSpacing(false)
            topSaleExpirationView.setFallbackLineSpacing(false)
        }
    }

    /**
     * Tablet時の各Viewの調整
     */
    fun applyTabletLayout() {
        // Clears the dialog area's left and right margins and moves its guidelines to 20% and 80%
        // of the parent width, e.g. 200 px and 800 px on a 1000 px wide screen.
        val startLine = findViewById<Guideline>(R.id.book_volume_series_detail_dialog_start_line)
        val endLine = findViewById<Guideline>(R.id.book_volume_series_detail_dialog_end_line)
        val container = findViewById<ConstraintLayout>(R.id.book_volume_series_detail_dialog_area)
        // The cast requires the container's parent to be a ConstraintLayout; any other parent
        // would make it throw ClassCastException.
        val containerLayoutParams = container.layoutParams as ConstraintLayout.LayoutParams
        containerLayoutParams.setMargins(
            0,
            containerLayoutParams.topMargin,
            0,
            containerLayoutParams.bottomMargin
        )
        // Assigning layoutParams back, instead of only mutating them, requests a new layout so the
        // changed margins take effect.
        container.layoutParams = containerLayoutParams
        startLine.setGuidelinePercent(0.2f)
        endLine.setGuidelinePercent(0.8f)
    }

    /**
     * Order matters: content view, then presenter, then the saved-state check. A recreated
     * instance finishes at once, before taking the pending reference or reading the intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLegacyContentView(R.layout.activity_book_volume_detail, true)
        presenter = VolumeDownloadPresenter(this, this)
        if (savedInstanceState != null) {
            // super.finish() is called directly, without finishTransition, so no transition
            // override is applied here.
            super.finish()
            return
        }
        // 呼び出し元の参照を受け取り、intent から巻詳細情報を取得する
        libraryRef = pendingLibraryRef
        // Clearing right after taking the reference means a later launch that skipped createIntent
        // gets no library reference rather than a stale one.
        clearPendingActivity()

        // If the extra is missing or of another type, bindModal is skipped and the presenter stays
        // unbound; what getModalInfo then returns is up to the presenter.
        val serialData = intent.getSerializableExtra("bookVolumeDetailInfo")
        if (serialData is BookVolumeDetailModalInfo) {
            presenter?.bindModal(serialData)
        }
        // The view groups must exist before refreshViews, or its bind calls are skipped.
        titleViews = createTitleViews()
        buttonViews = createButtonViews()
        statusViews = createStatusViews()

        refreshViews()
        findViewById<ImageButton>(R.id.dialog_close_button)
            .setOnClickListener { handleCloseClick(it) }
        // The library holds this activity only through a WeakReference, so registering does not
        // keep the activity alive; a null library instance skips registration.
        BookLibrary.getInstance()?.dataCallbackRef = WeakReference(this)
        BookDownloadManager.instance.startDownloadQueueAsync()

        // バックキー押下　処理をオーバーライド
        onBackPressedDispatcher.addCallback(
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    //ダウンロード中
                    if (downloadController?.isDownloading() == true) {
                        Log.v("Unable to move while downloading.")

                    } else {
                        finish()
                    }

                }
            }
        )
    }

    /**
     * Required by an implemented interface; nothing happens here.
     */
    override fun onFinished() {
        // do nothing
    }

    override fun onResume() {
        super.onResume()
        // Tracked on every resume, including returns from the viewer or a dialog.
        presenter?.trackVolumeDetail()
    }

    override fun onStart() {
        super.onStart()
        stopped = false

        // Also calls clearOpening, the same call made when a viewer launch is skipped, succeeds or
        // fails.
        presenter?.clearOpening()
    }

    override fun onStop() {
        super.onStop()
        stopped =true
    }

    /**
     * Delegates to the library presenter and yields null when the library has been collected.
     */
    override fun transformContentId(contentId: String): String? {
        return getLibraryPresenterCast()?.getContentTitle(contentId)
    }

    /**
     * ライブラリ画面のPresenter取得
     */
    private fun getLibraryPresenterCast(): LibraryPresenter? {
        // A collected referent gives null, but a live object that is not a LibraryPresenter makes
        // this cast throw, since it is not a safe cast.
        return libraryRef?.get() as LibraryPresenter?
    }

    /**
     * The presenter calls this once a book is ready to open; the viewer is prepared on the UI
     * thread.
     */
    override fun prepareBookActivity(contentId: String) {
        runOnUiThread { prepareBookViewer(contentId) }
    }

    override fun onContentUpdated(contentId: String) {
        // Refreshes only when contentId matches the shown volume, as decided by the presenter in
        // refreshIfCurrentUi.
        runOnUiThread { refreshIfCurrentUi(contentId) }
    }



    /**
     * The presenter drops the content on the calling thread; only the view refresh is posted to
     * the UI thread.
     */
    fun onContentRemoved(contentId: String) {
        presenter?.removeIfCurrent(contentId)
        runOnUiThread { refreshViews() }
    }

    /**
     * The download is cancelled before the dialogs close; onDestroy runs on the UI thread, so
     * runOnUiThread runs dismissDialogs at once.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter?.cancelDownload()
        runOnUiThread { dismissDialogs() }
    }

    override fun showToast(message: String) {
        runOnUiThread { showToastOnUi(message) }
    }

    /**
     * Opens the store and finishes only when url is non-null; otherwise only the forwarding
     * happens.
     */
    override fun onViewerClosed(url: String?) {
        // The volume list that opened this modal takes the reading progress too.
        (libraryRef?.get() as? DialogCallbacks)?.onViewerClosed(null)
        url ?: return
        runOnUiThread { openStoreWithUrl(url) }
    }

    /**
     * Called on both viewer success and failure; it only clears the presenter's opening state.
     */
    fun onViewerLaunched() {
        runOnUiThread { reloadVolume() }
    }

    fun trackVolumeModal(contentId: String) {
        AnalyticsTracker().logScreenContent("Volume_modal", contentId)
    }

    override fun hideDownloadCancelDialog() {
        runOnUiThread { dismissDownloadCancelDialog() }
    }

    /**
     * Opens a confirm dialog whose OK cancels the presenter's download as a whole, unlike
     * onCancel, which cancels one content.
     */
    override fun onLoadCanceled() {
        runOnUiThread { onLoadCanceledUi() }
    }

    /**
     * 本画面を閉じる
     */
    fun finishTransition(toStore: Boolean) {
        finish()
        if (Build.VERSION.SDK_INT >= 34) {
            if (toStore) {
                // Store へ遷移する場合
                overrideActivityTransition(
                    Activity.OVERRIDE_TRANSITION_OPEN,
                    0,
                    0
                )
            } else {
                // 閉じる場合
                overrideActivityTransition(
                    Activity.OVERRIDE_TRANSITION_CLOSE,
                    0,
                    0
                )
            }
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    /**
     * 閲覧画面の起動準備
     */
    private fun prepareBookViewer(contentId: String) {
        // If the screen stopped while the book was being prepared, the open is abandoned and the
        // presenter's opening state is cleared.
        if (stopped) {
            presenter?.clearOpening()
            return
        }
        // The light indicator blocks touches until launchViewer or showViewerFailure hides it.
        showLightIndicator()
        // BookLoader reports either a ready Intent or a DaniMeError through the two lambdas; the
        // activity is passed again as the last argument.
        BookLoader(contentId).load(this,
            { intent -> launchViewer(intent) },
            { requestError -> showViewerFailure(requestError) },
            this@BookVolumeDetailActivity
        )
    }
    /**
     * 閲覧画面の起動
     */
    private fun launchViewer(intent: Intent) {
        // Opening state is cleared and the indicator hidden before starting; with animations
        // disabled the viewer starts without the fade bundle.
        onViewerLaunched()
        hideIndicator()
        if (AnimationSettings.getInstance().isAnimationDisabled()) {
            startActivity(intent)
        } else {
            startActivity(
                intent,
                ActivityOptions.makeCustomAnimation(this, R.anim.fade_in_enter, R.anim.fade_out_exit)
                    .toBundle()
            )
        }
    }

    /**
     *  閲覧画面起動失敗時の処理
     */
    private fun showViewerFailure(requestError: DaniMeError) {
        // Same cleanup as a success, then the error goes through showRequestErrorOnUi to the
        // viewer-error path.
        onViewerLaunched()
        hideIndicator()
        showRequestErrorOnUi(requestError)
    }

    /**
     *  Store画面を開いて本画面を閉じる
     */
    fun openStore(url: String) {
        // Unlike openStoreWithUrl, this closes through finishTransition(true), so no animation
        // plays.
        val intent = Intent(applicationContext, StoreActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
        finishTransition(true)
    }

    fun showIndicator() {
        // Creates a fresh overlay indicator on each call and blocks touches on the UI thread.
        runOnUiThread { showOverlayIndicatorOnUi() }
    }

    fun hideIndicator() {
        runOnUiThread { hideOverlayIndicatorOnUi() }
    }

    fun onRequestError(requestError: DaniMeError) {
        // Routes to the same download-error path as onError, including the session-expired
        // handling.
        onError(requestError)
    }

    override fun updateProgressCircle(progress: Int, maxProgress: Int) {
        // Does nothing until showDownloadProgress has created the controller.
        runOnUiThread { updateProgressCircleUi(progress, maxProgress) }
    }

    override fun onRequestAccepted() {
        // 処理なし
    }

    override fun hideDownloadProgress() {
        // Hides the controller but keeps the reference, so the back handler still asks it whether
        // a download is running.
        runOnUiThread { downloadController?.hide() }
    }

    override fun showError(error: DaniMeError) {
        onError(error)
    }

    override fun onRogueDevice(contentId: String) {
        // Only logs analytics; the screen stays open.
        AnalyticsTracker().logRogueDevice("Volume_modal", contentId)
    }

    /** Read: the presenter downloads the book when needed, then prepareBookActivity opens it. */
    override fun onOpenBook(contentId: String) {
        presenter?.startOpen(contentId)
    }

    override fun onBookContentMissing() {
        // Reaches the UI thread through showToast.
        val message = getString(R.string.book_toast_message_no_data)
        showToast(message)
    }

    override fun onCancel() {
        // Called by the progress button's cancel; the confirm dialog decides whether anything is
        // cancelled.
        runOnUiThread { onDownloadCancelRequested() }
    }

    /**
     * ダウンロードキャンセル（停止）ダイアログの表示
     */
    fun showDownloadCancelConfirm(onConfirm: () -> Unit) {
        // Does nothing while the activity is finishing. The dialog is built on the calling thread
        // and shown on the UI thread; it cannot be dismissed by back or outside taps, so only its
        // two buttons close it.
        if (isFinishing) {
            Log.i("activity is finishing, do nothing")
            return
        }
        downloadCancelDialog = DialogBuilder(this)
            .setMessage(R.string.dialog_message_download_cancel)
            .setCancelable(false)
            .setPositiveButton(R.string.button_ok) { _, _ -> onDownloadCancelOk(onConfirm) }
            .setNegativeButton(R.string.button_cancel) { _, _ -> onDownloadCancelDenied() }
            .create()
        runOnUiThread { showDownloadCancelDialogWindow(this) }
    }

    /**
     * 購入ボタンのクリック処理
     */
    fun openVolumeDetailPage(url: String) {
        // An empty URL returns before tracking, so nothing is logged and the screen stays. The
        // four open*Page methods differ only in their event name.
        if (url.isEmpty()) return
        presenter?.trackEvent("VolumeDetailPage")
        openStore(url)
    }

    /**
     * 予約ボタンのクリック処理
     */
    fun openReservationPage(url: String) {
        if (url.isEmpty()) return
        presenter?.trackEvent("ReservationPage")
        openStore(url)
    }

    /**
     * 予約済みボタンのクリック処理
     */
    fun openReservedPage(url: String) {
        if (url.isEmpty()) return
        presenter?.trackEvent("ReservedPage")
        openStore(url)
    }

    /**
     * シリーズ販売ページボタンのクリック処理
     */
    fun openVolumeListPage(url: String) {
        if (url.isEmpty()) return
        presenter?.trackEvent("VolumeListPage")
        openStore(url)
    }

    fun showDeleteDownloadFileDialog() {
        // Does not open while mainDialog is showing; the negative button has no listener and only
        // dismisses.
        if (isShowingDialog()) {
            return
        }

        val dialog = DialogBuilder(this)
            .setTitle(R.string.book_volume_series_detail_delete_download_file_btn)
            .setMessage(R.string.book_volume_series_detail_delete_download_file_dialog_text)
            .setPositiveButton(
                R.string.button_contents_list_delete_contents
            ) { _, _ -> onDeleteConfirmed() }
            .setNegativeButton(R.string.button_cancel, null)
            .create()
        // Stored in mainDialog so that isShowingDialog blocks other dialogs and
        // disableArchiveConfirmButton reaches its OK button.
        mainDialog = dialog
        DialogWrapper(dialog).showDialogOn(this)
    }

    fun disableArchiveConfirmButton() {
        // Run from a positive button's listener while that dialog is still showing, it disables
        // the OK button of whichever dialog mainDialog holds, so a second tap cannot repeat the
        // action.
        if (isShowingDialog()) {
            val positiveButton = mainDialog?.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton?.isEnabled = false
        }
    }

    fun isShowingDialog(): Boolean {
        // False when no dialog was ever stored.
        return mainDialog?.isShowing ?: false
    }

    fun startDownload() {
        // No network gives a toast and stops; a missing modal info stops silently. Tracking
        // happens only once both checks pass, and this activity is the request's listener.
        val presenter = presenter ?: return
        if (!presenter.isNetworkAvailable()) {
            val message = getString(R.string.dialog_message_error_no_signal)
            showToast(message)
            return
        }
        val modalInfo = presenter.getModalInfo() ?: return
        val contentId = modalInfo.contentId
        presenter.trackEvent("Download")
        presenter.requestDownload(contentId, this)
    }

    override fun findBookContent(contentId: String): ContentInfo2? {
        // Null when the library reference is gone or the library has no such content.
        return getLibraryPresenterCast()?.findContent(contentId)
    }

    fun showDeleteIndicator() {
        val container = window.decorView as ViewGroup
        // Touches are blocked at once on the calling thread, while showing the indicator is posted
        // to the UI thread.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) // タッチ処理停止
        downloadIndicator = IndicatorFactory.create(this, container)
        runOnUiThread { showDownloadIndicator() }
    }

    fun hideDeleteIndicator() {
        // Run from the completion callback that deleteDownloadFile hands to the presenter.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        downloadIndicator?.hide()
        downloadIndicator = null
    }

    override fun onError(requestError: DaniMeError) {
        // Every error reaching here is shown on the UI thread through showDownloadErrorOnUi.
        runOnUiThread { showDownloadErrorOnUi(requestError) }
    }

    fun startArchive(content: ContentInfo2) {
        // Analytics is logged before the library check, so a tap is counted even when no library
        // is left to archive with.
        AnalyticsTracker().logArchive(content.contentId)
        if (getLibraryPresenterCast() == null) return
        showIndicator()
        showArchiveCancelDialog()
        // Three callbacks: the first reports the archive to the library, cleans up and closes the
        // modal; the second only hides the indicator and cancel dialog, leaving the modal open;
        // the third also shows the error.
        getLibraryPresenterCast()?.archive(
            content,
            {
                getLibraryPresenterCast()?.onArchived(content)
                hideIndicator()
                dismissArchiveCancelDialog()
                finishTransition(false)
            },
            {
                hideIndicator()
                dismissArchiveCancelDialog()
            },
            { requestError ->
                hideIndicator()
                dismissArchiveCancelDialog()
                showErrorDialog(requestError)
            }
        )
    }

    fun showArchiveCancelDialog() {
        // The archive cancel dialog lets the user stop the archive while the indicator blocks
        // other touches.
        runOnUiThread { showArchiveCancelDialogOnUi() }
    }

    fun showArchiveDialog(content: ContentInfo2) {
        // Blocked while mainDialog is showing; the dialog goes into both archiveDialog and
        // mainDialog.
        if (isShowingDialog()) {
            return
        }
        val dialog = DialogBuilder(this)
            .setTitle(R.string.book_volume_series_archive_btn)
            .setMessage(R.string.book_volume_series_archive_text)
            .setPositiveButton(R.string.book_volume_series_archive_btn) { _, _ ->
                disableArchiveConfirmButton()
                startArchive(content)
            }
            .setNegativeButton(R.string.button_cancel, null)
            .create()
        archiveDialog = dialog
        mainDialog = dialog
        DialogWrapper(dialog).showDialogOn(this)
    }

    fun dismissArchiveCancelDialog() {
        runOnUiThread { dismissArchiveCancelDialogOnUi() }
    }

    fun closeModal() {
        // Tracks Close before finishing without animation.
        presenter?.trackEvent("Close")
        finishTransition(false)
    }

    private fun showLightIndicator() {
        // Posts a light indicator that blocks touches until hideIndicator.
        runOnUiThread { showLightIndicatorOnUi() }
    }

    private fun deleteDownloadFile() {
        // Without a content id nothing happens, not even the indicator. markDeleting runs before
        // the deletion, and the callback lifts the indicator when the presenter reports
        // completion.
        val contentId = presenter?.getModalInfo()?.contentId ?: return
        showDeleteIndicator()
        presenter?.markDeleting(contentId)
        presenter?.deleteDownloadFile(contentId) { hideDeleteIndicator() }
    }

    private fun showRequestErrorOnUi(requestError: DaniMeError) {
        // Posts the handling, so a viewer error from any thread is shown on the UI thread.
        runOnUiThread { showViewerErrorOnUi(requestError) }
    }

    private fun showViewerErrorOnUi(requestError: DaniMeError) {
        Log.v("\u95b2\u89a7\u6e96\u5099\u3067\u5931\u6557\uff1b\u5dfb\u8a73\u7d30\u753b\u9762\u304b\u3089\u306e\u95b2\u89a7")
        // On an expired session the stored member type is set to 0 before the error dialog.
        if (requestError.isSessionExpired) {
            MemberTypeUtil.saveMemberType(MyApplication.getInstance(), 0)
        }
        showErrorDialog(requestError)
    }

    private fun showDownloadErrorOnUi(requestError: DaniMeError) {
        // Same handling as the viewer path, but the error's message is logged.
        Log.e("SingleDownload Error: " + requestError.message)
        if (requestError.isSessionExpired) {
            MemberTypeUtil.saveMemberType(MyApplication.getInstance(), 0)
        }
        showErrorDialog(requestError)
    }

    private fun showErrorDialog(requestError: DaniMeError) {
        // Skipped while another dialog in mainDialog is showing or the activity is finishing, so
        // that error is never shown. The builder comes from the error itself.
        if (!isShowingDialog() && !isFinishing) {
            val builder = requestError.createDialog(this, null)
            runOnUiThread { showErrorDialogOnUi(builder) }
        }
    }

    private fun showErrorDialogOnUi(builder: AlertDialog.Builder) {
        val dialog = builder.create()
        // The error dialog becomes mainDialog, so delete and archive dialogs stay blocked until it
        // is closed.
        mainDialog = dialog
        DialogWrapper(dialog).showDialogOn(this)
    }

    private fun initDownloadProgress(activity: Activity, container: ViewGroup) {
        // This activity becomes the listener, so progress-button cancels arrive in onCancel.
        downloadController = DownloadControllerFactory().create(activity, container)
        downloadController?.setListener(this)
        downloadController?.show()
    }

    private fun dismissDialogs() {
        // Each dismissed dialog is nulled, so a later isShowingDialog returns false.
        mainDialog?.dismiss()
        mainDialog = null
        downloadCancelDialog?.dismiss()
        downloadCancelDialog = null
        archiveDialog?.dismiss()
        archiveDialog = null
    }

    private fun onDownloadCancelRequested() {
        // Confirming cancels only this volume's content, looked up through the library.
        presenter?.trackEvent("DownloadCancel")
        showDownloadCancelConfirm { cancelCurrentDownload() }
    }

    private fun cancelCurrentDownload() {
        // If the content cannot be found, for example with the library gone, nothing is cancelled.
        val content = presenter?.getModalInfo()?.contentId?.let { findBookContent(it) } ?: return
        presenter?.cancelContentDownload(content)
    }

    private fun onLoadCanceledUi() {
        showDownloadCancelConfirm { presenter?.cancelDownload() }
    }

    private fun openStoreWithUrl(url: String) {
        // Same as openStore, but closes with a plain finish.
        val intent = Intent(applicationContext, StoreActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
        finish()
    }

    private fun reloadVolume() {
        // Only clears the presenter's opening state.
        presenter?.clearOpening()
    }

    private fun refreshIfCurrentUi(contentId: String) {
        val presenter = presenter ?: return
        // The presenter decides whether contentId is the shown volume; views are re-bound either
        // way.
        presenter.refreshIfCurrent(contentId)
        refreshViews()
    }

    private fun showArchiveCancelDialogOnUi() {
        // The only button, labeled cancel, asks the library to stop the archive.
        val dialog = DialogBuilder(this)
            .setTitle(R.string.book_volume_series_archive_cancel_title)
            .setMessage(R.string.book_volume_series_archive_cancel_text)
            .setPositiveButton(R.string.button_cancel) { _, _ -> onArchiveCancelClick() }
            .create()
        DialogWrapper(dialog).showDialogOn(this)
        archiveCancelDialog = dialog
    }

    private fun onArchiveCancelClick() {
        // Cancels first, then hides the indicator only if the library reports no archive still
        // running; otherwise the archive callbacks hide it.
        getLibraryPresenterCast()?.cancelArchive()
        val libraryPresenter = getLibraryPresenterCast()
        if (libraryPresenter != null && !libraryPresenter.isArchiving()) {
            hideIndicator()
        }
    }

    private fun dismissArchiveCancelDialogOnUi() {
        // Dismisses only a dialog that is showing; the field keeps its reference.
        if (archiveCancelDialog?.isShowing == true) {
            archiveCancelDialog?.dismiss()
        }
    }

    private fun onDownloadCancelOk(onConfirm: () -> Unit) {
        Log.v("DownloadCancelDialog: click button_ok")
        // Tracks the dialog choice, then runs the action passed to showDownloadCancelConfirm.
        presenter?.trackDialogEvent("EpubBookDownloadCancel")
        onConfirm()
    }

    private fun onDownloadCancelDenied() {
        Log.v("DownloadCancelDialog: click button_cancel")
        // Dismissal is posted to the UI thread and also nulls the field.
        hideDownloadCancelDialog()
    }

    private fun showDownloadCancelDialogWindow(activity: Activity) {
        // Reads the field when it runs, so the most recently built cancel dialog is the one shown.
        DialogWrapper(downloadCancelDialog).showDialogOn(activity)
    }

    private fun dismissDownloadCancelDialog() {
        downloadCancelDialog?.dismiss()
        downloadCancelDialog = null
    }

    private fun onDeleteConfirmed() {
        // Disables the delete dialog's OK through mainDialog before deleting.
        disableArchiveConfirmButton()
        deleteDownloadFile()
    }

    private fun showDownloadIndicator() {
        // No-op if hideDeleteIndicator ran first.
        downloadIndicator?.show()
    }

    private fun showOverlayIndicatorOnUi() {
        // Touches stay blocked until hideOverlayIndicatorOnUi clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val container = window.decorView as ViewGroup
        indicatorOverlay = IndicatorFactory.create(this, container)
        indicatorOverlay?.show()
    }

    private fun showLightIndicatorOnUi() {
        // Same as the overlay indicator but built with createLightIndicator; both share
        // indicatorOverlay.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val container = window.decorView as ViewGroup
        indicatorOverlay = IndicatorFactory.createLightIndicator(this, container)
        indicatorOverlay?.show()
    }

    private fun hideOverlayIndicatorOnUi() {
        // Clears the touch block even when no indicator is present.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        indicatorOverlay?.hide()
        indicatorOverlay = null
    }

    private fun showToastOnUi(message: String) {
        toast?.cancel()
        // Uses the application context, so the toast does not hold this activity.
        toast = Toast.makeText(MyApplication.getInstance(), message, Toast.LENGTH_LONG)
        toast?.show()
    }

    private fun updateProgressCircleUi(progress: Int, maxProgress: Int) {
        // Safe-called, so progress before the controller exists is dropped.
        downloadController?.updateProgress(progress, maxProgress)
    }

    private fun handleCloseClick(view: View) {
        Log.v("BookVolumeDetailModal: click dialog_close_button")
        // Closing by the button is tracked, unlike closing by back.
        closeModal()
    }

    private fun onReserveClick(view: View) {
        Log.v("BookVolumeDetailModal: click book_reserve_btn")
        val modalInfo = presenter?.getModalInfo() ?: return
        // Uses the volume's sales URL, the same one as the purchase button; only the tracked event
        // differs.
        openReservationPage(modalInfo.volumeInfo.volumeDetailSalesUrl)
    }

    private fun onReadClick(view: View) {
        Log.v("BookVolumeDetailModal: click book_read_btn")
        // No modal info, no tracking and no open.
        val contentId = presenter?.getModalInfo()?.contentId ?: return
        presenter?.trackEvent("Read")
        presenter?.openBook(contentId)
    }

    private fun onLimitedTimeReadClick(view: View) {
        Log.v("BookVolumeDetailModal: click book_limited_time_read_btn")
        // Same flow as the read button, tracked as a limited-time read.
        val contentId = presenter?.getModalInfo()?.contentId ?: return
        presenter?.trackEvent("ReadLimitedTime")
        presenter?.openBook(contentId)
    }

    private fun onDownloadClick(view: View) {
        Log.v("BookVolumeDetailModal: click book_download_btn")
        // All checks happen in startDownload.
        startDownload()
    }

    private fun onNextVolumeClick(view: View) {
        Log.v("BookVolumeDetailModal: click book_next_button")
        // The next volume's id comes from navigation.first; when it is null nothing is tracked or
        // shown. refreshViews runs right after showVolume.
        val contentId = presenter?.getModalInfo()?.navigation?.first ?: return
        presenter?.trackEvent("NextVolume")
        presenter?.showVolume(contentId)
        refreshViews()
    }

    private fun onPreviousVolumeClick(view: View) {
        Log.v("BookVolumeDetailModal: click book_previous_button")
        // The previous volume's id comes from navigation.second; otherwise this is the same as the
        // next-volume click.
        val contentId = presenter?.getModalInfo()?.navigation?.second ?: return
        presenter?.trackEvent("PreviousVolume")
        presenter?.showVolume(contentId)
        refreshViews()
    }

    private fun onPurchaseClick(view: View) {
        Log.v("BookVolumeDetailModal: click book_purchase_btn")
        val modalInfo = presenter?.getModalInfo() ?: return
        // An empty sales URL makes openVolumeDetailPage return without leaving.
        openVolumeDetailPage(modalInfo.volumeInfo.volumeDetailSalesUrl)
    }

    private fun onReservedClick(view: View) {
        Log.v("BookVolumeDetailModal: click book_reserved_btn")
        // The URL comes from AccessPoint by resource id, not from the modal info.
        val url = AccessPoint.getUrl(R.id.url_book_reserved)
        openReservedPage(url)
    }

    private fun onDeleteDownloadFileClick(view: View) {
        Log.v("BookVolumeDetailModal: click book_delete_download_file_btn")
        presenter?.trackEvent("DeleteDownloadFile")
        // Tracked even when another dialog blocks the delete dialog.
        showDeleteDownloadFileDialog()
    }

    private fun onChangeReadStatusReadClick(view: View) {
        Log.v("BookVolumeDetailModal: click book_change_read_status_read_btn")
        // The tracked event and analytics log precede the status change on the presenter.
        val contentId = presenter?.getModalInfo()?.contentId ?: return
        presenter?.trackEvent("ChangeRead")
        AnalyticsTracker().logMarkAsRead(contentId)
        presenter?.updateReadStatus(ReadStatus.READ)
    }

    private fun onChangeReadStatusUnreadClick(view: View) {
        Log.v("BookVolumeDetailModal: click book_change_read_status_unread_btn")
        // Same flow as marking as read, with UNREAD.
        val contentId = presenter?.getModalInfo()?.contentId ?: return
        presenter?.trackEvent("ChangeUnread")
        AnalyticsTracker().logMarkAsUnread(contentId)
        presenter?.updateReadStatus(ReadStatus.UNREAD)
    }

    private fun onArchiveClick(view: View) {
        Log.v("BookVolumeDetailModal: click book_archive_btn")
        // Both the content id and the library's content must exist; otherwise nothing is tracked
        // or shown.
        val contentId = presenter?.getModalInfo()?.contentId ?: return
        val content = findBookContent(contentId) ?: return
        presenter?.trackEvent("StoreArchive")
        showArchiveDialog(content)
    }

    private fun onSeriesSalesPageClick(view: View) {
        Log.v("BookVolumeDetailModal: click series_sales_page_button")
        val modalInfo = presenter?.getModalInfo() ?: return
        // Uses the series' sales page URL.
        openVolumeListPage(modalInfo.seriesInfo.salesPageUrl)
    }

    /**
     * The pending reference is static, so createIntent must run before the activity's onCreate; a
     * second createIntent before then overwrites the first reference.
     */
    companion object {
        /** 起動元ライブラリ画面への参照（起動時に受け渡す） */
        private var pendingLibraryRef: WeakReference<*>? = null

        fun clearPendingActivity() {
            pendingLibraryRef = null
        }

        /**
         * Besides building the Intent, this stores the caller in pendingLibraryRef as a side
         * effect that onCreate consumes.
         */
        fun createIntent(volumeActivity: BookLibraryVolumeActivity): Intent {
            val intent = Intent(volumeActivity.applicationContext, BookVolumeDetailActivity::class.java)
            pendingLibraryRef = WeakReference(volumeActivity)
            return intent
        }
    }
}
