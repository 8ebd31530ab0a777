/*
 * Drives a DRM library, or a stub in test mode, to check licenses and decrypt content files. Each
 * operation first calls initDrm, so the library starts lazily on first use. loadContent and
 * openFile set up a certificate session, build a facade for the file, and then start the capsule
 * through runOnDrmThread with a LicenseCallback2. On success, openFile reads the whole content
 * through openReader, getContentSize and readContent, while loadLicense retries failed license
 * checks. contentFacade and contentReader are mutable fields shared by these steps, and failures
 * go both to analytics and to the caller's errorCallback.
 */
package unnamed

import android.app.Activity
import android.content.Context
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.network.Network
import com.ixvano.android.danimeapp.util.CookieHelper
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import jp.co.ralbedor.android.cypherdrm.CypherDrmManager
import jp.co.ralbedor.android.cypherdrm.capsule.CapsuleServiceInfo
import jp.co.ralbedor.android.cypherdrm.capsule.ContentFacadeFactory
import jp.co.ralbedor.android.cypherdrm.capsule.reader.ContentReader
import kotlin.concurrent.withLock

class DrmManager {

    val enabled = true
    /**
     * This is fixed when the instance is built, so isTestMode must be set before construction for
     * the stub DRM and stub facade to be used.
     */
    val useCypherDrm: Boolean = !isTestMode

    /**
     * These fields are used in sequence: createFacade sets the facade, openReader takes a reader
     * from it, readContent and getContentSize need that reader, and closeReader clears it.
     */
    var contentFacade: CapsuleController? = null
    var contentReader: ContentReader? = null
    /**
     * Counts license retries in loadLicense. It lives on the instance, so its value carries over
     * between calls.
     */
    var retryCount: Int = 0

    /**
     * DRM機能のリセットを実行する。
     */
    fun releaseDrm() {
        // Terminates the library only when the license check is active and the library reports
        // itself ready.
        if (!LicenseCheck().isActive()) {
            return
        }
        if (CypherDrmManager.isReady()) {
            CypherDrmManager.terminate()
        }
    }

