/*
 * Drives the book library screen for a BookSeriesNavigator that it reaches only through a
 * WeakReference, so every UI call is skipped once the screen is gone. startLoading shows the
 * spinner, registers the presenter with the BookLibraryLoader singleton and starts a load if one
 * has not run yet. The LibraryListener methods onRefresh and onError and the public refresh and
 * reload methods all fetch a BookLibrary2 through callbacks. Each success path stores the result
 * in BookLibrary, hides the indicator where it applies, and shows the book view or the empty view
 * according to hasBooks. Each error path shows an error dialog. reloadInProgress keeps a second
 * full reload from starting until the first reports back.
 */
package com.ixvano.android.danimeapp.book.library

import com.ixvano.android.danimeapp.book.download.DownloadConcurrency
import com.ixvano.android.danimeapp.log.Log
import java.lang.ref.WeakReference
import unnamed.AsyncRunner
import unnamed.BookLibraryLoader
import unnamed.BookSeriesNavigator
import unnamed.DaniMeError
import unnamed.ErrorCategory
import unnamed.LibraryListener
import unnamed.ReadingInfoCache

class BookLibraryPresenter(callback: BookSeriesNavigator) : LibraryListener {
    // -----------------------------------------------------------
    // Local variables

    /**
     * [BookSeriesNavigator]
     */
    private var callbackRef: WeakReference<BookSeriesNavigator>? = WeakReference(callback)

    /**
     *  [BookLibraryPresenter.handleLibraryLoaded]でのロード処理が完了しているかどうか
     */
    private var initialLoadDone = false

    /** リロード処理中か否か */
    private var reloadInProgress = false

    // -----------------------------------------------------------
    // Utility functions

    /**
     * コールバックを呼び出す。
     * @param function () -> Unit
     */
    private fun invokeCallback(function: () -> Unit) {
        // The function runs synchronously on the current thread, so inside runInBackground it runs
        // on whatever thread AsyncRunner's execute block uses.
        function()
    }

    /**
     * ロード結果が返ってきた場合に呼び出される
     * 蔵書リポジトリクラスに取得した蔵書情報を保持させ、表示を更新する。
     * @param bookLibraryInfo [BookLibrary2]
     */
    private fun handleLibraryLoaded(bookLibraryInfo: BookLibrary2) {
        // The first successful result calls initialize once and sets initialLoadDone, and every
        // later result calls updateLibraryInformation instead. handleLibraryRefresh shares the
        // same flag, so whichever of the two paths succeeds first does the initializing.
        if (this.initialLoadDone) {
            // 二回目以降は蔵書情報を更新する
            BookLibrary.updateLibraryInformation(bookLibraryInfo)
        } else {
            BookLibrary.initialize(bookLibraryInfo)
            this.initialLoadDone = true
        }

        this.callbackRef?.get()?.hideIndicator()

        // 書棚に仕舞われている書籍があるか否か
        if (bookLibraryInfo.hasBooks) {
            this.callbackRef?.get()?.showBookView()
        } else {
            this.callbackRef?.get()?.showNoBookView()
        }
    }

    /**
     * ロード処理でエラーが発生した場合に呼び出される
     * エラーを知らせるダイアログを表示する。
     * @param bookError [DaniMeError]
     */
    private fun handleLibraryLoadError(bookError: DaniMeError) {
        // エラー発生
        this.callbackRef?.get()?.hideIndicator()

        // エラー発生を知らせるダイアログの表示
        this.callbackRef?.get()?.showBookErrorDialog(bookError)
    }

    /**
     * リフレッシュ処理
     */
    override fun onRefresh() {
        // Results come back through handleLibraryRefresh and handleLibraryRefreshError, which
        // repeat the steps of handleLibraryLoaded and handleLibraryLoadError.
        BookLibrary2.loadLocalLibrary(
            successCallback = ::handleLibraryRefresh,
            errorCallback = ::handleLibraryRefreshError
        )
    }

    /**
     * エラー通知時の処理
     */
    override fun onError(error: DaniMeError) {
        // Only BookLibraryDatabaseError is treated as a failed load and shown at once. Any other
        // category still loads the local library, and the list is shown through
        // handleLibraryLoaded.
        when (error.location) {
            ErrorCategory.BookLibraryDatabaseError -> {
                // 書籍リスト用データベースのエラーはデータ取得失敗として扱う

                // エラー発生
                this.callbackRef?.get()?.hideIndicator()

                // エラー発生を知らせるダイアログの表示
                this.callbackRef?.get()?.showBookErrorDialog(error)
            }
            else -> {
                // リスト表示処理
                BookLibrary2.loadLocalLibrary(
                    successCallback = ::handleLibraryLoaded,
                    errorCallback = ::handleLibraryLoadError
                )
            }
        }
    }

    /**
     * リフレッシュ処理で、処理が成功した場合に呼び出される
     * 蔵書リポジトリクラスに取得した蔵書情報を保持させ、表示を更新する。
     * @param bookLibraryInfo [BookLibrary2]
     */
    private fun handleLibraryRefresh(bookLibraryInfo: BookLibrary2) {
        if (this.initialLoadDone) {
            // 二回目以降は蔵書情報を更新する
            BookLibrary.updateLibraryInformation(bookLibraryInfo)
        } else {
            BookLibrary.initialize(bookLibraryInfo)
            this.initialLoadDone = true
        }

        this.callbackRef?.get()?.hideIndicator()

        if (bookLibraryInfo.hasBooks) {
            this.callbackRef?.get()?.showBookView()
        } else {
            this.callbackRef?.get()?.showNoBookView()
        }
    }

