/*
 * Hosts the book reading screen. A launcher stores the book, previous/next info and an optional
 * listener in companion fields through createIntent, and onCreate consumes them once. onCreate
 * builds a ViewerPresenter around the page view and a BookViewPresenter controller for menus,
 * overlays and the page slider, then opens the book in a posted main-looper task. Callbacks from
 * the page view, presenter, controller and download progress arrive here, mostly move onto the UI
 * thread, and are forwarded to the presenter or controller. Most dialogs share currentDialog so
 * they do not stack. Every close path saves history before finishing, and onDestroy releases the
 * book and deletes it if a viewer error marked it broken.
 */
package com.ixvano.android.danimeapp.book.viewer

import android.app.Activity
import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.talbeza.bookreader.BookPageView
import com.talbeza.bookreader.ViewerError
import com.talbeza.bookreader.PageChangeListener
import com.talbeza.bookreader.TapListener
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.activity.BaseActivity
import com.ixvano.android.danimeapp.book.bookviewsupportparts.BookPageDirectionGuideView
import com.ixvano.android.danimeapp.book.bookviewsupportparts.BookSeriesDetailActivity
import com.ixvano.android.danimeapp.book.toc.BookComicTocActivity
import com.ixvano.android.danimeapp.book.toc.BookLightNovelTocActivity
import com.ixvano.android.danimeapp.book.viewer.settings.BookViewerSettingsActivity
import com.ixvano.android.danimeapp.component.DialogBuilder
import com.ixvano.android.danimeapp.component.DialogWrapper
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.ContextUtils
import com.ixvano.android.danimeapp.util.MemberTypeUtil
import unnamed.AnimationSettings
import unnamed.AppTheme
import unnamed.DialogCallbacks
import unnamed.BookComicToc
import unnamed.BookLightNovelToc
import unnamed.StatusHolder
import unnamed.DaniMeError
import unnamed.BookSeriesInfo
import unnamed.BookTocEventListener
import unnamed.BookTocItem
import unnamed.BookViewPresenter
import unnamed.FontInstaller
import unnamed.WindowCutoutHelper
import unnamed.DownloadController
import unnamed.DownloadControllerFactory
import unnamed.DownloadController.DownloadListener
import unnamed.BookRecommendation
import unnamed.ErrorCategory
import unnamed.ErrorCategory2
import unnamed.ErrorReason
import unnamed.EventSink
import unnamed.FontSizeStep
import unnamed.KeyEventLogger
import unnamed.LineSpacingMode
import unnamed.PageDirection
import unnamed.ReadEndListener
import unnamed.ReaderLoadListener
import unnamed.ReaderBase
import unnamed.StateListener
import unnamed.PageChangeListener as PageSliderListener
import unnamed.ViewerErrorCallback
import unnamed.ContentType
import unnamed.PageNeighbor
import unnamed.NavigationScope
import unnamed.EpubBook2
import unnamed.LazyValueHolder
import unnamed.BookTocThumbnail
import unnamed.BookPageNavigator
import unnamed.AnimationController
import unnamed.ViewerLoadTimeMonitor
import unnamed.ViewerPresenter
import unnamed.inflateView
import java.lang.ref.WeakReference

/**
 * One instance serves as the listener for the page view, both presenters and the download
 * controller. Most callbacks wrap their work in runOnUiThread, so view changes run on the main
 * thread whatever thread the caller used.
 */
class BookActivity : BaseActivity(), TapListener, DownloadListener, ReadEndListener, ReaderLoadListener, BookTocEventListener, StateListener, PageChangeListener, PageSliderListener, EventSink, ViewerErrorCallback, DownloadController.Listener {

    //region ビュー
    /** メイン ビュー */
    private var pageView: BookPageView? = null
    /** ページ遷移ガイドビュー */
    private var pageDirectionGuideView: BookPageDirectionGuideView? = null

    /**
     * Holds the last error, message or leave dialog that was created. The error and message
     * dialogs skip showing while this one is still showing, which keeps them from stacking.
     * onDestroy dismisses it.
     */
    private var currentDialog: AlertDialog? = null
    /**
     * Kept apart from currentDialog, so the download-cancel confirmation neither blocks nor is
     * blocked by the error dialogs. hideDownloadCancelDialog and onDestroy dismiss and null it.
     */
    private var downloadCancelDialog: AlertDialog? = null
    //endregion

    //region フラグ
    private var viewerController: BookViewPresenter? = null
    /** 本データが壊れている場合 true（破棄時に本データを削除する） */
    private var bookDataInvalid:Boolean = false
    /** 本の読み込み完了待ち用ハンドラ */
    private var handler: Handler? = null
    /** 外部リスナー */
    private var viewerListenerRef: WeakReference<DialogCallbacks>? = null
    /** ダウンロード進捗表示 */
    private var downloadController : DownloadController? = null

    /**
     * Records every key code received in onKeyDown under the "Viewer" label.
     */
    private val keyEventLogger = KeyEventLogger()

    /** true の間は、次に閉じたダイアログで画面も閉じる */
    private var finishOnDismiss: Boolean = false

    // ライフサイクル
    private var isStopped: Boolean = false

    /**
     * Owns loading, navigation, settings and logging for the open book. It stays null when
     * onCreate returns before building it, and most handlers then do nothing.
     */
    private var viewerPresenter: ViewerPresenter? = null
    //endregion

    //region ライフサイクル

