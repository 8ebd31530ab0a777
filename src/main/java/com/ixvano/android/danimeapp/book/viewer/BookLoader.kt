/*
 * Loads the reading information for one content id, opens the book by its data type, and delivers
 * either an Intent for BookActivity or a DaniMeError through the caller's callbacks. load starts
 * load-time monitoring when book info exists, then asks ReadingInfoRepository for the reading
 * info. On success the companion helpers call openByDataType and wrap the opened ReaderBase in a
 * BookActivity intent. Every failure path sends an analytics failure with the content id and error
 * code before the error is forwarded. Fetch failures flagged isRogueDevice also send an extra
 * event.
 */
package com.ixvano.android.danimeapp.book.viewer

import android.app.Activity
import android.content.Intent
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import unnamed.BookInfo2
import unnamed.BookViewInfo
import unnamed.DaniMeError
import unnamed.DialogCallbacks
import unnamed.ViewerLoadTimeMonitor
import unnamed.ReaderBase
import unnamed.ReadingInfoRepository

class BookLoader(
    private val contentId: String
) {
    /**
     * Nothing is returned; results arrive only through the callbacks, and the activity and dialog
     * callbacks are passed through unchanged to BookActivity.createIntent.
     */
    fun load(activity: Activity, successCallback:(Intent)->Unit, errorCallback:(DaniMeError)->Unit , dialogCallbacks: DialogCallbacks?) {
        val reader = ReadingInfoRepository(contentId)
        // Called before loadReadingInfo, so monitoring starts ahead of the fetch; with a null
        // bookInfo it only logs and the load continues unmonitored.
        startPerformanceMonitoring(reader.bookInfo)
        reader.loadReadingInfo(
            { readInfo ->
                openBookOnSuccess(activity, dialogCallbacks, successCallback, this, errorCallback, readInfo)
            },
            { error ->
                onFetchFailed(this, errorCallback, error)
            }
        )
    }

    private fun startPerformanceMonitoring(bookInfo: BookInfo2?) {
        bookInfo ?: run {
            Log.v("startFAPerformanceMonitoring bookReadingStartInfo is null")
            return
        }
        ViewerLoadTimeMonitor().startMonitoring(bookInfo)
    }

    /**
     * These helpers take the BookLoader as an explicit parameter because companion functions have
     * no instance receiver, and they need its contentId for analytics.
     */
    private companion object {
        private fun openBookOnSuccess(
            activity: Activity,
            dialogCallbacks: DialogCallbacks?,
            successCallback: (Intent) -> Unit,
            bookLoader: BookLoader,
            errorCallback: (DaniMeError) -> Unit,
            bookReadingInfo: BookViewInfo
        ) {
            bookReadingInfo.openByDataType(
                { book ->
                    startBookActivity(activity, bookReadingInfo, dialogCallbacks, successCallback, book)
                },
                { error ->
                    onLoadFailed(bookLoader, errorCallback, error)
                }
            )
        }

        private fun startBookActivity(
            activity: Activity,
            bookReadingInfo: BookViewInfo,
            dialogCallbacks: DialogCallbacks?,
            function: (Intent) -> Unit,
            book: ReaderBase
        ) {
            function.invoke(
                BookActivity.createIntent(
                    activity,
                    book,
                    bookReadingInfo.bookPreviousNextInfo,
                    dialogCallbacks
                )
            )
        }

        /**
         * Failure after the reading info was fetched, while opening the book: only the failure is
         * logged, with no rogue-device check.
         */
        private fun onLoadFailed(bookLoader: BookLoader, function: (DaniMeError) -> Unit, error: DaniMeError) {
            bookLoader.logFaFailure(bookLoader.contentId, error.errorCode)
            function.invoke(error)
        }

        private fun onFetchFailed(
            bookLoader: BookLoader,
            function: (DaniMeError) -> Unit,
            error: DaniMeError
        ) {
            // A rogue-device error sends an event in addition to the failure log, so such errors
            // produce two analytics calls.
            if (error.isRogueDevice) {
                bookLoader.logFaEvent(bookLoader.contentId)
            }
            bookLoader.logFaFailure(bookLoader.contentId, error.errorCode)
            function.invoke(error)
        }

        /**
         * A new AnalyticsTracker is created for each call; the BookLoader receiver is not used,
         * only the contentId argument.
         */
        private fun BookLoader.logFaEvent(contentId: String) {
            AnalyticsTracker().sendEvent(contentId)
        }

        private fun BookLoader.logFaFailure(contentId: String, errorCode: String) {
            AnalyticsTracker().sendFailure(contentId, errorCode)
        }

    }
}