    /**
     * リフレッシュ処理で、処理が失敗した場合に呼び出される
     * エラーを知らせるダイアログを表示する。
     * @param bookError [DaniMeError]
     */
    private fun handleLibraryRefreshError(bookError: DaniMeError) {
        // エラー発生
        this.callbackRef?.get()?.hideIndicator()

        // エラー発生を知らせるダイアログの表示
        this.callbackRef?.get()?.showBookErrorDialog(bookError)
    }

    /**
     * 書籍ダウンロードを停止する
     */
    fun stopDownloads() {
        // This only clears the override on the shared DownloadConcurrency instance. The presenter
        // itself keeps no download state.
        DownloadConcurrency.getInstance().clearOverride()
    }

    /**
     * 画面読み込み時ロード
     */
    fun startLoading() {
        // スピナー表示
        this.callbackRef?.get()?.showIndicator()
        // 蔵書ロード
        BookLibraryLoader.getInstance().callback = WeakReference(this)
        // The callback is reassigned on every call, so a presenter created after an earlier load
        // still becomes the listener. load() runs only while isLoaded is false.
        if (!BookLibraryLoader.getInstance().isLoaded) {
            BookLibraryLoader.getInstance().load()
        }
    }

    /**
     * 最後に発生したエラーを表示する
     */
    fun showLastError() {
        // A new ReadingInfoCache is built for each call. A null result means no error is recorded,
        // and nothing is shown.
        val error = ReadingInfoCache().getLastError()
        // エラーが無い場合には何もしない。
        if (error != null) {
            this.callbackRef?.get()?.showBookErrorDialog(error)
        }
    }

    /**
     * リロード処理
     */
    fun reloadBookLibraryInformation() {
        Log.i("reloadBookLibraryInformation")

        // 呼び出しチェック
        if (this.reloadInProgress) {
            // The guard stops a second background fetch from starting while one is running. The
            // flag is cleared only in onReloadSuccess and onReloadFailure.
            Log.i("Reload in progress. Do nothing.")
            return
        }

        // 二重呼び出し防止（リロード実行中）フラグを立てる
        this.reloadInProgress = true

        Log.v("Start reloading")

        // インジケーターを表示
        this.callbackRef?.get()?.showIndicator()

        // 非同期にリロード処理を実行
        runInBackground { reloadLibraryInfo() }
    }

    /**
     * [AsyncRunner]で関数を実行する。
     */
    private fun runInBackground(function: () -> Unit) {
        val t = AsyncRunner()
        t.execute {
            this.invokeCallback(function)
        }
    }

    /**
     * フル蔵書情報取得結果コールバック
     * 取得結果を蔵書リポジトリに登録し、画面の表示内容を更新する
     * @param bookLibraryInfo [BookLibrary2]
     */
    private fun onReloadSuccess(bookLibraryInfo: BookLibrary2) {
        // 蔵書リポジトリクラスにBookLibraryを登録
        BookLibrary.updateLibraryInformation(bookLibraryInfo)

        Log.i("reloadBookLibraryInformation successCallback")

        run {
            this.callbackRef?.get()?.hideIndicator()
            if (bookLibraryInfo.hasBooks) {
                this.callbackRef?.get()?.showBookView()
            } else {
                this.callbackRef?.get()?.showNoBookView()
            }
        }

        // リロード中フラグを下ろす
        this.reloadInProgress = false

        Log.v("Reload processing completed.")
    }

    /**
     * フル蔵書情報取得エラーコールバック
     * エラー情報を画面に表示する
     * @param error [DaniMeError]
     */
    private fun onReloadFailure(error: DaniMeError) {
        run {
            this.callbackRef?.get()?.hideIndicator()
            this.callbackRef?.get()?.showBookErrorDialog(error)
        }

        // リロード中フラグを下ろす
        this.reloadInProgress = false

        Log.v("Reload processing failed.")
    }

    /**
     * フル蔵書登録状況のリロード処理を行う。
     */
    private fun reloadLibraryInfo() {
        // Unlike the refresh paths, which use loadLocalLibrary, this uses fetchLibrary. Its
        // success path always calls updateLibraryInformation and never looks at initialLoadDone.
        BookLibrary2.fetchLibrary(
            successCallback = ::onReloadSuccess,
            errorCallback = ::onReloadFailure
        )
    }

    /**
     * 蔵書情報のリフレッシュを行う。
     */
    fun refreshLibraryInfo() {
        // This path neither shows nor hides the indicator and always updates the repository rather
        // than initializing it.
        BookLibrary2.loadLocalLibrary(successCallback = ::onLibraryInfoUpdated,
            errorCallback = ::onLibraryInfoError
        )
    }

    /**
     * リフレッシュ処理の成功時コールバック。
     * 蔵書リポジトリに対して処理結果を保存し、画面の表示状態を更新する。
     * @param bookLibraryInfo [BookLibrary2]
     */
    private fun onLibraryInfoUpdated(bookLibraryInfo: BookLibrary2) {
        // 蔵書リポジトリクラスにBookLibraryを登録
        BookLibrary.updateLibraryInformation(bookLibraryInfo)

        // 表示を更新する
        if (bookLibraryInfo.hasBooks) {
            this.callbackRef?.get()?.showBookView()
        } else {
            this.callbackRef?.get()?.showNoBookView()
        }
    }

    /**
     * リフレッシュ処理の失敗時コールバック。
     * エラー情報を画面に表示する。
     * @param error DaniMeError
     */
    private fun onLibraryInfoError(error: DaniMeError) {
        // エラー情報を表示
        this.callbackRef?.get()?.showBookErrorDialog(error)
    }
}
