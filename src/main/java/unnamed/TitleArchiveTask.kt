/*
 * Archives the selected titles in pages of PAGE_SIZE. For each page, the server archive request is
 * sent first; then the page's downloaded files, book_contents rows and title settings are deleted
 * locally. Control moves by callbacks in a loop: startRequest, requestToServer, archiveLocalData,
 * deleteAndArchive, then handleArchiveResult. handleArchiveResult either calls onSuccess after the
 * last page or calls startRequest again for the next page. Meanwhile state moves through
 * REQUEST_TO_SERVER, ARCHIVE_DATA and END for each page.
 */
package unnamed

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.book.download.BookDownloadManager
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.log.Log
import kotlin.math.ceil

class TitleArchiveTask(private val selectedTitles: List<BookSeries>) {
    /**
     * Set by cancel and read only in requestToServer, so a page already past its server request
     * still finishes its local deletion.
     */
    private var cancelled: Boolean = false
    /**
     * Replaced for every page, so cancel reaches the request currently in flight.
     */
    private var archiveRequest: BookArchivesRequest? = null
    /**
     * Set to END after each page in handleArchiveResult, and set back to REQUEST_TO_SERVER when
     * the next page starts.
     */
    var state: DownloadStatus2 = DownloadStatus2.START
        private set

    /**
     * Continues through onComplete in both paths. A NoSuchElementException from the download
     * manager is logged and onComplete still runs, so the chain is not stalled. Any other
     * exception propagates to the caller.
     */
    private fun deleteDownloadFiles(
        seriesList: List<BookSeries>,
        onComplete: () -> Unit
    ) {
        Log.v("deleteDownloadFile")
        try {
            val manager = BookDownloadManager.instance
            manager.deleteSeries(seriesList, finishCallback = onComplete)
        } catch (e: NoSuchElementException) {
            Log.e("failed to delete download file by title.", e)
            onComplete()
        }
    }

    /**
     * Returns true without touching the store for an empty page; otherwise returns the store's
     * result for deleting the rows of the page's title ids.
     */
    private fun deleteSeriesFromDatabase(seriesList: List<BookSeries>): Boolean {
        Log.v("deleteBookSeriesFromDatabase")
        if (seriesList.isEmpty()) {
            Log.v("book series list is empty.")
            return true
        }

        val titleIds = ArrayList<String>()
        seriesList.forEach { titleIds.add(it.titleId) }

        val dao = BookContentsStore()
        val result = dao.deleteByTitleIds(titleIds.toList())
        if (!result) {
            Log.v("failed to update from book_contents table by title.")
        }
        return result
    }

    /**
     * A failure here is only logged, and the page still counts as archived.
     */
    private fun deleteTitleSettings(titleIds: List<String>) {
        val dao = TitleSettingDao()
        if (!dao.deleteTitleSettings(titleIds)) {
            Log.v("failed to delete title_setting.")
        }
    }

    private fun requestToServer(
        seriesList: List<BookSeries>,
        onSuccess: () -> Unit,
        onCancelled: () -> Unit,
        onError: (DaniMeError) -> Unit
    ) {
        Log.v("requestToServer")
        // An empty page reports success at once, before the cancel flag is consulted.
        if (seriesList.isEmpty()) {
            Log.v("book series list is empty.")
            onSuccess()
            return
        }

        val titleIds = ArrayList<String>()
        seriesList.forEach { titleIds.add(it.titleId) }

        if (cancelled) {
            onCancelled()
            return
        }

        val request = BookTitleRequest(titleIds)
        // Stored before sending so that cancel can reach this request while it is pending.
        val archives = BookArchivesRequest().also { archiveRequest = it }
        archives.sendRequest(request,
            {
                onSuccess()
            },
            {
                onCancelled()
            },
            { error ->
                Log.v("put-title-list-archive API failed.")
                onError(error)
            }
        )
    }

    /**
     * Rounds up, so 250 titles give 3 pages and 0 titles give 0 pages.
     */
    private fun pageCount(totalList: List<BookSeries>): Int {
        return ceil(totalList.size.toDouble() / PAGE_SIZE).toInt()
    }

    /**
     * Returns items from index * PAGE_SIZE up to min(size, start + PAGE_SIZE), so for 250 titles
     * and index 2 that is items 200 until 250. An index past the end yields an empty list because
     * start then exceeds end.
     */
    private fun getPageItems(index: Int, totalList: List<BookSeries>): List<BookSeries> {
        val items = ArrayList<BookSeries>()
        val start = index * PAGE_SIZE
        val end = if (totalList.size <= start + PAGE_SIZE) {
            totalList.size
        } else {
            start + PAGE_SIZE
        }
        for (i in start until end) {
            items.add(totalList[i])
        }
        return items.toList()
    }

