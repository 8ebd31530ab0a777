/*
 * Loads one book's prerender configuration and content files, from local storage or through a
 * ContentDownloader pointed at the CDN URL, and hands decrypted bytes to the caller. loadConfig
 * reads or downloads the configuration, parses it into a PrerenderManifest and stores it locally.
 * getContentBytes serves bytes from disk or from a take-once decrypt cache. On a miss it marks the
 * path as missing and calls requestDecrypt, whose success starts retryOpenContent polling until
 * removePending clears the path. pendingRequests stops a path from being requested twice at once,
 * and failed paths kept in fileRegistry are requested again by checkSales through reload.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.book.library.UpdateDispatcher
import com.ixvano.android.danimeapp.log.Log
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException

/**
 * A blank cdnUrl marks a book read from stored files: loadConfig then tries local storage first,
 * and checkSales asks the purchase API for a URL. The secondary constructor passes no status, so
 * the init check is skipped.
 */
internal class BookContentLoader(
    /** 書籍CDNURL */
    private var cdnUrl: String,
    /** 書籍ID */
    private val contentId: String,
    /** 書籍ダウンロードステータス */
    private var downloadStatus: DownloadStatus?,
    /** 書籍リスナー(BookDataSource) */
    listener: BookDataSource?
) {
    /** プリレンダリング設定ファイル */
    private var configFile: ConfigFile? = null
    /** Manifest型のプリレンダリング設定(プリレンダリング設定ファイルをjson化したもの用のオブジェクト) */
    private var configuration: PrerenderManifest? = null
    /** コンテンツファイル(JS,HTML)をローカルへ保存するクラス */
    private val contentFileStore = PrerenderCache(contentId)
    /** リクエストパスリスト(リクエストを識別するためのパスの配列) */
    private var pendingRequests = mutableListOf<String>()
    /** 復号済みファイルをキャッシュしておく用 */
    private val decryptedCache = ConcurrentHashMap<String, ByteArray>()
    /** リクエスト済みのコンテンツを登録しておくレジストラ */
    private val fileRegistry = ContentIdIndex()
    /** コンテンツファイルダウンロードを実行 */
    private var downloader = ContentDownloader(contentId, cdnUrl)
    /** jsonファイル取得済み(ローカル未ダウンロード)リスト */
    private var missingPaths = mutableListOf<String>()
    /** jsonファイル取得のリトライ回数 */
    private var retryCount = 10
    /** オブザーバー実装を設定 */
    private var listener: WeakReference<BookDataSource?>? = null

    /**
     * This block runs after the property initializers above it, so contentFileStore already exists
     * when checkDownloadStatus calls isDownloaded. Here the name listener means the constructor
     * parameter, which is wrapped in a WeakReference so the loader does not keep the
     * BookDataSource alive.
     */
    init {
        // ダウンロードステータスを確認
        if (checkDownloadStatus()) {
            // ダウンロードが完了していない場合はステータスを更新
            updateDownloadStatus()
        }
        // オブザーバー実装を設定
        this.listener = WeakReference(listener)
    }

    // //////// <コントローラーへ権限委譲>  ////////
    // 新規リクエスト用
    constructor(contentId: String) : this("", contentId, null, null)

    val configVersion: Int?
        get() = configuration?.readIndex
    val configRevision: Int?
        get() = configuration?.totalCount
    val configPath: String?
        get() = configuration?.nextFilePath()

    fun isDownloaded(): Boolean {
        return contentFileStore.exists()
    }

    // //////// </コントローラーへ権限委譲>  ////////

    // //////// <プライベートメソッド>  ////////
    private fun isPrerenderConfig(path: String): Boolean {
        val prerenderFileName: String = MyApplication.getInstance().getString(R.string.book_prerender_configuration_file_name)
        return path.contains(prerenderFileName)
    }

    /**
     * True only when the status says COMPLETE_DOWNLOAD but no local files exist. A null status or
     * any other status gives false, and init then leaves the database alone.
     */
    private fun checkDownloadStatus(): Boolean {
        // ここでダウンロードステータスの矛盾があるかを確認する
        if (downloadStatus == null) {
            return false
        }
        if (downloadStatus === DownloadStatus.COMPLETE_DOWNLOAD && !this.isDownloaded()) {
            Log.e("contentId :${this.contentId} [downloadStatus is complete download. but downloaded file not exist.]")
            return true
        }
        return false
    }

    /**
     * Polls every 300 ms on the main looper while the path is still in missingPaths, then calls
     * ViewBridge.onDownloadFinished once the path is gone or the retries run out. retryCount is
     * one counter shared by all paths: a path that stays missing uses 10 retries, about 3 seconds,
     * before the view is notified anyway.
     */
    private fun retryOpenContent(relativePath: String) {
        if (missingPaths.contains(relativePath)) {
            if (retryCount > 0) {
                retryCount--
                // リトライの間隔時間は300ms
                Handler(Looper.getMainLooper()).postDelayed({
                    Log.w("IOException in openContent() not thrown. Retry path: $relativePath")
                    retryOpenContent(relativePath)
                }, 300)
            } else {
                Log.e("Fatal Error: IOException in openContent() not thrown.")
                retryCount = 10
                ViewBridge.getInstance()?.onDownloadFinished(relativePath)
            }
        } else {
            ViewBridge.getInstance()?.onDownloadFinished(relativePath)
            // jsonファイル取得のリトライ回数は最大10回まで
            if (retryCount != 10) {
                retryCount = 10
            }
        }
    }

    // //////// </プライベートメソッド>  ////////

    // //////// <パブリックメソッド>  ////////
    /**
     * パブリックメソッド - プリレンダリング設定を読み込む
     */
    fun loadConfig(onSuccess: () -> Unit, onCancel: () -> Unit, onError: (DaniMeError) -> Unit) {
        val configFileName: String = MyApplication.getInstance().getString(R.string.book_prerender_configuration_file_name)
        // The empty placeholder is the object load() is called on and the one cancelConfigLoad
        // cancels while the download runs. onLoaded then replaces it with the loaded file.
        configFile = ConfigFile(ByteArray(0))
        // A stored book has no CDN URL: its configuration is read from the stored files.
        val storedConfig = if (cdnUrl.isEmpty()) loadConfigFile(configFileName) else null
        // Used by both paths: it parses the JSON and writes the raw bytes back under the
        // configuration file name. onSuccess runs only if both steps succeed; each of the three
        // failures is tracked and passed to onError instead.
        val onLoaded = onLoaded@{ file: ConfigFile ->
                configFile = file
                val json = file.json
                if (json != null) {
                    try {
                        configuration = PrerenderManifest(json)
                    } catch (e: JSONException) {
                        val error = DaniMeError(
                            ErrorCategory2.ServerError,
                            ErrorCategory.ConfigFileGetError,
                            ErrorReason.InvalidJsonParameter,
                            R.string.dialog_message_error_invalid_json
                        )
                        AnalyticsTracker().trackError(error, contentId)
                        onError(error)
                        return@onLoaded
                    }
                    // A stored configuration is written back here too, so a failing write also
                    // blocks a book that was read from disk.
                    if (!contentFileStore.writeBytes(file.bytes, configFileName)) {
                        val error = DaniMeError(
                            ErrorCategory2.AppInternalError,
                            ErrorCategory.ConfigFileGetError,
                            ErrorReason.NotExpectedObject,
                            R.string.dialog_message_error_not_expected_object
                        )
                        AnalyticsTracker().trackError(error, contentId)
                        onError(error)
                        return@onLoaded
                    }
                } else {
                    val error = DaniMeError(
                        ErrorCategory2.ServerError,
                        ErrorCategory.ConfigFileGetError,
                        ErrorReason.InvalidJson,
                        R.string.dialog_message_error_invalid_json
                    )
                    AnalyticsTracker().trackError(error, contentId)
                    onError(error)
                    return@onLoaded
                }
                onSuccess()
            }
        // A stored file is handled at once on the calling thread. If the stored file is missing or
        // empty, load is called with cdnUrl even when it is blank.
        if (storedConfig != null) {
            onLoaded(storedConfig)
        } else {
            configFile!!.load(contentId, cdnUrl, configFileName, onSuccess = onLoaded,
                onCancel = { onCancel() }, onError = onError)
        }
    }

    /**
     * パブリックメソッド - コンテンツの復号をリクエスト
     * すでにリクエスト済みの場合は実行しない
     */
    fun requestDecrypt(relativePath: String, onSuccess: () -> Unit, onError: (DaniMeError) -> Unit) {
        // pendingRequests is shared with requestContent, so a path already requested by either
        // method is skipped here without calling any callback.
        if (pendingRequests.contains(relativePath)) {
            Log.v("already request")
            return
        }
        pendingRequests.add(relativePath)
        // Decrypted bytes go into decryptedCache for getContentBytes to take. A decrypt failure
        // clears only this path, while a download cancel or error clears every pending path.
        downloader.download(relativePath, successCallback = { file: BookContentDownloader ->
            file.decrypt(
                success = { bytes: ByteArray ->
                    // キャッシュに残しておく
                    decryptedCache[relativePath] = bytes
                    pendingRequests.remove(relativePath)
                    onSuccess()
                },
                failure = {
                    pendingRequests.remove(relativePath)
                    val error = DaniMeError(
                        ErrorCategory2.AppInternalError,
                        ErrorCategory.DecryptError,
                        ErrorReason.DecryptFailed,
                        R.string.dialog_message_error_decrypt_failed
                    )
                    AnalyticsTracker().trackError(error, contentId)
                    // オブザーバーへエラーを通知
                    listener?.get()?.onError(error)
                    onError(error)
                }
            )
        },
            cancelCallback = { pendingRequests.clear() },
            errorCallback = { daniMeError ->
                // リクエスト中のパスのファイル登録を行う
                for (path in pendingRequests) {
                    // Every path still pending, not only this one, is registered so reload can
                    // request it again after checkSales.
                    fileRegistry.register(contentId, path)
                }
                pendingRequests.clear()
                // オブザーバーへエラーを通知
                listener?.get()?.onError(daniMeError)
                onError(daniMeError)
            }
        )
    }

    /**
     * パブリックメソッド - コンテンツのダウンロードをリクエスト
     * すでにリクエスト済みの場合は実行しない
     */
    fun requestContent(relativePath: String,
                       onSuccess: () -> Unit,
                       onCancel: () -> Unit,
                       onError: (DaniMeError) -> Unit) {
        // Only downloads: success neither decrypts nor fills decryptedCache, and a cancel or error
        // clears every pending path, including ones started by requestDecrypt.
        if (pendingRequests.contains(relativePath)) {
            Log.v("already request")
            return
        }
        pendingRequests.add(relativePath)
        downloader.download(relativePath,
            successCallback = {
                pendingRequests.remove(relativePath)
                onSuccess()
            },
            cancelCallback = {
                pendingRequests.clear()
                onCancel()
            },
            errorCallback = { error ->
                pendingRequests.clear()
                onError(error)
            })
    }

    /**
     * パブリックメソッド - 該当書籍の販売状況を確認
     */
    fun checkSales() {
        // Only a stored book asks the purchase API; when a CDN URL is set, the content is reloaded
        // straight away.
        if(cdnUrl.isEmpty()) {
            val request = PurchaseRequest(contentId)
            // APIレスポンスの内容を判定
            BookVolumeViewerApi(request)
            .fetch({ response ->
                // 販売停止状態の場合
                if (response.finished) {
                    val error = DaniMeError(ErrorCategory2.AppInternalError,
                        ErrorCategory.BookEndOfSalesError,
                        ErrorReason.EndOfSales,
                        R.string.dialog_message_error_end_of_sales)
                    AnalyticsTracker().trackError(error, contentId)
                    listener?.get()?.onError(error)
                }
                // 該当書籍CDNを更新してコンテンツを再読み込み
                cdnUrl = response.contentUrl
                reload()
            }, { error ->
                when {
                    // セッション切れの場合、セッション切れエラーを返却
                    error.isSessionExpired -> listener?.get()?.onError(error)
                    // リクエストエラー時もフォールバック処理を実行
                    // → コンテンツを再読み込み
                    else -> reload()
                }
            })
        } else {
            // コンテンツを再読み込み
            reload()
        }
    }

    /**
     * Paths are read before the registry is cleared, so any that fail again during this reload are
     * registered anew by requestDecrypt's error callback. The bytes that getContentBytes returns
     * are dropped; the calls only start requests for uncached paths.
     */
    private fun reload() {
        // コンテンツファイルのリストを取得
        val paths = fileRegistry.getPaths()
        // コンテンツファイルのリストを破棄
        fileRegistry.clear()
        // 該当書籍のダウンロードクラスを初期化
        downloader = ContentDownloader(contentId, cdnUrl)
        // リロード開始
        for (path in paths) {
            getContentBytes(path)
        }
    }

    /**
     * パブリックメソッド - ダウンロードが開始してないことを通知
     */
    fun markNoDownload() {
        // Sends a NO_DOWNLOAD update for this book through UpdateDispatcher.dispatchPassError.
        val dataSource = BookContentUpdate(contentId, null, null,DownloadStatus.NO_DOWNLOAD)
        UpdateDispatcher(dataSource).dispatchPassError()
    }

    /**
     * パブリックメソッド - ダウンロードステータスを必要に応じて更新
     */
    fun updateDownloadStatus() {
        // ダウンロードステータスを更新できた場合はコントローラーへ通知
        val statusRepository = DownloadStatusRepository()
        val series = listOf(contentId)
        // Only this one content id is set to NO_DOWNLOAD, and the update is dispatched only when
        // the database write succeeds.
        if (statusRepository.updateStatuses(series, DownloadStatus.NO_DOWNLOAD)) {
            Log.i("contentId :${this.contentId} [database downloadStatus update success.]")
            markNoDownload()
        } else {
        Log.e("contentId:${this.contentId} [database downloadStatus update error.]")
        }
    }

    fun removePending(relativePath: String) {
        // Removing the path ends retryOpenContent polling: its next tick notifies ViewBridge and
        // resets retryCount.
        missingPaths.remove(relativePath)
    }

    fun cancelConfigLoad() {
        configFile?.cancel()
    }

    fun cancelDownloads() {
        downloader.cancel()
    }

    fun release() {
    }

    fun deleteContent(): Boolean {
        // 該当書籍のフォルダ削除
        if (!contentFileStore.exists()) {
            Log.v("Book deleteContent directory not exit. contentId:$contentId")
            return true
        }
        val rootDir = File(contentFileStore.getDirectoryPath())
        val drm = DrmManager()
        // Directories and the configuration file are skipped. Every other file goes to
        // DrmManager.prepare, whose result is only logged and never stops the deletion.
        for (file in rootDir.walk()) {
            if (file.isDirectory) {
                Log.v("Book remove license -> file not exit. contentId:$contentId")
            } else if (isPrerenderConfig(file.absolutePath)) {
                Log.v("Book remove license -> file not exit. contentId:$contentId")
            } else if (drm.prepare(file)) {
                Log.v("Book remove license -> success. path:" + file.absolutePath)
            } else {
                Log.v("Book remove license -> fail. path:" + file.absolutePath)
            }
        }
        // The method's result comes from deleteAll alone.
        return contentFileStore.deleteAll()
    }
    // //////// </パブリックメソッド>  ////////

    // //////// <プライベートメソッド>  ////////
    private fun takeCachedBytes(relativePath: String): ByteArray? {
        // The bytes are removed as they are read, so each decrypted file is served to one call
        // only.
        val data = decryptedCache[relativePath]
        decryptedCache.remove(relativePath)
        return data
    }

    private fun loadConfigFile(relativePath: String): ConfigFile? {
        // Returns null for a missing file and also for an empty one, so both are treated as
        // absent.
        val configBytes = contentFileStore.readBytes(relativePath)
        if (configBytes == null) {
            return null
        } else if (configBytes.isNotEmpty()) {
            return ConfigFile(configBytes)
        }
        return null
    }

    /**
     * For a content path, the first call returns null and requests the file. Once it is decrypted,
     * the next call returns the bytes and empties the cache entry, and a third call returns null
     * and downloads again. A configuration path is read only from disk; if it is missing there, it
     * is requested through requestDecrypt like content.
     */
    fun getContentBytes(relativePath: String): ByteArray? {
        if (isPrerenderConfig(relativePath)) {
            val configFile = loadConfigFile(relativePath)
            if (configFile != null) {
                return configFile.bytes
            }
        } else {
            val cached = takeCachedBytes(relativePath)
            if (cached != null) {
                return cached
            }
        }

        if (!missingPaths.contains(relativePath)) {
            missingPaths.add(relativePath)
        }
        // Errors are only logged here. On a download or decrypt error, requestDecrypt itself
        // notifies the observer.
        requestDecrypt(
            relativePath,
            {
                // ダウンロード完了を通知（未取得のパスはリトライ）
                retryOpenContent(relativePath)
            },
            { error ->
                // ログ出力のみ
                Log.v("failed download")
            }
        )
        return null
    }

    companion object {
    }
    // //////// </プライベートメソッド>  ////////
}
