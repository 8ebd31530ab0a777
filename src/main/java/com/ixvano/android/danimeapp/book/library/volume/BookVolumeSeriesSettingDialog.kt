/*
 * Runs an activity laid out as a dialog for one comic series, where the user can delete the
 * series' downloaded files, request a store archive through the calling screen, or open the series
 * sales page. The caller is handed over through a static WeakReference that createIntent sets and
 * onCreate moves into presenterReference, while the TitleInfo is read from the intent extra.
 * Deleting runs on a background thread through SeriesRepository, which reports back through the
 * DownloadDelegate callbacks that drive the progress overlay. Archiving goes through the
 * ArchiveController callbacks, and a touch-blocking indicator and a cancel dialog stay up until
 * success, completion or error.
 */
package com.ixvano.android.danimeapp.book.library.volume

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.activity.BaseActivity
import com.ixvano.android.danimeapp.activity.StoreActivity
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.component.DialogBuilder
import com.ixvano.android.danimeapp.component.DialogWrapper
import com.ixvano.android.danimeapp.util.ContextUtils

import java.lang.ref.WeakReference

import kotlin.concurrent.thread

import unnamed.ArchiveController
import unnamed.DaniMeError
import unnamed.DownloadController
import unnamed.DownloadControllerFactory
import unnamed.DownloadDelegate
import unnamed.IndicatorFactory
import unnamed.LoadingIndicator
import unnamed.SeriesRepository
import unnamed.TitleInfo

/**
 * 漫画一覧画面で表示する通常巻の設定ダイアログのActivity.
 *
 * ストアアーカイブ依頼解除機能を提供する
 */
class BookVolumeSeriesSettingDialog : BaseActivity(), DownloadDelegate {
    // ダイアログの親であるVolumeActivity
    private var presenterReference: WeakReference<ArchiveController>? = null