    // ビューア設定画面から戻ってきた時の処理をする
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onSettingsResult(result) }

    /**
     * 起動パラメーターはスタティック変数に保存して、次に起動する BookActivity へ引き渡す
     */
    companion object {
        /**
         * These three fields carry launch parameters from createIntent to the next onCreate,
         * outside the Intent. A second createIntent before that onCreate runs overwrites them.
         */
        private var pendingBook :ReaderBase? = null
        private var pendingPreviousNextInfo : StatusHolder? = null
        private var pendingViewerListener : WeakReference<DialogCallbacks>? = null

        /**
         * 起動時にセットしている static request を破棄する
         */
        fun clearLaunchParams() {
            // onCreate calls this right after copying the values. A later start without
            // createIntent therefore finds pendingBook null and opens nothing.
            pendingPreviousNextInfo = null
            pendingBook = null
            pendingViewerListener = null
        }

        /**
         * 次に起動する BookActivity にパラメーターをセットし、起動用の Intent を返す
         *
         * @param activity 起動元
         * @param book Bookデータ
         * @param bookPreviousNextInfo 次巻、前巻のID取得情報
         * @param viewerListener 本の外部起動元
         */
        fun createIntent(activity: Activity, book: ReaderBase, bookPreviousNextInfo: StatusHolder, viewerListener: DialogCallbacks?): Intent {
            // The Intent carries no extras, because the parameters travel only through the static
            // fields. createIntent must therefore be called before startActivity with the returned
            // Intent.
            val intent = Intent(activity, BookActivity::class.java)
            pendingBook = book
            pendingPreviousNextInfo = bookPreviousNextInfo
            // The weak reference keeps the static field from holding the launching screen alive. A
            // null listener gives a reference whose get() returns null, so the later
            // onViewerClosed calls are skipped.
            pendingViewerListener = WeakReference(viewerListener)
            return intent
        }
    }


    /**
     * ライフサイクル メソッド
     * onCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs first, because the early returns below still need a created
        // activity.
        super.onCreate(savedInstanceState)

        // 再生成時は復元せずに閉じる
        if (savedInstanceState != null) {
            // A recreated instance cannot get its book back, because the static parameters were
            // consumed by the first instance. It calls super.finish so the overridden finish and
            // its closeViewer bookkeeping are bypassed.
            super.finish()
            return
        }

        // FLAG_SECURE blocks screenshots and screen recording of the pages, and blanks the window
        // in the recents list.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val book = pendingBook
        // With no pending book, onCreate returns before setContentView, and the presenter and
        // controller stay null.
        if (book == null) {
            Log.v("book is null")
            return
        }

        val previousNextInfo = pendingPreviousNextInfo
        val viewerListenerRef = pendingViewerListener

        // The parameters are cleared before any use, so each set opens exactly one screen.
        clearLaunchParams()

        // The dark system bar styles give light bar icons over the manga bar colours.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(
                ContextCompat.getColor(
                    this,
                    R.color.manga_status_bar_backgroundcolor
                )
            ),
            navigationBarStyle = SystemBarStyle.dark(
                ContextCompat.getColor(
                    this,
                    R.color.manga_navigation_bar_backgroundcolor
                )
            )
        )

        // Android 15 以降: ナビゲーションバーのコントラストを確保する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Only on API 35 and above, where this window property is applied.
            window.isNavigationBarContrastEnforced = true
        }

        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_book)

        // The view gets the tap and end-of-book listeners here, and again below together with the
        // page-change listener.
        pageView = findViewById(R.id.bookPageView)
        pageView?.setTapEventListener(this)
        pageView?.setEndOfBookListener(this)

        // Font families are installed into the view's configuration before any book is opened, so
        // the first layout uses them.
        val configuration = pageView?.getConfiguration()
        FontInstaller.applyFontFamilies(configuration)

        // One arrow drawable serves as both the horizontal and the vertical scroll indicator. Both
        // are left unset if the resource cannot be loaded.
        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.clear_arrow, theme)
        if (drawable != null) {
            configuration?.setHorizontalScrollDrawable(drawable)
            configuration?.setVerticalScrollDrawable(drawable)
        }

        // region ブックビュー
        // ブックビュー設定
        val bookView: View = findViewById(R.id.bookPageView)
        val bookPageView = bookView as BookPageView
        pageView = bookPageView
        bookPageView.setTapEventListener(this)
        bookPageView.setEndOfBookListener(this)
        // 本ページ遷移時のイベントリスナーを設定
        bookPageView.setPageChangeListener(this)


        // Metadata is taken from the content only when it is an EpubBook2 or a LazyValueHolder;
        // otherwise null is passed. This activity is passed as two of the presenter's listeners.
        val presenter = ViewerPresenter(
            book,
            bookPageView,
            when (val source = book.getContent()) {
                is EpubBook2 -> source.metadata
                is LazyValueHolder -> source.metadata
                else -> null
            },
            this,
            this,
            previousNextInfo
        )
        // The field is assigned before the error listener and the posted open below can reach it.
        viewerPresenter = presenter
        // The screen hears the view's errors itself (the book only logs them): a broken book is
        // reported, shown and marked for deletion.
        bookPageView.setViewerErrorListener(this)
        // endregion

        window.decorView.setBackgroundColor(
            ContextCompat.getColor(this, R.color.manga_decor_view_backgroundcolor)
        )
        // Chapters load and the presenter refreshes before the view opens the book, because the
        // open is posted rather than run now.
        presenter.getTocList().loadChapters()
        presenter.logViewerScreen()
        presenter.limitParallelDownloadIfNeeded()
        presenter.refreshBook()

        // The posted task runs after the current main-thread work, including the rest of onCreate.
        // The settings and the controller below are therefore in place when openBook starts. The
        // book is opened at the navigator's page URI, and only then is the book check scheduled.
        val handler = Handler(Looper.getMainLooper())
        handler.post{
            val uri = Uri.parse(book.navigator.page)
            bookPageView.openBook(book.getContent(), uri)
            viewerPresenter?.scheduleBookCheck()
        }

        // Current settings are applied before the posted task opens the book.
        presenter.applyCurrentSettings()
        // Only display-cutout insets are used, ignoring visibility, so pages stay clear of the
        // notch even while the system bars are hidden. The insets are returned unconsumed for any
        // other listeners.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.bookPageView)) { v, insets ->
            val systemBars =
                insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.displayCutout())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // The reader starts full screen.
        setSystemBarsVisible(false)
        // The controller receives the presenter's page info, navigation state, display mode and
        // viewer state, plus the book's font, line-spacing and theme helpers. Menu, slider and
        // overlay changes made through the controller therefore act on the same state the
        // presenter uses.
        val controller: BookViewPresenter = BookViewPresenter(
            this,
            this,
            book.title,
            presenter.getPageInfo(),
            presenter.getNavigationState(),
            book.getReadingDirection(),
            previousNextInfo,
            // Webtoons are read episode by episode; the footer names the other books volumes.
            if (presenter.getDisplayMode() == ContentType.WEBTOON) NavigationScope.EPISODE else NavigationScope.VOLUME,
            presenter.getDisplayMode(),
            book.fontSettingsHelper,
            book.lineSpacingSettings,
            book.themeManager,
            presenter.getViewerState()
        )
        //コントローラを設定
        viewerController = controller
        // The weak reference lets the controller call back here without keeping the activity
        // alive.
        controller.setViewerListener(WeakReference(this))
        // Transitioning stays false until showPageDirectionGuide sets it.
        viewerController?.setTransitioning(false)
        // Stored only after all setup, so close notifications go to the launcher's listener.
        this.viewerListenerRef = viewerListenerRef

        // A screen name is requested only when the listener is a BaseActivity; otherwise the weak
        // reference is empty. The view is logged only when a name comes back.
        viewerPresenter?.let { p -> p.getScreenNameForActivity(WeakReference(viewerListenerRef?.get() as? BaseActivity))?.let { p.logScreenView(it) } }

        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // ダウンロード中は、戻るボタン無効
                if (downloadController?.isDownloading() == true) {
                    Log.v("Unable to move while downloading.")
                } else {
                    viewerPresenter?.logBookFinish()
                    finish()
                }
            }
        }
        onBackPressedDispatcher.addCallback(callback)

        val maskView = findViewById<View>(R.id.bookEndOfReadView_maskView)
        // Keeps key focus off the end-of-read mask, even while the mask is visible.
        maskView.setFocusable(false)
    }

    /**
     * Teardown order: stop the render polling, detach the download listener, close the book in the
     * view, clear it (deleting broken data), release book and cache, and finally dismiss any open
     * dialogs.
     */
    override fun onDestroy() {
        super.onDestroy()

        // 読み込み完了待ちを停止
        handler?.removeCallbacksAndMessages(null)
        handler = null

        // ダウンロードを中断
        viewerPresenter?.detachListener()
        // ビューア終了
        pageView?.closeBook()
        clearBook()

        viewerPresenter?.releaseBook()
        viewerPresenter?.releaseBookCache()

        // On the main thread, runOnUiThread runs the block at once, so both dialogs are gone
        // before onDestroy returns.
        runOnUiThread(object : Runnable {
            override fun run() {
                if (currentDialog != null) {
                    currentDialog!!.dismiss()
                    currentDialog = null
                }

                if (downloadCancelDialog != null) {
                    downloadCancelDialog!!.dismiss()
                    downloadCancelDialog = null
                }
            }
        })

    }

    override fun onResume() {
        super.onResume()
        // A null controller gives null and skips the block. The bars are re-hidden only on API 29
        // and lower, and only while the menu is hidden.
        val isMenuVisible = viewerController?.isViewerVisible()
        if (isMenuVisible != null && !isMenuVisible) {
            if (Build.VERSION.SDK_INT <= 29) {
                setSystemBarsVisible(false)
            }
        }
        viewerPresenter?.resumeBook()

    }

    // 表示中のページを控え、onResume でそのページに戻る
    override fun onPause() {
        super.onPause()
        // The presenter records the page on screen so that resumeBook in onResume can go back to
        // it.
        viewerPresenter?.pauseBook()
    }

    override fun onStart() {
        super.onStart()

        // prepareBookActivity reads isStopped; while it is true, a next-book request only resumes
        // the viewer.
        isStopped = false
        pageView?.refreshPageStatuses()
        // Registered in onStart and removed in onStop, so the pause-on-background callback is
        // active only while the screen is started.
        registerBackgroundObserver()

        viewerPresenter?.resumeViewer()
    }

    override fun onStop() {
        super.onStop()

        isStopped = true
        pageView?.onPause()
        unregisterBackgroundObserver()
    }

    /**
     * Every key is logged first. Without a presenter, the method returns false and skips super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        keyEventLogger.log(keyCode, "Viewer")
        val presenter = viewerPresenter ?: return false
        when (keyCode) {
            // Both keys go through the overridden finish, so history is saved as on back.
            KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ESCAPE -> finish()
            KeyEvent.KEYCODE_MOVE_HOME -> {
                // HOME and END do nothing while the end-of-read view is up, and return false so
                // the key is not treated as handled.
                if (isEndOfReadViewShown()) {
                    return false
                }
                // HOME jumps to page 1 through the same movePage path as the slider.
                onPageSelected(1)
            }
            KeyEvent.KEYCODE_MOVE_END -> {
                if (isEndOfReadViewShown()) {
                    return false
                }
                val pageCount = presenter.getPageInfo().getTotalPages()
                // With an unknown total page count, END does nothing beyond calling super.
                if (pageCount != null) {
                    onPageSelected(pageCount)
                }
            }
            else -> presenter.onKeyDown(keyCode)
        }
        return super.onKeyDown(keyCode, event)
    }
    //endregion

    //region 公開

    /**
     * 画面を閉じる
     */
    fun closeViewer(systemNote : String?) {
        // History is saved and the listener notified before finishing, while the presenter still
        // holds the position.
        viewerPresenter?.saveReadingHistory()

        viewerListenerRef?.get()?.onViewerClosed(systemNote)

        viewerPresenter?.notifyBookHidden()
        viewerPresenter?.pauseDownloads()

        // super.finish avoids re-entering the overridden finish, which would call closeViewer
        // again.
        super.finish()

        // Below API 34, the fade is set with overridePendingTransition and is skipped when
        // animations are disabled in the app settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (!AnimationSettings.getInstance().isAnimationDisabled()) {
                //必ずfinish直後に処理を書く
                overridePendingTransition(R.anim.fade_in_enter, R.anim.fade_out_exit)
            }
        }

        // The task queue is cleared after finish has been requested.
        viewerPresenter?.clearTaskQueue()

    }

    /**
     * 次の本を起動する前にビューアを終了させる
     */
    fun finishViewerSession() {
        viewerPresenter?.saveReadingHistory()
        viewerPresenter?.notifyBookHidden()
        viewerPresenter?.clearTaskQueue()
    }

    fun sendBackEvent() {
        viewerPresenter?.logBookFinish()
    }

    override fun sendMenuCloseEvent() {
        viewerPresenter?.logBookCloseEvent()
    }

    fun sendScreenLog(screenName: String) {
        viewerPresenter?.logScreenView(screenName)
    }

    /**
     * Loads another book and replaces this screen with it. While stopped, the request only resumes
     * the viewer and loads nothing. On success the session is closed, the new screen is started
     * (faded unless animations are off) and super.finish skips closeViewer, so the listener is not
     * told that the viewer closed. On failure the progress is hidden, an error dialog is shown,
     * the opening flag is cleared and the viewer resumes.
     */
    override fun prepareBookActivity(bookId: String) {
        runOnUiThread(Runnable {
            if (isStopped) {
                viewerPresenter?.resumeViewer()
                return@Runnable
            }

            showLoadingProgress()
            BookLoader(bookId).load(
                this@BookActivity,
                { intent ->
                    finishViewerSession()
                    if (AnimationSettings.getInstance().isAnimationDisabled()) {
                        startActivity(intent)
                    } else {
                        val options =
                            ActivityOptions.makeCustomAnimation(this@BookActivity, R.anim.fade_in_enter, R.anim.fade_out_exit)
                        startActivity(intent, options.toBundle())
                    }
                    super@BookActivity.finish()
                    Unit
                },
                {
                        error ->
                    dismissLoadingProgress()
                    onDownloadError(error)
                    viewerPresenter?.clearOpeningFlag()
                    viewerPresenter?.resumeViewer()
                    Unit
                },
                viewerListenerRef?.get())
        })
    }

    /**
     * 本の読み込みが完了するまで 500ms 間隔で確認し、完了したらメニューを表示する
     */
    fun waitForRendering() {
        // A non-null handler means a polling loop is already running, so repeated calls do not
        // start a second one. The first check is posted at once and later ones every 500 ms.
        if (handler == null) {
            handler = Handler(Looper.getMainLooper())
            val checker: Runnable = object : Runnable {
                override fun run() {
                    if (isBookLoaded()) {
                        viewerPresenter?.logBookReady()
                        // The handler uses the main looper, so this block runs immediately.
                        runOnUiThread(Runnable {
                            viewerController?.onRefreshRequested()
                            viewerController?.postOrientationLayout()
                        })
                        // Clearing the field afterwards lets a later call start a fresh polling
                        // loop.
                        viewerPresenter?.scheduleBookCheck()
                        // 処理完了
                        handler = null
                    } else {
                        // Polling continues until isBookLoaded returns true or the activity is
                        // destroyed; a book that loads
                        // after 1.2 s is seen on the check at 1500 ms, the fourth check, counting
                        // the one at 0 ms.
                        handler?.postDelayed(this, 500)
                    }
                }
            }
            handler?.post(checker)
        }
    }

    private fun isBookLoaded(): Boolean {
        // Counts as not loaded when there is no presenter, so polling keeps going.
        return viewerPresenter?.isLoadingComplete() ?: false
    }


    //endregion

    //region 画面構成
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The controller is re-laid out for the new configuration only while the menu is visible.
        // A hidden menu is laid out when it is next shown.
        if (viewerController?.isViewerVisible() == true) {
            viewerController?.postOrientationLayout()
        }
    }

    /**
     * 終端表示中かどうか
     */
    override fun isEndOfReadViewShown(): Boolean {
        // The end-of-read view counts as shown exactly while its container has children.
        // showEndOfReadView inflates into it and hideEndOfReadView empties it.
        val groupEndOfRead: ViewGroup = findViewById<ConstraintLayout>(R.id.endOfReadView)
        return (groupEndOfRead.childCount > 0)
    }
    //endregion

    //region ステータスバー
    /**
     * ステータスバー 表示設定
     */
    fun setSystemBarsVisible(visible : Boolean) {
        // In multi-window mode the bars are always shown, whatever is requested. Both branches
        // keep swipe-to-reveal transient bars.
        val rootView : FrameLayout= findViewById(R.id.bookPageView)

        val isInMultiWindowMode: Boolean = isInMultiWindowMode
        // On API 28 and above, short-edges cutout mode is applied to the window attributes on
        // every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val windowsAttr: WindowManager.LayoutParams = window.attributes
            WindowCutoutHelper.setLayoutInDisplayCutoutMode(windowsAttr, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        }

        if (visible || isInMultiWindowMode) {
            val wic = WindowInsetsControllerCompat(window, rootView)
            wic.show(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.statusBars())
            wic.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            val wic = WindowInsetsControllerCompat(window, rootView)
            wic.hide(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.statusBars())
            wic.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    // バックグラウンド遷移の監視を登録
    fun registerBackgroundObserver() {
        // The observer is keyed by this activity, so unregisterBackgroundObserver removes exactly
        // this callback. Going to the background pauses the viewer.
        MyApplication.getInstance().addBackgroundObserver(this, { viewerPresenter?.pauseViewer() })
    }
    // バックグラウンド遷移の監視を解除
    fun unregisterBackgroundObserver() {
        MyApplication.getInstance().removeBackgroundObserver(this)
    }

    //endregion

    //region 本 終端表示
    /**
     * 終端表示 設定
     */
    fun showEndOfReadView() {
        // コンテンツ表示等のタップアクションを無効にするためのマスク画面
        val maskView = findViewById<View>(R.id.bookEndOfReadView_maskView)
        // The visible mask with an empty click listener consumes taps, so the page view underneath
        // gets none while the end-of-read view is up. The mask is shown even on repeat calls that
        // return early below.
        maskView.setVisibility(View.VISIBLE)
        maskView.setOnClickListener(View.OnClickListener { view: View? -> })

        val groupEndOfRead: ConstraintLayout = findViewById(R.id.endOfReadView)
        // Inflation happens only once per showing. hideEndOfReadView empties the container, so the
        // next call inflates again.
        if (groupEndOfRead.getChildCount() > 0) {
            return  // 初期化済みの場合は何もしない
        }

        // インフレート
        val view: View = inflateView(layoutInflater, R.layout.viewgroup_end_of_read, groupEndOfRead)
        val endOfReadEndButton: Button = view.findViewById(R.id.endOfReadEndButton)
        // Close only hides the end-of-read view and keeps reading. Back closes the whole viewer as
        // a completed read.
        endOfReadEndButton.setOnClickListener(View.OnClickListener { clickedView: View? ->
            viewerPresenter?.logLastPageScreen("Close")
            hideEndOfReadView()
        })

        val endOfReadBackButton: Button = view.findViewById(R.id.endOfReadBackButton)
        endOfReadBackButton.setOnClickListener(View.OnClickListener { clickedView: View? ->
            viewerPresenter?.logLastPageScreen("ViewerEnd")
            closeViewerFromEndOfRead()
        })

        val presenter = viewerPresenter
        // Without a presenter, the buttons work but no recommendation is bound.
        if (presenter == null) {
            return
        }

        // 終端用レコメンド
        val endOfReadRecommendationInfo = presenter.getEndOfReadRecommendation()
        // The recommendation block and its log entry appear only when the presenter supplies a
        // recommendation.
        if (endOfReadRecommendationInfo != null) {
            val endOfReadView: EndOfReadViewGroup = view.findViewById(R.id.bookEndOfReadView)
            endOfReadView.bindReadEnd(endOfReadRecommendationInfo, this)
            viewerPresenter?.logScreenView("Viewer_sample_end_modal")
        }
    }

    /**
     * 終端表示 非表示
     */
    fun hideEndOfReadView() {
        // The mask goes away first so page taps work again. Emptying the container makes
        // isEndOfReadViewShown false.
        findViewById<View>(R.id.bookEndOfReadView_maskView).visibility = View.GONE

        val groupEndOfRead = findViewById<ConstraintLayout>(R.id.endOfReadView)
        if (groupEndOfRead.childCount > 0) {
            groupEndOfRead.removeAllViews()
        }
    }
    //endregion

    //region 閉じる、終了

    // 終端表示から画面を閉じる
    fun closeViewerFromEndOfRead() {
        // Same sequence as closeViewer, but the book is first logged as completed and the listener
        // gets a null note.
        viewerPresenter?.logBookCompleted()
        viewerPresenter?.saveReadingHistory()

        viewerListenerRef?.get()?.onViewerClosed(null)

        viewerPresenter?.notifyBookHidden()

        viewerPresenter?.pauseDownloads()

        // super.finish for the same reason as in closeViewer.
        super.finish()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (!AnimationSettings.getInstance().isAnimationDisabled()) {
                //必ずfinish直後に処理を書く
                overridePendingTransition(R.anim.fade_in_enter, R.anim.fade_out_exit)
            }
        }
        viewerPresenter?.clearTaskQueue()

    }

    override fun finish() {
        // Every finish() call, from back, keys or dialogs, saves history and notifies the listener
        // through closeViewer. Paths that must skip that call super.finish.
        closeViewer(null)
    }

    /**
     * 表示中の本を解放する
     */
    fun clearBook() {
        // Opening null clears the view before the presenter frees the book resources.
        pageView?.openBook(null, null)
        viewerPresenter?.releaseBookResources()
        // bookDataInvalid is set only by onViewerError for broken book data.
        if (bookDataInvalid) {
            // 壊れた本データを削除
            viewerPresenter?.deleteBook()
        }
    }

    //endregion

    //region レスポンス 処理
    //region タップ 実装
    override fun onTapped(tapEvent: TapListener.TapEvent) {
        // Internal and external links open only when the tap carries a URI; a link tap without one
        // does nothing. Every other target goes through handlePageTap.
        runOnUiThread {
            val link = tapEvent.getUri()

            when (tapEvent.getTargetType()) {
                TapListener.TapTargetType.INTERNAL_LINK,
                TapListener.TapTargetType.EXTERNAL_LINK -> if (link != null) {
                    openLink(link)
                }

                else -> {
                    handlePageTap(tapEvent)
                }
            }
        }
    }


    override fun onLongPressed(tapEvent: TapListener.TapEvent) {
        runOnUiThread{
            Log.v("onLongPress")
        }
    }

    override fun onDoubleTapped(tapEvent: TapListener.TapEvent) {
        runOnUiThread{
            Log.v("onDoubleTap")
            val presenter = viewerPresenter ?: return@runOnUiThread
            // A double tap is passed to the presenter as a scroll request at the tapped screen
            // coordinates.
            presenter.onScroll(tapEvent.getScreenX(), tapEvent.getScreenY())
        }
    }

    override fun onPageSelected(page: Int) {
        // Page numbers go through unchanged; HOME passes 1 and END passes the total count.
        movePage(page)
    }

    /**
     * リンクを開く
     */
    fun openLink(uri: Uri) {
        val presenter = viewerPresenter ?: return
        // Only success is handled here, by refreshing the slider to the new position after the
        // jump.
        presenter.openLink(uri, this) {
            Log.v("internal link jump success")
            viewerController?.postPageSliderRefresh()
            Unit
        }
    }

    /**
     * タップ位置からメニュー表示またはページ送りを行う
     */
    fun handlePageTap(tapEvent: TapListener.TapEvent) {
        // Returns early without a presenter or controller. Centre and top taps refresh the
        // controller layout. Each edge closes a visible menu first and then moves to the neighbour
        // page with the same name, leaving the presenter to decide whether that side is forward or
        // back.
        val presenter = viewerPresenter ?: return
        val tapArea = getTapArea(pageView?.width, pageView?.height, tapEvent.getScreenX(), tapEvent.getScreenY())
        val controller = viewerController ?: return
        when (tapArea) {
            TapArea.CENTER, TapArea.TOP -> viewerController?.postLayoutRefresh()

            TapArea.LEFT -> {
                if (controller.isViewerVisible()) {
                    controller.onReset()
                }
                presenter.moveToNeighborPage(PageNeighbor.LEFT)
            }

            TapArea.RIGHT -> {
                if (controller.isViewerVisible()) {
                    controller.onReset()
                }
                presenter.moveToNeighborPage(PageNeighbor.RIGHT)
            }

            TapArea.UP -> {
                if (controller.isViewerVisible()) {
                    controller.onReset()
                }
                presenter.moveToNeighborPage(PageNeighbor.UP)
            }

            TapArea.DOWN -> {
                if (controller.isViewerVisible()) {
                    controller.onReset()
                }
                presenter.moveToNeighborPage(PageNeighbor.DOWN)
            }
        }
    }

    /**
     * タップ位置から操作領域を判定する
     */
    fun getTapArea(width: Int?, height: Int?, x: Float, y: Float): TapArea {
        // Returns CENTER when there is no presenter or when tap paging is disabled in the book
        // settings, so every tap then behaves like a centre tap.
        val presenter = viewerPresenter ?: return TapArea.CENTER
        if (presenter.getBookSettings().isTapPagingDisabled()) {
            return TapArea.CENTER
        }
        ContextUtils.isPortraitFixPortraitIfMultiWindow(this)
        val direction = presenter.getNavigationState().direction()
        val density = resources.displayMetrics.density
        // Left-to-right and right-to-left books split taps by width using x and y. Top-to-bottom
        // books split by height using y only. Both receive the constant 44.0f and the screen
        // density.
        return when (direction) {
            PageDirection.LEFT_TO_RIGHT,
            PageDirection.RIGHT_TO_LEFT -> TapArea.fromHorizontalTap(width, x, y, 44.0f, density)

            PageDirection.TOP_TO_BOTTOM -> TapArea.fromVerticalTap(height, y, 44.0f, density)
        }
    }

    //endregion

    //region ページ変更 実装
    override fun onPageChanged(event: PageChangeListener.PageChangeEvent) {
        runOnUiThread(Runnable {
            // The controller's page index follows the page view so the slider shows the current
            // page.
            viewerController?.setCurrentPageIndex(event.getNewPageNumber())
        })
    }
    //endregion

    //region 終端 実装

    override fun onEndOfReadRequested() {
        runOnUiThread{
            // The page view asks for the end-of-read view here; onVisibilityChanged shows it the
            // same way.
            showEndOfReadView()
        }
    }

    //endregion

    //region 目次 実装
    override fun showSeriesDetail() {
        runOnUiThread{
            viewerPresenter?.logBookDetail()
            // 巻情報詳細の情報を取得
            var book : BookSeriesInfo? = null
            // The series detail extra is added only when the presenter returns info; the detail
            // screen is still opened without it.
            book = viewerPresenter?.getSeriesDetailInfo()

            val intent = Intent(this, BookSeriesDetailActivity::class.java)
            if (book != null) {
                intent.putExtra("bookSeriesDetailInfo", book)
            }
            // The presenter reaches the detail screen through a static setter rather than the
            // Intent, so it must be set before startActivity.
            BookSeriesDetailActivity.setViewerPresenter(viewerPresenter)
            startActivity(intent)
        }
    }

    override fun showComicToc(bookComicToc: BookComicToc) {
        runOnUiThread(Runnable{
            val title = bookComicToc.getTitle()
            // The cast requires getTocItems to return a HashMap; any other Map type throws
            // ClassCastException here. showToc copies its map into a HashMap for this reason.
            val tocItem = bookComicToc.getTocItems() as HashMap<*, *>
            val intent = BookComicTocActivity.createIntent(this@BookActivity, this@BookActivity)
            intent.putExtra("bookComicTocTitle", title)
            intent.putExtra("bookComicTocItem", tocItem)
            // The presenter is staged statically on the contents screen before it starts, as with
            // the detail screen.
            BookComicTocActivity.stagePresenter(viewerPresenter)
            startActivity(intent)
        })
    }

    /**
     * 目次を開く。リフローは章の一覧、それ以外はコミックの目次（目次の行は画像を表示しないので、
     * サムネイルは空のまま渡す）
     */
    fun showToc() {
        val presenter = viewerPresenter ?: return
        val toc = presenter.getTocList()
        // A null contents title becomes an empty string.
        val title = toc.tocTitleString ?: ""
        if (presenter.getDisplayMode() == ContentType.REFLOW) {
            showLightNovelToc(BookLightNovelToc(title, toc.chapters))
        } else {
            // For example, three chapters give a three-entry map, each chapter pointing to an
            // empty thumbnail.
            showComicToc(BookComicToc(title, HashMap(toc.chapters.associateWith { BookTocThumbnail(ByteArray(0)) })))
        }
    }

    override fun showLightNovelToc(bookLightNovelToc: BookLightNovelToc) {
        runOnUiThread(Runnable {
            val title = bookLightNovelToc.getTitle()
            val tocInfo = bookLightNovelToc.getTocItems()

            val intent = BookLightNovelTocActivity.createIntent(this@BookActivity, this@BookActivity)
            intent.putExtra("bookLightNovelTocTitle", title)
            intent.putExtra("bookLightNovelTocItem", tocInfo)

            // The presenter is handed over statically before startActivity, as for the comic
            // contents.
            BookLightNovelTocActivity.setPendingPresenter(viewerPresenter)
            startActivity(intent)
        })
    }

    /**
     * The caller's success callback runs before the slider refresh. The page-change log is written
     * when the move is requested, not after it succeeds.
     */
    override fun moveToTocItem(bookTocItem: BookTocItem, successCallback: Function0<Unit>, errorCallback: Function0<Unit>) {
        runOnUiThread(Runnable{
            if (viewerPresenter == null) {
                return@Runnable
            }
            viewerPresenter?.navigateToTocItem(bookTocItem , { successCallback.invoke(); viewerController?.postPageSliderRefresh() }, { errorCallback.invoke() } )

            viewerPresenter?.logBookPageChange();
        })
    }

    override fun jumpToTocItem(bookTocItem: BookTocItem, successCallback: Function0<Unit>, errorCallback: Function0<Unit>) {
        runOnUiThread(Runnable{
            if (viewerPresenter == null) {
                return@Runnable
            }
            // Behaves exactly like moveToTocItem.
            viewerPresenter?.navigateToTocItem(bookTocItem , { successCallback.invoke(); viewerController?.postPageSliderRefresh() }, { errorCallback.invoke() } )
            viewerPresenter?.logBookPageChange()
        })
    }
    //endregion

    //region StateListener 実装
    override fun showLeaveConfirmationDialog(volumeDetailSalesUrl: String) {
        // The dialog is built on the calling thread and shown on the UI thread. Unlike the error
        // dialogs, it does not check for an already-showing dialog, and it replaces currentDialog.
        val dialogBuilder = DialogBuilder(this)
        val title = getString(R.string.book_leave_confirmation_dialog_title)
        val ok = getString(R.string.book_leave_confirmation_dialog_button_ok)
        val cancel = getString(R.string.book_leave_confirmation_dialog_button_cancel)
        dialogBuilder.setMessage(title)
            .setPositiveButton(ok, DialogInterface.OnClickListener{ dialog, which ->
                closeViewer(volumeDetailSalesUrl)
                viewerPresenter?.logBookOperation("ViewerLeaveConfirmDialogOK")
            })
            .setNegativeButton(cancel,DialogInterface.OnClickListener{ dialog, which ->
                viewerPresenter?.logBookOperation("ViewerLeaveConfirmDialogCancel") })

        runOnUiThread(Runnable{
            val alert= dialogBuilder.create()
            currentDialog  = alert
            DialogWrapper(alert).showDialogOn(this)
            viewerPresenter?.logScreenView("Viewer_withdrawal_modal")
        })
    }

    /**
     * hideWaiting and showWaiting toggle the decor overlay. The loading progress below uses the
     * separate content overlay.
     */
    fun hideWaiting() {
        runOnUiThread(Runnable{ if (viewerController == null) {
            return@Runnable
        }
            viewerController!!.postDecorOverlayVisibility(false)})
    }

    override fun onFontSizeChanged(changeSize: FontSizeStep) {
        // Without a presenter the size change is ignored.
        runOnUiThread(Runnable {  if (viewerPresenter == null) {
            return@Runnable // 正常に本読み画面を開いてなければ何もしない
        }
            viewerPresenter!!.applyFontSize(changeSize)

        }
        )}


    fun showWaiting() {
        runOnUiThread(
            {  if (viewerController == null) {
                return@runOnUiThread
            }
                viewerController!!.postDecorOverlayVisibility(true)
            }
        )
    }

    override fun showLoadingProgress() {
        runOnUiThread(
            {
                viewerController?.postContentOverlayVisibility(true)
            }
        )
    }

    override fun dismissLoadingProgress() {
        runOnUiThread(
            {  if (viewerController == null) {
                return@runOnUiThread
            }
                viewerController!!.postContentOverlayVisibility(false)
            }
        )
    }

    /**
     * The guide appears only while the controller is marked transitioning.
     */
    fun showPageDirectionGuideIfNeeded() {
        val controller = viewerController
        if (controller == null) {
            return
        }
        if (controller.isTransitioning()) {
            showPageDirectionGuide()
        }
    }

    override fun openAdjacentVolume(previous: Boolean) {
        runOnUiThread{
            // Paging is turned off while the adjacent volume loads. The expired toast, the no-data
            // toast, the download error path and the cancel dialog's OK turn it back on.
            setPagingEnabled(false)
            viewerPresenter?.openBook(previous)
        }

    }

    override fun onEnabledChanged(enabled: Boolean) {
        runOnUiThread{
            Log.v("onStartOfBook")
        }
    }

    fun onMenuVisibilityChanged(visible: Boolean) {
        // Only forwards the visibility to the controller; the system bars are changed separately
        // through setSystemBarsVisible.
        viewerController?.postControllerVisibility(visible)
    }
    override fun onLineSpacingChanged(changeLineSpacing: LineSpacingMode) {
        runOnUiThread(Runnable { if (viewerPresenter == null) {
            return@Runnable// 正常に本読み画面を開いてなければ何もしない
        }
            viewerPresenter?.applyLineSpacing(changeLineSpacing)
            viewerPresenter?.applyLineSpacing(changeLineSpacing) })
    }

    // The reader tells of its reloads: the loading progress shows while it runs, and an error
    // offers a retry.
    override fun onLoadStarted() = showLoadingProgress()

    override fun onLoadFinished() = dismissLoadingProgress()

    override fun onError(error: DaniMeError) = showRetryDialog(error)

    /**
     * Forwards a request error to the presenter's error reporting without showing anything.
     */
    override fun reportError(bookRequestError: DaniMeError) {
        viewerPresenter?.reportBookError(bookRequestError)
    }

    override fun sendErrorRetryLog(errorCode: String) {
        viewerPresenter?.logBookError(errorCode)
    }

    override fun sendErrorScreenLog(screenName: String, errorCode: String) {
        viewerPresenter?.logScreenError(screenName, errorCode)
    }

    /**
     * Starts the download of the given book through the presenter. End-of-read transitions use it
     * for the next volume.
     */
    fun openBook(bookId: String) {
        runOnUiThread(Runnable { if (viewerPresenter == null) {
            return@Runnable
        }
            viewerPresenter?.startDownload(bookId) })
    }

    fun showExpiredToast() {
        runOnUiThread(Runnable {
            // The application context is passed to Toast.makeText. Paging is re-enabled because
            // the book that was requested will not open.
            Toast.makeText(
                MyApplication.getInstance(),
                getString(R.string.book_toast_message_expired), Toast.LENGTH_LONG
            ).show()
            setPagingEnabled(true)
        }
        )
    }

    override fun onThemeChanged(changeTheme: AppTheme) {
        runOnUiThread(Runnable{
            // The theme is applied and then logged; nothing happens without a presenter.
            val presenter = viewerPresenter ?: return@Runnable
            presenter.applyThemeChange(changeTheme)
            presenter.logThemeChange(changeTheme)
        })
    }

    override fun showNoDataToast() {
        runOnUiThread(Runnable {
            Toast.makeText(
                MyApplication.getInstance(),
                this.getString(R.string.book_toast_message_no_data), Toast.LENGTH_LONG
            ).show()
            setPagingEnabled(true)
        })
    }

    override fun setFinishOnDismiss(finish: Boolean) {
        // The flag stays as set; showMessageDialog reads it when its dialog is dismissed.
        finishOnDismiss = finish
    }

    override fun showUnavailableDialog() {
        showMessageDialog(R.string.book_dialog_message_unavailable)
    }

    override fun showOfflineLimitDialog() {
        showMessageDialog(R.string.book_dialog_message_offline_limit)
    }

    /**
     * メッセージだけのダイアログ。閉じた時に setFinishOnDismiss(true) されていれば画面も閉じる
     */
    private fun showMessageDialog(messageId: Int) {
        runOnUiThread(Runnable {
            // Skipped while another dialog is showing or the activity is finishing. The dismiss
            // listener reads finishOnDismiss at dismissal, not at creation.
            if ((currentDialog != null && currentDialog!!.isShowing) || this.isFinishing()) {
                return@Runnable
            }
            val alert = DialogBuilder(this@BookActivity)
                .setMessage(messageId)
                .setPositiveButton(R.string.button_ok, null)
                .setOnDismissListener { if (finishOnDismiss) finish() }
                .create()
            currentDialog = alert
            DialogWrapper(alert).showDialogOn(this@BookActivity)
        })
    }

    /** 最初か最後のページを表示しているかどうか */
    override fun isPageBoundary(): Boolean {
        // True when either direction is blocked. A single-page book is therefore always at a
        // boundary, and with no presenter the answer is false.
        val presenter = viewerPresenter ?: return false
        return !presenter.canMoveBackward() || !presenter.canMoveForward()
    }

    override fun updatePageInfo(pageInfo: BookPageNavigator) {
        // Both updates only refresh the slider from the controller's own state.
        runOnUiThread { viewerController?.postPageSliderRefresh() }
    }

    override fun updateAnimationController(animationController: AnimationController) {
        runOnUiThread { viewerController?.postPageSliderRefresh() }
    }

    override fun onLoadCanceled() {
        // The reader reports a cancelled load by asking the user to confirm stopping the download.
        runOnUiThread(Runnable{
            //ダウンロードの中断要求のダイアログを表示する。
            showDownloadCancelDialog()
        })
    }

    override fun updateProgressCircle(numerator: Int, denominator: Int) {
        runOnUiThread(Runnable{
            // For example, 3 and 10 are passed through to the progress display unchanged. The call
            // does nothing when no progress controller has been created.
            downloadController?.updateProgress(numerator, denominator);
        })
    }


    fun setPagingEnabled(enabled: Boolean) {
        // Paging is switched by changing the controller's visibility.
        runOnUiThread(Runnable{
            viewerController?.postControllerVisibility(enabled)})
    }

    fun onFirstPageDisplayed() {
        runOnUiThread {
            val presenter = viewerPresenter

            if (presenter == null) {
                return@runOnUiThread
            }

            // The guide logic applies only on the first page, where moving backward is impossible:
            // a transitioning controller shows the guide, otherwise the flag is set to false.
            if (!presenter.canMoveBackward()) {
                if (viewerController?.isTransitioning() == true) {
                    showPageDirectionGuide()
                } else {
                    viewerController?.setTransitioning(false)
                }
            }
            // The book is reported as shown before the current page is shown.
            presenter.notifyBookShown()
            presenter.showCurrentPage()
        }
    }

    override fun onViewerMenuShown() {
        runOnUiThread(Runnable {
            // Opening the menu logs the settings screen and re-shows the current page.
            viewerPresenter?.logBookSettings()
            viewerPresenter?.showCurrentPage()
        })
    }

    fun onMenuClosed() {
        runOnUiThread(Runnable {
            viewerController?.postHideAllLayouts()
        })
    }
    //endregion

    // ダウンロード状態 実装
    override fun hideDownloadProgress() {
        runOnUiThread(Runnable {
            // The progress is hidden, but downloadController keeps its instance.
            downloadController?.hide()
            viewerController?.postLayoutRefresh()
        })
    }

    override fun hideDownloadCancelDialog() {
        runOnUiThread(Runnable {
            if (downloadCancelDialog != null) {
                downloadCancelDialog!!.dismiss()
                downloadCancelDialog = null
            }
        })
    }

    fun onDownloadError(requestError: DaniMeError) {
        runOnUiThread(
            Runnable {
                Log.e("SingleDownload Error: " + requestError.errorCode)
                // Session expiry is saved before the dialog, so screens opened afterwards read the
                // reset member type.
                if (requestError.isSessionExpired) {
                    // An expired session resets the stored member type to 0 before the dialog is
                    // shown.
                    MemberTypeUtil.saveMemberType(MyApplication.getInstance(), 0)
                }
                showRequestErrorDialog(requestError)
                // Paging comes back after any download error, because the requested book did not
                // open.
                setPagingEnabled(true)
            }
        )
    }

    override fun showDownloadProgress() {
        // The decor view is read on the calling thread. Each call creates and shows a new progress
        // controller attached to it, with this activity as its listener.
        val viewGroup = window.decorView as ViewGroup
        runOnUiThread(Runnable {
            val factory = DownloadControllerFactory()
            downloadController =
                factory.create(this, viewGroup)
            downloadController?.setListener(this)
            downloadController?.show()
            viewerController?.postLayoutRefresh()
        })
    }

    //endregion

    //region Override 実装
    override fun onPageSliding(page: Int) {
        // The slider position is forwarded to the controller while the slider is dragged.
        viewerController?.setPageCount(page)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        runOnUiThread(Runnable{
            Log.v("onEndOfBook")
            // Shows the end-of-read view in the same way as onEndOfReadRequested.
            showEndOfReadView()
        })
    }

    override fun dismissEndOfReadView() {
        // Runs on the caller's thread; closeEndOfReadView posts the same call to the UI thread.
        hideEndOfReadView() // 次巻表示を閉じる
    }

    override fun closeEndOfReadView (){
        runOnUiThread(Runnable { hideEndOfReadView() })
    }

    override fun onEndOfReadTransition(endOfReadTransitionInfo: BookRecommendation) {
        val nextBookId = endOfReadTransitionInfo.getNextBookId()
        val externalLink = endOfReadTransitionInfo.getExternalUrl()

        // A next book id takes priority: the end-of-read view closes and that book's download
        // starts.
        if (nextBookId != null) {
            runOnUiThread {
                viewerPresenter?.logLastPageScreen("Viewer")
                hideEndOfReadView() // 次巻表示を閉じる
                openBook(nextBookId)
            }
            return
        }
        // Without a next id, an external link closes the viewer and passes the link to the
        // listener. With neither, nothing happens.
        if (externalLink != null) {
            // 外部リンク処理（webView）
            runOnUiThread {
                viewerPresenter?.logLastPageScreen("WebView")
                closeViewer(externalLink)
            }
        }
    }

    override fun onViewerError(error: ViewerError) {
        runOnUiThread(
            Runnable { // ライブラリのエラー種別（序数）に応じて理由とメッセージを決める
                var messageId: Int? = R.string.dialog_message_error_viewer_error_has_occurred
                var reason: ErrorReason? = null
                // The mapping depends on the declaration order of the library's error enum, so a
                // reordered enum would shift it. Ordinals 2, 4, 5, 6, 7, 10, 11 and 12 mark the
                // book data broken, so clearBook deletes it on destroy. Ordinals 0, 1, 3, 8, 13
                // and 15 keep the data. For example, ordinal 4 gives BrokenFile, sets
                // bookDataInvalid, and reports the error with the generic message.
                when (error.errorType.ordinal) {
                    5 -> {
                        reason = ErrorReason.InvalidBookDataBecauseOfBrokenContainer
                        bookDataInvalid = true
                    }

                    4 -> {
                        reason = ErrorReason.InvalidBookDataBecauseOfBrokenFile
                        bookDataInvalid = true
                    }

                    7 -> {
                        reason = ErrorReason.InvalidBookDataBecauseOfBrokenNavigationDocument
                        bookDataInvalid = true
                    }

                    6 -> {
                        reason = ErrorReason.InvalidBookDataBecauseOfBrokenOpf
                        bookDataInvalid = true
                    }

                    12 -> {
                        reason = ErrorReason.InvalidBookDataBecauseOfFileNotFound
                        bookDataInvalid = true
                    }

                    10 -> {
                        reason = ErrorReason.InvalidBookDataBecauseOfNoPage
                        bookDataInvalid = true
                    }

                    2 -> {
                        reason = ErrorReason.InvalidBookDataBecauseOfOpenFailed
                        bookDataInvalid = true
                    }

                    11 -> {
                        reason = ErrorReason.InvalidBookDataBecauseOfUnknownFileFormat
                        bookDataInvalid = true
                    }

                    3 -> {
                        reason = ErrorReason.InvalidAppBecauseOfFrameTerminated
                    }

                    13 -> {
                        reason = ErrorReason.InvalidAppBecauseOfImageDecodingFailed
                        // Only this case replaces the generic viewer message.
                        messageId = R.string.dialog_message_error_viewer_error_image_decoding_failed
                    }

                    1 -> {
                        reason = ErrorReason.InvalidAppBecauseOfInternalError
                    }

                    8 -> {
                        reason = ErrorReason.InvalidAppBecauseOfJniIoException
                    }

                    15 -> reason = ErrorReason.InvalidAppBecauseOfOtherError

                    0 -> {
                        reason = ErrorReason.InvalidAppBecauseOfOutOfMemory
                    }

                    9 -> {
                        // Ordinals 9 and 14 are only logged: with both values null, no report and
                        // no dialog follow.
                        Log.v("failed invalid cfi position : INVALID_CFI")
                        messageId = null
                        reason = null
                    }

                    14 -> {
                        Log.v("need loading image : IO_ERROR_WHILE_LOADING_IMAGE")
                        messageId = null
                        reason = null
                    }

                    else -> {
                        // Any ordinal not listed gets the invalid-book-data message, but the data
                        // is not marked for deletion.
                        reason = ErrorReason.InvalidBookData
                        messageId = R.string.dialog_message_error_invalid_book_data
                    }
                }
                // Every case except the two log-only ones reaches this point. The report is sent
                // before the dialog, and dismissing that dialog closes the viewer.
                if (reason != null && messageId != null) {
                    val bookRequestError :DaniMeError =
                        DaniMeError(ErrorCategory2.BookReadingError, ErrorCategory.ViewerLibraryError, reason, messageId)
                    viewerPresenter?.reportBookError(bookRequestError)
                    showBookErrorDialog(bookRequestError)
                }
            }
        )
    }

    override fun onBackJumpTapped() {
        // Going back from a jump resumes the book and re-shows the current page.
        runOnUiThread(Runnable {viewerPresenter?.resumeBook()
            viewerPresenter?.showCurrentPage()})
    }
    //endregion

    //region 状態変更
    // ページ遷移
    fun movePage(quantity : Int) {
        runOnUiThread(Runnable {
            // The move is logged before the load. On success the slider is refreshed; on failure a
            // ViewerPageMoveFailed error is reported, a common error dialog is shown and the
            // controller is reset.
            viewerPresenter?.logPageMove(quantity)
            viewerPresenter?.loadTocPage(
                quantity,
                {
                    viewerController?.postPageSliderRefresh()
                    Unit
                },
                {
                    // ページ移動に失敗した場合
                    val dto: DaniMeError = DaniMeError(
                        ErrorCategory2.BookReadingError,
                        ErrorCategory.ViewerLibraryError,
                        ErrorReason.ViewerPageMoveFailed,
                        R.string.dialog_message_error_viewer_error_has_occurred
                    )
                    viewerPresenter?.reportBookError(dto)
                    showCommonErrorDialog(dto)
                    viewerController?.onReset()
                    Unit
                }
            )
        })
    }

    // ページ遷移ガイドを表示
    fun showPageDirectionGuide()  {
        // 空だったら生成
        val director: ConstraintLayout = findViewById(R.id.pageGuide)
        // The guide view is inflated once into the pageGuide container and then reused on later
        // calls.
        if (pageDirectionGuideView == null) {
            pageDirectionGuideView =
                inflateView(layoutInflater, R.layout.viewgroup_book_page_direction_guide_view, director)
                    .findViewById(R.id.book_page_direction_guide_view)
        }
        pageDirectionGuideView?.showGuide()
        // Marking the controller as transitioning makes showPageDirectionGuideIfNeeded and
        // onFirstPageDisplayed show the guide again.
        viewerController?.setTransitioning(true)
    }
    //endregion

    //region エラー


    /**
     * 汎用エラー
     */
    fun showCommonErrorDialog(requestError : DaniMeError) {
        // Skipped while another dialog is showing or the activity is finishing. The close button
        // only dismisses and leaves the viewer open.
        if ((currentDialog != null && currentDialog!!.isShowing) || this.isFinishing()) {
            Log.v("other dialog is already displayed. common error dialog is not displayed.")
            return
        }

        val builder = DialogBuilder(this)
        builder.setTitle(requestError.errorCode)
            .setMessage(requestError.message)
            .setPositiveButton(
                this.getString(R.string.book_error_dialog_button_close),
                null

            )
        runOnUiThread(Runnable {
            val alert = builder.create()
            currentDialog = alert
            DialogWrapper(alert).showDialogOn(this@BookActivity)
            viewerPresenter?.logScreenError("Viewer_error_modal", requestError.errorCode)
        })
    }

    /**
     * リトライ可能なエラーはリトライのダイアログ、それ以外はエラーダイアログを表示する
     */
    fun showRetryDialog(requestError : DaniMeError) {
        Log.v("book viewer load time performance monitoring cancel : show retry dialog")
        // Load-time monitoring is cancelled before either kind of dialog appears.
        ViewerLoadTimeMonitor().cancel()
        // Errors that retrying cannot cure, such as an expired session, a missing certificate
        // session id, an invalid license, end of sales, a rogue device or full storage, go to
        // onDownloadError instead.
        if (requestError.isSessionExpired || requestError.isEmptyCertificateSessionId || requestError.isInvalidLicense
            || requestError.isEndOfSales || requestError.isRogueDevice || requestError.isStorageFull) {
            onDownloadError(requestError)
        } else {
            runOnUiThread(Runnable {
                // ダイアログが表示されていなければ、リトライのダイアログを表示
                if ((currentDialog != null && currentDialog!!.isShowing) || this.isFinishing()) {
                    Log.v("other dialog is already displayed. retry dialog is not displayed.")
                    return@Runnable
                }
                val builder = DialogBuilder(this@BookActivity)
                builder.setTitle(requestError.errorCode).setMessage(requestError.message).setPositiveButton(
                    this.getString(
                        R.string.book_retry_dialog_button_retry
                    ), DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                        viewerPresenter?.logBookError(requestError.errorCode)
                        // Retry logs the error code and refreshes the book. Close, or cancelling
                        // the dialog, clears the opening flag so another book can be requested.
                        viewerPresenter?.refreshBook()
                    }).setNegativeButton(
                    this.getString(R.string.book_retry_dialog_button_close),
                    DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                        viewerPresenter?.clearOpeningFlag()
                    }).setOnCancelListener(
                    DialogInterface.OnCancelListener { dialog: DialogInterface? ->
                        viewerPresenter?.clearOpeningFlag()
                    }
                )
                currentDialog = builder.create()
                DialogWrapper(currentDialog!!).showDialogOn(this@BookActivity)
                viewerPresenter?.logScreenError("Viewer_retry_modal", requestError.errorCode);
            })
        }
    }

    /**
     * ダウンロード系エラー ダイアログ
     */
    private fun showRequestErrorDialog(requestError : DaniMeError) {
        // The error screen is logged even when the dialog is then skipped.
        viewerPresenter?.logScreenError("Viewer_error_modal", requestError.errorCode)
        if ((currentDialog != null && currentDialog!!.isShowing) || this.isFinishing()) {
            return
        }

        // 閲覧を続けられないエラーの場合はダイアログを閉じた時に画面も閉じる
        val builder = if (!requestError.isSessionExpired && !requestError.isEmptyCertificateSessionId
            && !requestError.isInvalidLicense) {
            requestError.createDialog(this, null) ?: return
        } else {
            requestError.createDialog(this) { dialog: DialogInterface? -> finish() } ?: return
        }

        runOnUiThread(Runnable {
            val alert = builder.create()
            currentDialog = alert
            DialogWrapper(alert).showDialogOn(this@BookActivity)
        })
    }

    /**
     * ビューア系エラー ダイアログ
     */
    private fun showBookErrorDialog(error : DaniMeError) {
        if ((currentDialog != null && currentDialog!!.isShowing) || this.isFinishing()) {
            return
        }

        // Every viewer error dialog finishes the screen on dismiss.
        val builder = error.createDialog(
            this
        ) { dialog: DialogInterface? -> finish() }
        if (builder == null) {
            return
        }

        runOnUiThread(Runnable {
            val alert = builder.create()
            currentDialog = alert
            DialogWrapper(alert).showDialogOn(this@BookActivity)
            viewerPresenter?.logScreenError("Viewer_error_modal", error.errorCode);
        })
    }

    private fun showDownloadCancelDialog() {
        // Only a finishing activity is checked; an open error dialog does not stop this one.
        if (this.isFinishing()) {
            Log.i("activity is finishing, do nothing")
            return
        }

        // The dialog cannot be cancelled, so the user must choose. OK detaches the download
        // listener and re-enables paging; Cancel just dismisses through hideDownloadCancelDialog.
        downloadCancelDialog = DialogBuilder(this)
            .setMessage(R.string.dialog_message_download_cancel).setCancelable(false)
            .setPositiveButton(
                R.string.button_ok,
                DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    viewerPresenter?.logViewerOperation("EpubBookDownloadCancel")
                    viewerPresenter?.detachListener()
                    setPagingEnabled(true)
                }
            )
            .setNegativeButton(
                R.string.button_cancel,
                DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    // ダウンロードの中断要求のダイアログを消す。
                    hideDownloadCancelDialog()
                }
            )
            .create()

        runOnUiThread(Runnable {
            DialogWrapper(downloadCancelDialog).showDialogOn(this@BookActivity)
        })
    }
    //endregion


    //region 設定
    // ビューア設定画面
    override fun openViewerSettings() {
        runOnUiThread(Runnable {
            val presenter = viewerPresenter ?: return@Runnable
            // Any open menu is reset before the settings screen starts.
            viewerController?.onReset()
            val intent = Intent(
                this@BookActivity,
                BookViewerSettingsActivity::class.java
            )
            // 設定保存に必要なパラメーターを渡す
            intent.putExtra("contentId", presenter.getContentId())
            intent.putExtra("contentDataType", presenter.getDisplayMode())
            intent.putExtra("pageOperation", presenter.getBookSettings())

            // Launching through settingsLauncher routes the result to onSettingsResult.
            settingsLauncher.launch(intent)
        })



    }

    // ビューア設定画面から戻ってきた時の処理
    private fun onSettingsResult(result: ActivityResult?) {
        // Only result code 10 triggers a refresh; any other code, including a cancelled screen, is
        // ignored.
        if (result != null && result.getResultCode() == 10) {
            runOnUiThread(Runnable { refreshAfterSettings() })
        }
    }

    private fun refreshAfterSettings() {
        val presenter = viewerPresenter ?: return
        // The refresh is skipped until the book has finished loading, because there is no current
        // page to re-show before then.
        if (!presenter.isLoadingComplete()) {
            return
        }
        viewerController?.setTransitioning(false)
        presenter.showCurrentPage()
    }

    //endregion
}