    fun reportError(err: DaniMeError) {
        FADispatcher.getInstance().logAlertError(FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR_BOOK, err.errorCode).build())
    }

    /**
     * Sends the same alert as reportError, plus the DRM error's code and message as extra fields
     * when de is not null.
     */
    fun reportErrorWithCode(err: DaniMeError, de: DrmError?) {
        val builder = FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR_BOOK, err.errorCode)
        de?.let {
            builder.setExtraInfo1(it.code.toString())
            builder.setExtraInfo2(it.message)
        }
        FADispatcher.getInstance().logAlertError(builder.build())
    }

    /**
     * In Cypher mode the certificate_session_id cookie is read and handed to CertificateSession,
     * and a missing cookie value throws. In stub mode it throws only when the stub reports no
     * session id. If initDrm fails, this returns without throwing.
     */
    @Throws(Exception::class)
    fun setupCertificateSession() {
        val context = MyApplication.getInstance()
        if (!initDrm(context)) {
            return
        }
        if (useCypherDrm) {
            val cert = CertificateSession.getInstance()
            val sessionId = CookieParser(CookieHelper.getCookie("https://media-store.example")).get("certificate_session_id") ?: throw Exception("getCookie is failed.")
            cert.setSessionId(sessionId)
        } else {
            if (StubContentFacade.sessionIdEmpty) {
                throw Exception("CertificateSessionId is Empty")
            }

            SessionStore.getInstance().get("certificate_session_id")
        }
    }

    /**
     * Clears every stored license in the active backend. It returns false when initialization
     * fails or any exception is thrown.
     */
    fun clearAllLicenses(): Boolean {
        val context = MyApplication.getInstance()
        if (!initDrm(context)) {
            return false
        }
        return try {
            val ret: Boolean
            val context1 = MyApplication.getInstance()
            if (useCypherDrm) {
                ret = CypherDrmManager.clearLicense(context1)
            } else {
                ret = StubDrm.clearLicense(context1)
            }
            ret
        } catch (e: Exception) {
            val message = e.message ?: "exception error is null"
            Log.e("clear all exception message: $message")
            false
        }

    }

    /**
     * Only error code 1500 is treated as unrecoverable here. It wipes all licenses and returns
     * true, which handleLicenseError uses to choose the key-error report.
     */
    fun handleKeyError(errorCode: Int): Boolean {
        val shouldClear = errorCode == 1500
        if (shouldClear) {
            log("DRM Unrecoverable key error. clear all license.", "e")
            clearAllLicenses()
        }
        return shouldClear
    }

    fun finishContent() {
        val context = MyApplication.getInstance()
        if (!initDrm(context)) {
            return
        }
        // Resets the current facade; nothing happens when no facade has been created.
        contentFacade?.initialize()
    }

    fun createFacade(contentFile: File): CapsuleController? {
        val context = MyApplication.getInstance()
        if (!initDrm(context)) {
            return null
        }
        // Replaces any previous facade, but contentReader is left untouched until closeReader
        // runs.
        contentFacade = if (useCypherDrm) ContentFacadeFactory.createFacadeForFile(contentFile) else StubContentFacade.create(contentFile)
        return contentFacade
    }

    fun openReader(id: Int): ContentReader {
        val context = MyApplication.getInstance()
        if (!initDrm(context)) {
            throw IllegalStateException()
        }
        // A null facade and a null reader both end in IllegalStateException, and readContent and
        // getContentSize depend on this reader.
        contentReader = contentFacade?.getReader(id)
        if (null != contentReader) {
            return contentReader!!
        } else {
            throw IllegalStateException()
        }
    }

    fun readContent(b: ByteArray, offset: Int, length: Int, readPos: Long): Long {
        val context = MyApplication.getInstance()
        if (!initDrm(context)) {
            throw IllegalStateException()
        }
        if (contentReader == null) {
            throw IllegalStateException()
        }
        // Delegates to readInto with the caller's buffer window and the position in the content.
        return contentReader!!.readInto(b, offset, length, readPos)
    }

    fun getContentSize(): Long {
        val context = MyApplication.getInstance()
        if (!initDrm(context)) {
            throw IllegalStateException()
        }

        if (contentReader == null) {
            throw IllegalStateException()
        }

        // Returns the size without padding, which openFile uses as its buffer length.
        return contentReader!!.getUnpaddedContentSize()
    }

    fun closeReader(id: Int) {
        val context = MyApplication.getInstance()
        if (!initDrm(context)) {
            return
        }
        // contentReader is cleared, so read calls throw until openReader runs again.
        contentFacade?.selectReader(id)
        contentReader = null
    }

    /**
     * In test mode messages go to standard output instead, and an unknown logKind logs nothing.
     */
    fun log(message: String, logKind: String) {
        if (isTestMode) {
            println("Unitテスト：$message")
            return
        }
        when (logKind) {
            "v" -> Log.v(message)
            "i" -> Log.i(message)
            "w" -> Log.w(message)
            "e" -> Log.e(message)
        }
    }

    //
    // DRMライブラリ初期化
    //
    // @param context Context
    // @return 初期化の成否
    //
    fun initDrm(context: Context): Boolean {
        // Because every public operation calls this first, later calls return at once once the
        // library is ready.
        if (CypherDrmManager.isReady()) {
            return true  // 初期化済みなら何もしない
        }
        try {
            if (useCypherDrm) {
                val config = mutableMapOf<String, Any>(
                        "CONFIG_ACCESS_CODE" to "VwABAS0AggF4m3y9UPaiHwJ/UGxQJfT9x4SdvZSxjf9/tKWEeQMYO dpVQkXwlqY/45IvsA6khwaTevQOE0RLwW1PQN88x+l8USV616sxkYe r6CzRfFV5w4R0zo6J9QRJkc0yrI22eJvcVf7dntAlqgjK3SvyKZ8=",
                        "CONFIG_SALT" to 495674264,
                        "CONFIG_APPLICATION_CONTEXT" to context
                )

                config["CONFIG_URD_FILE_RESOURCE_ID"] = R.raw.com_ixvano_android_danimeapp

                // A zero code means success. Any other code is logged and passed to
                // handleKeyError, which may clear all licenses, before false is returned.
                val errorCode = CypherDrmManager.initialize(config)
                val ret = errorCode == 0

                if (!ret) {
                    Log.e("cypherDrmManager is initialize error errorCode: $errorCode")
                    handleKeyError(errorCode)
                }

                return ret
            }

            // The stub path, taken in test mode, passes the same configuration through StubDrm
            // keys.
            val config = mapOf(
                    StubDrm.CONFIG_ACCESS_CODE to "VwABAS0AggF4m3y9UPaiHwJ/UGxQJfT9x4SdvZSxjf9/tKWEeQMYO dpVQkXwlqY/45IvsA6khwaTevQOE0RLwW1PQN88x+l8USV616sxkYe r6CzRfFV5w4R0zo6J9QRJkc0yrI22eJvcVf7dntAlqgjK3SvyKZ8=",
                    StubDrm.CONFIG_SALT to 495674264,
                    StubDrm.CONFIG_APPLICATION_CONTEXT to context,
                    StubDrm.CONFIG_URD_FILE_RESOURCE_ID to R.raw.com_ixvano_android_danimeapp
            )

            val errorCode = StubDrm.initialize(config)
            val ret = errorCode == 0

            if (!ret) {
                Log.e("cypherDrmManager stub is initialize error errorCode: $errorCode")
                handleKeyError(errorCode)
            }
            return ret

        } catch (e: UnsatisfiedLinkError) {
            Log.e("failed: $e")
            val err = DaniMeError(ErrorCategory2.ErrorCausedByDevice, ErrorCategory.DrmLibraryError, ErrorReason.DrmUnsatisfiedLinkError, R.string.dialog_message_error_book_unsupported_device)
            lastError = err
            reportError(err)
            return false
        } catch (e: Exception) {
            Log.e("failed: $e")
            val err = DaniMeError(ErrorCategory2.LicenseError, ErrorCategory.DrmLibraryError, ErrorReason.DrmInitializeError, R.string.dialog_message_error_failure_has_occurred)
            lastError = err
            reportError(err)
            return false

        }

    }

    /** initDrm for the calls that report back: a library that cannot start goes to errorCallback. */
    private fun initDrmOrReport(errorCallback: (DaniMeError) -> Unit): Boolean {
        if (initDrm(MyApplication.getInstance())) {
            return true
        }
        // lastError is null when initialization failed through a nonzero code rather than an
        // exception. In that case a license error based on network state is sent instead.
        errorCallback(lastError ?: buildLicenseError())
        return false
    }

    fun openFile(contentFile: String, successCallback: (ByteArray) -> Unit, errorCallback: (DaniMeError) -> Unit) {
        // If init fails, the error callback hears why.
        if (!initDrmOrReport(errorCallback)) return
        try {
            setupCertificateSession()
            val cf = createFacade(File(contentFile))
            if (cf == null) {
                log("Not found file!", "e")
                val err = DaniMeError(ErrorCategory2.AppInternalError, ErrorCategory.DrmLibraryError, ErrorReason.CreateContentFacadeError, R.string.dialog_message_error_need_delete)
                reportError(err)
                errorCallback(err)
                return
            }
        } catch (e: Exception) {
            // A failed certificate session and an exception from createFacade both end here and
            // are reported as EmptyCertificateSessionId.
            e.message?.let { log(it, "e") }
            val err = DaniMeError(ErrorCategory2.ServerError, ErrorCategory.DrmLibraryError, ErrorReason.EmptyCertificateSessionId, R.string.dialog_message_error_invalid_license)
            reportError(err)
            errorCallback(err)
            return
        }

        // ライセンス確認の結果を受けてから復号する
        val cb = LicenseCallback2 { de, _ ->
            if (de.code != 0) {
                log("DRM decryptFile -> errCode: ${de.code}, errMessage: ${de.message}", "e")
                handleLicenseError(de, errorCallback)
                return@LicenseCallback2
            }

            try {
                openReader(1)
                // Example: an unpadded size of 4096 gives a 4096-byte buffer, filled from position
                // 0 by one readContent call.
                val size = getContentSize().toInt()
                val bytes = ByteArray(size)
                readContent(bytes, 0, size, 0)
                // Success is posted through MainThreadRunner, while errors go straight to
                // errorCallback on the callback's own thread.
                MainThreadRunner.post { successCallback(bytes) }
            } catch (e: Exception) {
                e.message?.let { log(it, "e") }
                val err = DaniMeError(ErrorCategory2.AppInternalError, ErrorCategory.DrmLibraryError, ErrorReason.DecryptFailed, R.string.dialog_message_error_decrypt_failed)
                reportError(err)
                errorCallback(err)
            } finally {
                // Runs on both success and failure, so the reader is cleared and the facade reset
                // after every attempt.
                closeReader(1)
                finishContent()
            }
        }
        runOnDrmThread(null, null, cb)
    }

    fun buildLicenseError(): DaniMeError {
        // The reason depends on connectivity: with a working network it is InvalidLicense, and
        // without one it is EmptyData, each with its own message.
        return if (Network.getInstance().isNetworkOk()) {
            DaniMeError(ErrorCategory2.LicenseError, ErrorCategory.DrmLibraryError, ErrorReason.InvalidLicense, ErrorMessage(R.string.dialog_message_error_get_data_failed, null))
        } else {
            DaniMeError(ErrorCategory2.LicenseError, ErrorCategory.DrmLibraryError, ErrorReason.EmptyData, ErrorMessage(R.string.dialog_message_error_license_empty_data, null))
        }
    }

    /**
     * Sets up a facade without reading any content. A missing certificate session is ignored, and
     * the new facade is stopped at once. It returns false only when the library cannot start or no
     * facade is created.
     */
    fun prepare(contentFile: File): Boolean {
        val context = MyApplication.getInstance()
        if (!initDrm(context)) {
            return false
        }

        try {
            setupCertificateSession()
        } catch (e: Exception) {
            // 証明書セッションが無くても続行する
        }

        val facade = createFacade(contentFile) ?: return false
        facade.stop()

        return true
    }

    /**
     * startCapsule runs under the companion lock, which all instances share, so only one capsule
     * start proceeds at a time. If there is no facade or initDrm fails, nothing starts and the
     * handler is never called.
     */
    fun runOnDrmThread(info: CapsuleServiceInfo?, activity: Activity?, handler: LicenseCallback2) {
        val ctx = MyApplication.getInstance()
        if (!initDrm(ctx)) {
            return
        }

        MainThreadRunner.execute {
            lock.withLock { contentFacade?.startCapsule(info, activity, handler) }
        }
    }

    fun loadLicense(contentPath: String, onSuccess: () -> Unit, errorCallback: (DaniMeError) -> Unit) {
        if (!initDrmOrReport(errorCallback)) {
            return
        }
        val cb = LicenseCallback2 { de, _ ->
            finishContent()
            if (de.code == 0) {
                // 正常ならコールバック呼び出しを行う
                MainThreadRunner.post { onSuccess() }
                return@LicenseCallback2
            }

            val errorCode = de.code
            val errorMessage = de.message ?: "errorMessage is null"
            log("loadOnGetLicense errorCode:$errorCode errorMessage:$errorMessage", "e")

            // retryCount starts at 0 and rises after each failure. The fourth failure, seen with
            // retryCount 3, therefore gives up, which allows at most three retries.
            if (retryCount == 3) {
                log("DRM load failed. retryCount:$retryCount content-file:$contentPath", "e")
                // リトライ回数が3回でエラーなら諦めてエラーコールバック
                handleLicenseError(de, errorCallback)
                return@LicenseCallback2
            }

            log("DRM Occurred license error. Retry after 1 sec. content-file:$contentPath", "v")

            // DRM処理に失敗した場合、リトライ前に1秒スリープする
            Thread.sleep(1000)
            retryCount++
            log("DRM Retry. retryCount:$retryCount content-file:$contentPath", "v")

            // The facade is stopped before loadLicense starts the capsule again on that same
            // facade.
            contentFacade?.stop()
            log("DRM Delete license file completed. content-file:$contentPath", "v")

            loadLicense(contentPath, onSuccess, errorCallback)
        }

        runOnDrmThread(null, null, cb)
    }

    /**
     * コンテンツ読み込み
     *
     * @param contentFullPath 書籍ファイル
     * @param successCallback 成功時のコールバック
     * @param errorCallback エラー時のコールバック
     */
    fun loadContent(contentFullPath: String, successCallback: () -> Unit, errorCallback: (DaniMeError) -> Unit) {
        // Order matters: the certificate session comes first, then the facade, then the license,
        // because loadLicense relies on the contentFacade set here.
        if (!initDrmOrReport(errorCallback)) {
            return
        }

        try {
            setupCertificateSession()
        } catch (e: Exception) {
            e.message?.let { log(it, "e") }
            val err = DaniMeError(ErrorCategory2.ServerError, ErrorCategory.DrmLibraryError, ErrorReason.EmptyCertificateSessionId, R.string.dialog_message_error_invalid_license)
            reportError(err)
            errorCallback(err)
            return
        }

        val cf = createFacade(File(contentFullPath))
        if (cf == null) {
            log("Not found file!", "e")
            val err = DaniMeError(ErrorCategory2.AppInternalError, ErrorCategory.DrmLibraryError, ErrorReason.CreateContentFacadeError, R.string.dialog_message_error_need_delete)
            reportError(err)
            errorCallback(err)
            return
        }

        loadLicense(contentFullPath, successCallback, errorCallback)
    }

    /**
     * エラーハンドリング
     *
     * @param error エラー内容
     * @param errorCallback エラー時のコールバック
     */
    fun handleLicenseError(error: DrmError, errorCallback: (DaniMeError) -> Unit) {
        // When initDrm succeeds, analytics gets either the key-error report or the network-based
        // license error, with the DRM code attached. The caller always receives buildLicenseError
        // whichever branch ran, and if initDrm fails no callback is made.
        val context = MyApplication.getInstance()
        if (!initDrm(context)) {
            return
        }
        if (handleKeyError(error.code)) {
            val err = DaniMeError(ErrorCategory2.LicenseError, ErrorCategory.DrmLibraryError, ErrorReason.DrmUnrecoverableKeyError, ErrorMessage(R.string.dialog_message_error_failure_has_occurred, null))
            reportErrorWithCode(err, error)
        } else {
            reportErrorWithCode(buildLicenseError(), error)
        }

        errorCallback(buildLicenseError())
    }

    companion object {
        /**
         * Read by the constructor to choose the backend, and by log.
         */
        var isTestMode = false

        /**
         * Holds the last initialization failure; only initDrm writes it.
         */
        var lastError: DaniMeError? = null
            private set

        val lock = ReentrantLock()
    }
}
