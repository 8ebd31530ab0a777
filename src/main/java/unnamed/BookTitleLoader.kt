/*
 * Prepares the reading data for one content: it resolves the content's title ID, downloads every
 * volume of that title, checks that the content is owned and stores the volumes locally.
 * loadTitleDataAsync starts the chain on an AsyncRunner. loadTitleId takes the ID from the local
 * store or, failing that, from the volume detail API in an IO coroutine; fetchTitleData then loads
 * all pages, and handleVolumesRead checks ownership and saves. Each failure is turned into a
 * DaniMeError and handed to the error callback, and the success callback is reached only after the
 * volumes are saved.
 */
package unnamed

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.book.request.BookVolume
import com.ixvano.android.danimeapp.error.BookRequestErrorException
import com.ixvano.android.danimeapp.log.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BookTitleLoader(val contentId : String) {

    /**
     * Returns at once; nothing here moves the callbacks onto a particular thread.
     */
    fun loadTitleDataAsync(
            successCallback : () -> Unit?,
            errorCallback : (error : DaniMeError) -> Unit?,
    ) {
        AsyncRunner().execute {
            loadTitleIdAndThen(successCallback, errorCallback)
        }
    }

    private fun loadTitleIdAndThen(successCallback : () -> Unit?,
                                   errorCallback: (error: DaniMeError) -> Unit?) {
        // The title ID found by loadTitleId is fed straight into fetchTitleData, so the page
        // download starts only after an ID is known.
        loadTitleId(
                successCallback = {
                    titleId ->
                    fetchTitleData(titleId, { successCallback() }, { errorCallback(it) })
                },
                errorCallback = {
                    errorCallback(it)
                }
        )
    }

    private fun fetchTitleData(
            titleId: String,
            successCallback: () -> Unit?,
            errorCallback: (error: DaniMeError) -> Unit?
    ) {
        val loader = BookPageLoader(titleId)
        loader.loadAllPages(
                { volumes -> // 成功
                    handleVolumesRead(errorCallback, successCallback, volumes)
                },
                /* bookRequestError - エラー*/
                {
                    bookRequestError -> reportReadError(errorCallback, bookRequestError)
                }
        )
    }

    private fun loadTitleId(successCallback : (titleId : String) -> Unit?,
                            errorCallback: (error: DaniMeError) -> Unit?
    ) {
        val database = BookContentsStore()
        // A stored record short-circuits the network: the callback runs synchronously on the
        // current thread and no coroutine is started.
        val titleRecord = database.findByContentId(contentId)
        if (titleRecord != null) {
            val titleId = titleRecord.titleId
            Log.i("use database title Id : $titleId")
            successCallback(titleId)
            return
        }

        // The scope is created just for this call and is not kept, so the launched request cannot
        // be cancelled from this class.
        CoroutineScope(Dispatchers.IO).launch {
            loadVolumeDetail(
                { titleId ->
                    Log.i("use server title Id : $titleId")
                    successCallback(titleId)
                },
                {
                    errorCallback(it)
                }
            )
        }
    }

    /**
     * ボリューム詳細APIからコンテンツのタイトルIDを取得する
     */
    private suspend fun loadVolumeDetail(successCallback: (serverTitleId:String) -> Unit?,
                                         errorCallback: (error: DaniMeError) -> Unit?) {
        val volumeDetailUrl = VolumeDetailUrl()
        // A false result means no request URL could be built for the content ID; this is reported
        // as a server-side NotExpectedObject error and the request is not attempted.
        if (!volumeDetailUrl.loadVolumeDetailUrl(contentId)) {
            Log.e("wrong url to get volumeData")
            val error = DaniMeError(
                    ErrorOrigin.ServerError,
                    ErrorCategory.BookVolumeDetailAPIRequestError,
                    ErrorReason.NotExpectedObject,
                    R.string.dialog_message_error_not_expected_object)
            AnalyticsTracker().trackError(
                    error,
                    contentId
            )
            errorCallback(error)
            return
        }
        // サーバーからボリュームデータをダウンロードする
        try {
            // successCallback runs inside this try, so an exception thrown synchronously by the
            // following fetch steps is also caught by the generic handler below and reported as a
            // volume detail error.
            val bookVolume = BookVolumeDetailRequest(volumeDetailUrl).fetchWithRedirect()
            successCallback(
                    bookVolume
                            .volume
                            .title
                            .id)
        } catch (e : BookRequestErrorException) {
            // Request errors already carry their own DaniMeError and are passed on without tracking;
            // any other exception is tracked.
            errorCallback(
                    e.bookRequestError
            )
        } catch (e : Exception) {
            val error = DaniMeError(
                    ErrorOrigin.AppInternalError,
                    ErrorCategory.BookVolumeDetailAPIRequestError,
                    ErrorReason.NotExpectedObject,
                    R.string.dialog_message_error_not_expected_object)
            errorCallback(error)
            AnalyticsTracker().trackError(
                    error,
                    contentId
            )
        }
    }

    private fun reportReadError (
            errorCallback: (error: DaniMeError) -> Unit?,
            bookRequestError: DaniMeError
    ) {
        Log.e("failed to get title data when read from webView")
        errorCallback(bookRequestError)
    }

    private fun handleVolumesRead (
            errorCallback: (error: DaniMeError) -> Unit?,
            successCallback: () -> Unit?,
            it: List<BookEntry>
    ) {
        // Ownership is checked only when the content appears in the list; if it is missing, the
        // volumes are still saved and success is reported.
        val targetVolume = it.firstOrNull { content -> content.contentId == contentId }
        if (targetVolume != null) {
            val purchaseState = targetVolume.purchaseState
            // Only NOPURCHASE blocks reading; any other purchase state goes on to the save.
            if (purchaseState == PurchaseState.NOPURCHASE) {
                Log.e("failed to reading target content $contentId is unOwned when read from webView")
                val error = DaniMeError(
                        ErrorOrigin.AppInternalError,
                        ErrorCategory.BookReadPrepareFromWebViewError,
                        ErrorReason.UnOwned,
                        R.string.dialog_message_error_un_owned)
                AnalyticsTracker().trackError(
                        error,
                        contentId
                )
                errorCallback(error)
                return
            }
        }
        // データベースに保存する
        try {
            saveVolumes(it)
            // Called inside the try, so an exception from the success callback is also reported as
            // a database error.
            successCallback.invoke()
        }
        catch (e : Exception) {
            Log.e("failed to save title data when read from webView. error = ${e.message}")
            val error = DaniMeError(
                    ErrorOrigin.AppInternalError,
                    ErrorCategory.BookLibraryDatabaseError,
                    ErrorReason.InvalidDatabase,
                    R.string.dialog_message_error_invalid_database)
            AnalyticsTracker().trackError(
                    error,
                    contentId
            )
            errorCallback(error)
        }
    }

    private fun saveVolumes(volumes: List<BookEntry>) {
        // The listener is attached before sync() so that NewBookDetector sees the updates made
        // during this sync.
        val sync = BookSyncer(volumes)
        val bookContentsUpdateListener = NewBookDetector()
        sync.listener = bookContentsUpdateListener
        sync.sync()
    }
}
