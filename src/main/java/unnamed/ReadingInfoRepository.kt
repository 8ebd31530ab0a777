/*
 * Loads the reading info for one book content and reports it through a success or error callback.
 * The book and its previous and next neighbours are looked up once when the repository is built.
 * loadReadingInfo then checks a cached error, the book's presence and the network, and either
 * sends the info to the remote source or reads it locally. Errors created here, and the cached
 * one, are logged as a book alert by showError before their callback runs.
 */
package unnamed

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.network.Network

class ReadingInfoRepository(contentId: String) {
    /**
     * Null when no row exists for contentId; loadReadingInfo then reports an invalid-database
     * error.
     */
    val bookInfo = createBookInfo(contentId)

    private fun createBookInfo(contentId: String): BookInfo2? {
        val contentInfo = BookContentsStore().findByContentId(contentId) ?: return null
        return BookInfo2(
            contentInfo,
            createSideInfo(contentInfo.previousContentId),
            createSideInfo(contentInfo.nextContentId)
        )
    }

    private fun createSideInfo(previousOrNextId: String): BookInfo2.BookSideInfo? {
        // An empty neighbour id or missing row yields no side info instead of failing the whole
        // book.
        val contentInfo = BookContentsStore().findByContentId(previousOrNextId) ?: return null
        return BookInfo2.BookSideInfo(previousOrNextId, contentInfo.volumeDetailUrlVol)
    }

    fun loadReadingInfo(
        successCallback: (BookViewInfo) -> Unit,
        errorCallback: (DaniMeError) -> Unit,
    ) {
        // A stored last error wins over everything else, so no cache clearing, remote call or
        // local read happens while one is present.
        val preLoadedError = ReadingInfoCache().getLastError()
        if (preLoadedError != null) {
            errorCallback(preLoadedError.also { it.showError() })
            return
        }
        if (bookInfo == null) {
            val error = DaniMeError(
                ErrorCategory2.AppInternalError,
                ErrorCategory.BookReadingInfoError,
                ErrorReason.InvalidDatabase,
                R.string.dialog_message_error_invalid_database
            )
            errorCallback(error.also { it.showError() })
            return
        }

        // Cached reading info for this content is cleared only after both checks above pass.
        ReadingInfoManager.getInstance().clearCache(bookInfo.contentId)

        if (Network.getInstance().isNetworkOk) {
            // Online and not fully downloaded: the remote put's outcome decides which callback
            // runs.
            if (bookInfo.downloadStatus != DownloadStatus.COMPLETE_DOWNLOAD) {
                putReadingInfo(
                    bookInfo,
                    { readingInfo ->
                        successCallback(readingInfo)
                    },
                    { error ->
                        errorCallback(error)
                    })
            } else {
                // For a completed download the remote put still starts, but its outcome is only
                // logged; the caller's callbacks are driven by the local read.
                putReadingInfoLogged(bookInfo)
                fetchLocalReadingInfo(bookInfo, successCallback, errorCallback)
            }
        } else {
            fetchLocalReadingInfo(bookInfo, successCallback, errorCallback)
        }
    }

    private fun fetchLocalReadingInfo(
        bookInfo: BookInfo2,
        callback: (BookViewInfo) -> Unit,
        errorCallback: (DaniMeError) -> Unit
    ) {
        val readingInfo = ReadingInfoLocalSource().read(bookInfo)
        if (readingInfo != null) {
            callback(readingInfo)
        } else {
            val error = DaniMeError(
                ErrorCategory2.AppInternalError,
                ErrorCategory.BookReadingInfoError,
                ErrorReason.EmptyData,
                R.string.dialog_message_error_empty_data
            )
            errorCallback(error.also { it.showError() })
        }
    }

    private fun putReadingInfo(
        bookInfo: BookInfo2,
        successCallback: (BookViewInfo) -> Unit,
        errorCallback: (DaniMeError) -> Unit
    ) {
        ReadingInfoRemoteSource().put(
            bookInfo,
            { readingInfo ->
                successCallback(readingInfo)
            },
            { error ->
                errorCallback(error)
            }
        )
    }

    private fun putReadingInfoLogged(bookInfo: BookInfo2) {
        putReadingInfo(bookInfo,
            { Log.v("putReadingInfo success") },
            { Log.e("putReadingInfo error") }
        )
    }


    private fun DaniMeError.showError() {
        FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR_BOOK, this.errorCode)
            .build()
            .run { FADispatcher.getInstance().logAlertError(this) }
    }
}