    // ストア画面起動
    private fun openStore(url: String?) {
        // The URL may be null here only when called from elsewhere, because openSalesPage returns
        // early on a null or empty URL.
        val intent: Intent = Intent(applicationContext, StoreActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
        // ダイアログを閉じる
        finishWithTransition(true)
    }

    // 閉じるボタン
    private fun onCloseClick(view: View) {
        // Closing runs the close transition with no animation, since openingNext is false.
        AnalyticsTracker().trackClose()
        finishWithTransition(false)
    }

    // ダウンロード解除ボタンを押下する
    private fun onDeleteDownloadClick(view: View) {
        // The title id may be null when no TitleInfo arrived; the event is logged before the
        // confirmation dialog's own checks.
        AnalyticsTracker().logEvent("DeleteDownloadFile", dialogInfo?.titleId)
        showDeleteDialog()
    }


    /**
     * シリーズのダウンロードファイル削除処理
     */
    private val seriesRepository = SeriesRepository()

    /**
     * ダイアログ用タイトル情報
     */
    private var dialogInfo: TitleInfo? = null

    /**
     * エラーおよび確認ダイアログ
     */
    private var confirmDialog: AlertDialog? = null

    /**
     * インジケータ
     */
    private var indicator: LoadingIndicator? = null

    /**
     * 確認ダイアログ
     */
    private var archiveDialog : AlertDialog? = null

    /**
     * 通信中確認ダイアログ
     */
    private var cancelDialog : AlertDialog? = null

    /**
     * ダウンロード画面
     */
    private var overlay : DownloadController? = null

    /**
     * The layout is set before the restore check, so findViewById calls later in this method
     * resolve against it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 画面のセットアップ
        setLegacyContentView(R.layout.book_volume_series_setting_dialog, true)
        // A recreated instance finishes at once, because the first creation already cleared
        // pendingReference and the controller could not be recovered.
        if (savedInstanceState != null) {
            super.finish()
            return
        }
        // The static reference is taken exactly once and then cleared, so a later createIntent
        // call cannot leak into this instance.
        presenterReference  = pendingReference
        // 参照は受け取るだけで自動削除
        clearPendingReference()

        // 呼び出し元から受け取るTitleInfoの取り出し
        when (val temp = intent.getSerializableExtra(KEY_DIALOG_INFO)) {
            is TitleInfo -> {
                // Any extra that is not a TitleInfo leaves dialogInfo null, which disables
                // deletion, blanks the label and stops the archive and sales actions early.
                this.dialogInfo = temp
            }
        }

        // 漫画シリーズ名の設定
        bindSeriesLabel()

        // ダウンロード解除ボタンの表示制御
        setDeleteButtonEnabled(dialogInfo?.isSalesEnabled ?: false)

        // タブレットの場合はレイアウト調整をする
        if(ContextUtils.isTablet(this)) {
            // Tablet adjustment happens after binding, before listeners; it only changes layout
            // params.
            this.applyTabletLayout()
        }

        // リスナーの登録
        // 一覧と巻ダイアログ用レイアウト
        val layout = findViewById<ConstraintLayout>(R.id.volume_series_setting_layout)
        // The container gets a no-op listener, so taps on the dim area do nothing.
        layout.setOnClickListener { onContainerClick(it) }
        // 閉じるボタン
        val closeButton = findViewById<Button>(R.id.dialog_close_button)
        closeButton.setOnClickListener {
            onCloseClick(it)
        }
        // ダウンロード解除ボタン
        val deleteDlFile = findViewById<Button>(R.id.delete_download_file_btn)
        deleteDlFile.setOnClickListener {onDeleteDownloadClick(it)}
        // ストアアーカイブボタン
        val archiveButton = findViewById<Button>(R.id.pick_out_from_archive_btn)
        archiveButton.setOnClickListener {onArchiveClick(it)}
        // 販売ページ遷移ボタン
        val salesPageBtn = findViewById<Button>(R.id.series_sales_page_btn)
        salesPageBtn.setOnClickListener {onVolumeListClick(it)}
    }

    fun setDeleteButtonEnabled(enabled: Boolean) {
        val deleteDlFile = findViewById<Button>(R.id.delete_download_file_btn)
        // The safe call tolerates a layout without this button; the button is also disabled once
        // deletion starts.
        deleteDlFile?.isEnabled = enabled
    }

    fun bindSeriesLabel(){
        val label = findViewById<TextView>(R.id.book_series_label)
        // A null dialogInfo sets the label to null, which shows empty text.
        label.text = dialogInfo?.titleName
    }

    override fun onProgressChanged(progress: Int, total: Int) {
        // Called from the deletion thread, so the overlay update is posted to the UI thread; it
        // does nothing after the overlay is hidden and nulled.
        this.runOnUiThread { overlay?.updateProgress(progress, total) }
    }

    /**
     * タブレットの場合はダイアログの表示領域は画面中央とする。
     */
    fun applyTabletLayout() {
        val dialogLayout = findViewById<ConstraintLayout>(R.id.volume_series_setting_dialog_area)
        val dialogLayoutLP = dialogLayout.layoutParams as ConstraintLayout.LayoutParams
        // Left and right margins are zeroed while top and bottom are kept, so the width is set by
        // the guidelines below.
        dialogLayoutLP.setMargins(0, dialogLayoutLP.topMargin, 0, dialogLayoutLP.bottomMargin)
        dialogLayout.layoutParams = dialogLayoutLP

        val startGuideline = findViewById<Guideline>(R.id.volume_series_setting_dialog_start_line)
        val endGuideline = findViewById<Guideline>(R.id.volume_series_setting_dialog_end_line)
        val startPercentage = 0.2F
        val endPercentage = 0.8F
        // For example, with a 1000 px wide parent the guidelines sit at 200 px and 800 px.
        startGuideline.setGuidelinePercent(startPercentage)
        endGuideline.setGuidelinePercent(endPercentage)
    }

    // ストアアーカイブボタンタップ
    private fun onArchiveClick(view: View) {
        // ログ出力
        AnalyticsTracker().logEvent("StoreArchive", dialogInfo?.titleId)

        requestArchive()
    }

    // 販売ページ遷移ボタンタップ
    private fun onVolumeListClick(view: View) {
        // ログ出力
        AnalyticsTracker().logEvent("VolumeListPage", dialogInfo?.titleId)

        openSalesPage()
    }

    /**
     * Shows only the confirmation; archiving starts when its positive button is pressed.
     */
    fun requestArchive() {
        showArchiveDialog()
    }

    private fun onContainerClick(view: View) {
        // nothing
    }

    /**
     * Positive button of the delete confirmation; the button is disabled first so a second tap
     * cannot start a second deletion.
     */
    private fun onDeleteConfirmClick(di: DialogInterface, which: Int) {
        disablePositiveButton()
        this.beginArchive()
    }

    /**
     * The overlay is attached and the delete button disabled on the UI thread, and then the
     * repository work runs off it.
     */
    private fun beginArchive() {
        this.attachOverlayToWindow()
        this.setDeleteButtonEnabled(false)
        // reset runs before deleteSeries for the same id, and this activity is passed as the
        // DownloadDelegate that receives progress and hide callbacks.
        thread {
            this.dialogInfo?.titleId?.let{ it->
                this.seriesRepository.reset(it)
                this.seriesRepository.deleteSeries(it, this)
            }
        }
    }

    override fun onHideOverlay() {
        // Hiding and nulling happen together on the UI thread, so later progress callbacks find no
        // overlay.
        this.runOnUiThread { overlay?.hide(); overlay = null }
    }

    fun openSalesPage() {
        val url : String? = dialogInfo?.seriesSalesUrl
        // Both a missing TitleInfo and an empty URL end here without leaving the dialog.
        if (url.isNullOrEmpty()) {
            return
        }

        openStore(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing the dialogs here keeps them from outliving the destroyed activity.
        this.runOnUiThread {
            this.confirmDialog?.dismiss()
            this.confirmDialog = null
            this.archiveDialog?.dismiss()
            this.archiveDialog = null
        }
    }

    override fun onResume() {
        super.onResume()

        // Each return to the foreground reports the current title id, which may be null.
        AnalyticsTracker().setCurrentTitleId(dialogInfo?.titleId)
    }

    /**
     * Only confirmDialog is checked; the delete confirmation and error dialogs are both stored
     * there.
     */
    private fun isShowingDialog() : Boolean {
        return confirmDialog?.isShowing ?: false
    }

    override fun attachOverlayToWindow() {
        // 参照を渡すため、保持しておく
        val decorView = window.decorView as ViewGroup
        // The overlay is created against the decor view so it covers the whole window; show
        // follows immediately.
        this.runOnUiThread { this.overlay = DownloadControllerFactory().create(this, decorView)
            this.overlay?.show()
        }
    }

    /**
     * ダウンロードファイル削除確認ダイアログの表示.<br>
     */
    private fun showDeleteDialog() {
        // An already showing confirmation or error dialog blocks a second one.
        if (isShowingDialog()) {
            return
        }
        if (dialogInfo == null) {
            return
        }
        // The dialog is built on the UI thread and stored in confirmDialog before it is shown, so
        // isShowingDialog sees it.
        this.runOnUiThread {
            val builder = DialogBuilder(this)
                .setTitle(R.string.book_volume_series_setting_dialog_download_btn)
                .setMessage(R.string.pref_message_download_delete_contents)
                .setPositiveButton(R.string.button_contents_list_delete_contents,
                    { d, which -> onDeleteConfirmClick(d, which) })
                .setNegativeButton(R.string.button_cancel, null).create()
            this.confirmDialog = builder
            DialogWrapper(builder).showDialogOn(this)
        }
    }

    fun showArchiveDialog() {
        if (isShowingDialog()) {
            return
        }
        // Unlike the delete dialog this one does not check dialogInfo; performArchive returns
        // early when it is null.
        val builder = DialogBuilder(this)
            .setTitle(R.string.book_volume_series_archive_btn)
            .setMessage(R.string.book_volume_series_archive_text)
            .setPositiveButton(R.string.book_volume_series_archive_btn,
                { d, which -> onArchiveConfirm(d, which) })
            .setNegativeButton(R.string.button_cancel, null).create()

        this.archiveDialog = builder
        DialogWrapper(builder).showDialogOn(this)
    }

    /**
     * Positive button of the archive confirmation; it calls disablePositiveButton and then starts
     * the archive request.
     */
    private fun onArchiveConfirm(di: DialogInterface, which: Int) {
        disablePositiveButton()
        this.performArchive()
    }

    /**
     * Acts only while confirmDialog is showing; the positive button lookup may return null.
     */
    private fun disablePositiveButton() {
        if (isShowingDialog()) {
            this.confirmDialog?.let { dialog ->
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = false
            }
        }
    }

    fun performArchive() {
        val id = dialogInfo?.titleId ?: return // ボタン押下なので存在する
        // Returns before showing any indicator when the calling activity has already been garbage
        // collected.
        if (presenterReference?.get() == null) return
        showIndicator()
        showCancelDialogLater()
        // archive receives three callbacks: success with the captured id, a completion callback,
        // and an error callback that gets a DaniMeError.
        presenterReference?.get()?.let { presenter: ArchiveController ->
            presenter.archive({ this.onArchiveSuccess(id) },
                { this.onArchiveDone() }, { error: DaniMeError ->
                    this.onArchiveError(
                        error
                    )
                })
        }
    }

    /**
     * Completion without success or error only clears the indicator and the cancel dialog; the
     * activity stays open.
     */
    private fun onArchiveDone() {
        this.hideIndicator()
        this.dismissCancelDialogLater()
    }

    private fun onArchiveError(error: DaniMeError) {
        this.hideIndicator()
        this.dismissCancelDialogLater()
        showErrorDialog(error)
    }

    private fun showErrorDialog(error: DaniMeError) {
        // Returns when another dialog is showing or the activity is finishing, so no dialog is
        // attached to a closing window.
        if (confirmDialog?.isShowing == true || this.isFinishing) {
            return
        }
        // createDialog may return null, in which case nothing is shown.
        val builder = error.createDialog(this, null) ?: return
        this.runOnUiThread {
            val dialog = builder.create()
            confirmDialog = dialog
            DialogWrapper(dialog).showDialogOn(this)
        }
    }

    private fun onArchiveSuccess(id: String) {
        // The caller is told the id before this dialog closes; if it is gone, only the cleanup
        // runs.
        presenterReference?.get()?.notifyArchived(id)
        this.hideIndicator()
        this.dismissCancelDialogLater()
        finishWithTransition(false)
    }

    private fun hideIndicator() {
        this.runOnUiThread {
            // Clears the touch block that showIndicator sets, so the window accepts input again.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            indicator?.hide()
            indicator = null
        }
    }

    /**
     * Both the touch block and the indicator are set on the UI thread, so the window ignores taps
     * until hideIndicator runs.
     */
    private fun showIndicator() {
        this.runOnUiThread {
            // タッチイベント禁止
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            val decorView = window.decorView as ViewGroup
            this.indicator = IndicatorFactory.create(this, decorView)
            this.indicator?.show()
        }
    }

    /**
     * The cancel dialog has only a positive button; tapping it asks the controller to cancel, and
     * the indicator is removed only if the controller then reports nothing running.
     */
    private fun showCancelDialogLater() {
        this.runOnUiThread {
            val dialog = DialogBuilder(this)
            .setTitle(R.string.book_volume_series_archive_cancel_title)
                .setMessage(R.string.book_volume_series_archive_cancel_text)
                .setPositiveButton(R.string.button_cancel) {_, _ ->
                    presenterReference?.get()?.cancelArchive()
                    if (presenterReference?.get()?.isArchiveRunning() == false) {
                        hideIndicator()
                    }
                }.create()
            this.cancelDialog = dialog
            DialogWrapper(dialog).showDialogOn(this)
        }
    }

    private fun dismissCancelDialogLater() {
        this.runOnUiThread {
            // Dismisses only when showing, so repeated calls from done, error and success are
            // harmless.
            if (cancelDialog?.isShowing == true) {
                cancelDialog?.dismiss()
            }
        }
    }

    // ダイアログを閉じ、遷移アニメーションを無効にする
    fun finishWithTransition(openingNext: Boolean) {
        finish()
        // API 34 and later take separate open and close overrides; with openingNext true the
        // opening StoreActivity also gets no animation.
        if (Build.VERSION.SDK_INT >= 34) {
            if (openingNext) {
                overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0)
            } else {
                overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
            }
        } else {
            // Older versions use the single pending-transition override, set right after finish.
            overridePendingTransition(0, 0)
        }
    }

    companion object {
        // 呼び出し元の参照（onCreateで受け取る）
        private var pendingReference : WeakReference<ArchiveController>? = null

        /**
         * Called by onCreate so each reference is handed over only once.
         */
        fun clearPendingReference() {
            pendingReference = null
        }

        /**
         * このインテントのストアアーカイブ依頼解除に使用するTitleInfo
         */
        const val KEY_DIALOG_INFO = "dialogInfo"
        /**
         * VolumeActivityからこのダイアログを開くためのインテント生成
        */
        fun createIntent(volumeActivity: BookLibraryVolumeActivity): Intent {
            val intent = Intent(volumeActivity.applicationContext, BookVolumeSeriesSettingDialog::class.java)
            // The caller is kept only weakly, so this dialog never keeps the volume screen alive;
            // the intent itself carries no TitleInfo.
            pendingReference = WeakReference(volumeActivity)
            return intent
        }
    }
}