    /**
     * File deletion reports completion through a callback, so the database steps run only inside
     * it.
     */
    private fun deleteAndArchive(
        index: Int,
        totalCount: Int,
        seriesList: List<BookSeries>,
        totalList: List<BookSeries>,
        onSuccess: () -> Unit,
        onPageComplete: (Int, Int, List<BookSeries>, List<BookSeries>) -> Unit,
        onError: (DaniMeError) -> Unit
    ) {
        deleteDownloadFiles(seriesList) {
            handleArchiveResult(
                index,
                totalCount,
                seriesList,
                totalList,
                onSuccess,
                onPageComplete,
                onError
            )
        }
    }

    /**
     * Starts one page by marking the server step. A server success goes on to archiveLocalData,
     * while cancellation and errors go to handlers that set END before calling back.
     */
    private fun startRequest(
        index: Int,
        totalCount: Int,
        seriesList: List<BookSeries>,
        totalList: List<BookSeries>,
        onSuccess: () -> Unit,
        onCancelled: () -> Unit,
        onError: (DaniMeError) -> Unit
    ) {
        state = DownloadStatus2.REQUEST_TO_SERVER
        requestToServer(
            seriesList,
            {
                archiveLocalData(
                    index,
                    totalCount,
                    seriesList,
                    totalList,
                    onSuccess,
                    onError,
                    onCancelled
                )
            },
            {
                onRequestCancelled(onCancelled)
            },
            { error ->
                onRequestError(onError, error)
            }
        )
    }

    /**
     * Wires the next-page callback back into startRequest with the same outer callbacks, which
     * keeps the paging loop going.
     */
    private fun archiveLocalData(
        index: Int,
        totalCount: Int,
        seriesList: List<BookSeries>,
        totalList: List<BookSeries>,
        onSuccess: () -> Unit,
        onError: (DaniMeError) -> Unit,
        onCancelled: () -> Unit
    ) {
        state = DownloadStatus2.ARCHIVE_DATA
        deleteAndArchive(
            index,
            totalCount,
            seriesList,
            totalList,
            onSuccess,
            { nextIndex, nextTotalCount, pageItems, newTotalList ->
                startRequest(
                    nextIndex,
                    nextTotalCount,
                    pageItems,
                    newTotalList,
                    onSuccess,
                    onCancelled,
                    onError
                )
            },
            onError
        )
    }

    /**
     * A database failure stops the loop: the error is reported and later pages are never
     * requested.
     */
    private fun handleArchiveResult(
        index: Int,
        totalCount: Int,
        seriesList: List<BookSeries>,
        totalList: List<BookSeries>,
        onSuccess: () -> Unit,
        onPageComplete: (Int, Int, List<BookSeries>, List<BookSeries>) -> Unit,
        onError: (DaniMeError) -> Unit
    ) {
        val result = deleteSeriesFromDatabase(seriesList)
        state = DownloadStatus2.END
        if (result) {
            val titleIds = ArrayList<String>()
            seriesList.forEach { titleIds.add(it.titleId) }
            deleteTitleSettings(titleIds.toList())
            Log.v("success title archive.")
            // The page index is zero-based, so with totalCount 3 the run ends at index 2;
            // otherwise the next slice is cut from totalList.
            if (totalCount <= index + 1) {
                onSuccess()
            } else {
                val nextIndex = index + 1
                val items = getPageItems(nextIndex, totalList)
                onPageComplete(nextIndex, totalCount, items, totalList)
            }
        } else {
            Log.v("failed title archive. update from database.")
            val error = DaniMeError(
                ErrorCategory2.AppInternalError,
                ErrorCategory.BookArchivesError,
                ErrorReason.DatabaseUpdateFailed,
                R.string.dialog_message_error_archive_db_failed
            )
            // Logs the error to analytics before handing it to the caller.
            showErrorAlert(error)
            onError(error)
        }
    }

    private fun showErrorAlert(error: DaniMeError) {
        val alert = FADispatcher.Companion.AlertErrorLogBuilder(
            AlertConstants.ALERT_ERROR_BOOK,
            error.errorCode
        )
        val dispatcher = FADispatcher.getInstance()
        dispatcher.logAlertError(alert.build())
    }

    private fun onRequestCancelled(onCancelled: () -> Unit) {
        state = DownloadStatus2.END
        onCancelled()
    }

    private fun onRequestError(
        onError: (DaniMeError) -> Unit,
        error: DaniMeError
    ) {
        Log.v("failed title archive. request to server.")
        state = DownloadStatus2.END
        onError(error)
    }

    /**
     * Begins with page 0. With no titles, the run still passes each step once with an empty page
     * and ends in onSuccess.
     */
    fun archiveAll(
        onSuccess: () -> Unit,
        onCancelled: () -> Unit,
        onError: (DaniMeError) -> Unit
    ) {
        startRequest(
            0,
            pageCount(selectedTitles),
            getPageItems(0, selectedTitles),
            selectedTitles,
            onSuccess,
            onCancelled,
            onError
        )
    }

    fun cancel() {
        cancelled = true
        // Only the most recent request is cancelled here; the flag stops any later server request.
        archiveRequest?.cancelRequest()
    }

    companion object {
        // 1 回のリクエストで扱うタイトル数.
        private const val PAGE_SIZE = 100
    }
}
