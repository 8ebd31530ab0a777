/*
 * Records one read status for a list of content ids, both in local storage and on a server, in
 * batches of 999. Secondary constructors take a single id and derive the status from stored data
 * or from reading progress. saveReadStatus writes each batch to BookContentsStore synchronously.
 * sendPending and resendPending send the batches one after another, each next batch started only
 * from the callback of the previous one. An UNREAD status goes through the delete request and any
 * other status through the put request. sendPending re-queues failed batches as new syncers in
 * ReadStatusQueue. resendPending enqueues deletions for successful batches and for failures that
 * are not communication errors.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log

/**
 * Every method works on contentList and readStatus, and both are fixed at construction.
 */
class ReadStatusSyncer internal constructor(
    val contentList: List<ContentIdWithData>,
    val readStatus: ReadStatus2,
) {

    companion object {
        /**
         * Falls back to IN_PROGRESS when no stored content matches or its bookReadingCompleted is
         * null. A stored UNREAD is returned as is.
         */
        private fun loadStatus(contentId: String): ReadStatus2 {
            val bookContent = BookContentsStore().findByContentId(contentId)
            val status = bookContent?.bookReadingCompleted
            return status ?: ReadStatus2.IN_PROGRESS
        }

        /**
         * A stored READ always wins; otherwise only progress.limit == 100 gives READ. For example,
         * stored IN_PROGRESS with limit 100 gives READ, and no record with limit 99 gives
         * IN_PROGRESS. This never returns UNREAD, so syncers built this way always take the put
         * path.
         */
        private fun loadStatusWithProgress(contentId: String, progress: PageLimit): ReadStatus2 {
            val bookContent = BookContentsStore().findByContentId(contentId)
            val status = bookContent?.bookReadingCompleted
            return if (status == ReadStatus2.READ) {
                ReadStatus2.READ
            } else if (progress.limit == 100) {
                ReadStatus2.READ
            } else {
                ReadStatus2.IN_PROGRESS
            }
        }
    }

    /**
     * Delegates to the constructor below, which wraps the single id into a one-element
     * contentList.
     */
    constructor(
        contentId: String,
        progress: PageLimit,
        contentData: ContentMeta?
    ) : this(
        contentId = contentId,
        readStatus = loadStatusWithProgress(contentId, progress),
        contentData = contentData,
    )

    constructor(
        contentId: String,
        readStatus: ReadStatus2,
        contentData: ContentMeta?
    ) : this(
        contentList = listOf(ContentIdWithData(contentId, contentData)),
        readStatus = readStatus,
    )

    /**
     * Because loadStatus can return a stored UNREAD, a syncer built this way may take the delete
     * path.
     */
    constructor(contentId: String, contentData: ContentMeta?) : this(
        contentList = listOf(ContentIdWithData(contentId, contentData)),
        readStatus = loadStatus(contentId),
    )

    /**
     * finishCallback runs right away when contentList is empty. Otherwise it runs only after the
     * last batch's response has been handled, so if a request never calls back, finishCallback
     * never runs.
     */
    fun resendPending(
        finishCallback: () -> Unit,
    ) {
        if (contentList.isEmpty()) {
            Log.v("no resend data.")
            return finishCallback()
        }

        val chunkSize = 999
        // For example, 2500 ids give ceil(2500 / 999) = 3 batches: indexes 0–998, 999–1997 and
        // 1998–2499, the last holding 502 ids.
        val chunkCount = calculateChunkCount(contentList, chunkSize)
        val chunks = sliceChunk(0, contentList, chunkSize)

        if (isReadStatusSet()) {
            sendPutChunks(
                chunkIndex = 0,
                chunkCount = chunkCount,
                chunks = chunks,
                contentList = contentList,
                onSuccess = { successList ->
                    enqueueDeletions(successList)
                },
                onFailure = { error, failedList ->
                    Log.w("[put-volume-read_status] failed to resend. errorCode=${error.errorCode}")
                    if (error.isNoSignalOrUnexpected) {
                        Log.v("resend failed communication error. contentID:" + failedList.joinToString { it.contentId })
                    } else {
                        Log.v("resend failed but delete contentID:" + failedList.joinToString { it.contentId })
                        enqueueDeletions(failedList)
                    }
                },
                onComplete = finishCallback
            )
        } else {
            sendDeleteChunks(
                chunkIndex = 0,
                chunkCount = chunkCount,
                chunks = chunks,
                contentList = contentList,
                onSuccess = { successList ->
                    enqueueDeletions(successList)
                },
                onFailure = { error, failedList ->
                    Log.w("[delete-volume-read_status] failed to resend. errorCode=${error.errorCode}")
                    if (error.isNoSignalOrUnexpected) {
                        Log.v("resend failed communication error. contentID:" + failedList.joinToString { it.contentId })
                    } else {
                        Log.v("resend failed but delete contentID:" + failedList.joinToString { it.contentId })
                        enqueueDeletions(failedList)
                    }
                },
                onComplete = finishCallback
            )
        }
    }

    /**
     * Runs synchronously, storing readStatus.code as a string. A batch whose update fails is only
     * logged, and the remaining batches are still written.
     */
    fun saveReadStatus() {
        if (contentList.isEmpty()) {
            Log.v("no save data.")
            return
        }
        val store = BookContentsStore()
        val readStatus = readStatus.code.toString()

        val chunkSize = 999
        val chunkCount = calculateChunkCount(contentList, chunkSize)

        var chunkIndex = 0
        // chunkIndex advances once per repeat iteration, so it matches the batch being written.
        repeat(chunkCount) {
            if (!store.updateReadStatus(
                    sliceChunk(chunkIndex, contentList, chunkSize),
                    readStatus
                )
            ) {
                Log.v("fail to update book_reading_completed")
            }
            chunkIndex++
        }
    }

    /**
     * Fire-and-forget: success needs no action, and each failed batch is enqueued as a new syncer
     * with the same status for a later resendPending.
     */
    fun sendPending() {
        if (contentList.isEmpty()) {
            Log.v("no send data.")
            return
        }

        val chunkSize = 999
        val chunkCount = calculateChunkCount(contentList, chunkSize)
        val chunks = sliceChunk(0, contentList, chunkSize)

        if (isReadStatusSet()) {
            sendPutChunks(
                chunkIndex = 0,
                chunkCount = chunkCount,
                chunks = chunks,
                contentList = contentList,
                onSuccess = {
                    /* no op*/
                },
                onFailure = { error, failedList ->
                    Log.w("[put-volume-read_status] failed to send. errorCode=${error.errorCode}")
                    enqueueFailed(failedList)
                },
                onComplete = {
                    /* no op */
                },
            )
        } else {
            sendDeleteChunks(
                chunkIndex = 0,
                chunkCount = chunkCount,
                chunks = chunks,
                contentList = contentList,
                onSuccess = {
                    /* no op*/
                },
                onFailure = { error, failedList ->
                    Log.w("[delete-volume-read_status] failed to send. errorCode=${error.errorCode}")
                    enqueueFailed(failedList)
                },
                onComplete = {
                    /* no op */
                },
            )
        }

    }

    /**
     * Rounds up, so 999 ids give 1 batch and 1000 give 2. An empty list gives 0, but every caller
     * returns before reaching this in that case.
     */
    private fun calculateChunkCount(list: List<ContentIdWithData>, chunkSize: Int): Int {
        return Math.ceil(list.size.toDouble() / chunkSize).toInt()
    }

    // Returns the chunkIndex-th slice of at most chunkSize elements
    private fun sliceChunk(chunkIndex: Int, list: List<ContentIdWithData>, chunkSize: Int): List<ContentIdWithData> {
        // For example, chunkIndex 2 on 2500 ids gives start 1998 and end 2997, which is clipped to
        // 2500. An index past the end gives an empty list.
        val start = chunkIndex * chunkSize
        var end = chunkSize + start
        if (list.size <= end) {
            end = list.size
        }
        val chunk = ArrayList<ContentIdWithData>()
        for (index in start until end) {
            chunk.add(list[index])
        }
        return chunk.toList()
    }

    /**
     * Starts the next batch, or calls onComplete when chunkIndex was the last one. Both senders
     * call this from their success and failure callbacks alike, so one failed batch never stops
     * the rest.
     */
    private fun sendNextChunk(
        chunkIndex: Int,
        chunkCount: Int,
        contentList: List<ContentIdWithData>,
        onComplete: () -> Unit,
        sendNext: (Int, List<ContentIdWithData>) -> Unit
    ) {
        val nextIndex = chunkIndex + 1
        if (chunkCount <= nextIndex) {
            onComplete()
        } else {
            // This must equal the 999 used by the callers, or batches would overlap or skip ids.
            val chunkSize = 999
            val chunks = sliceChunk(nextIndex, contentList, chunkSize)
            sendNext(nextIndex, chunks)
        }
    }

    private fun sendPutChunks(
        chunkIndex: Int,
        chunkCount: Int,
        chunks: List<ContentIdWithData>,
        contentList: List<ContentIdWithData>,
        onSuccess: (List<ContentIdWithData>) -> Unit,
        onFailure: (DaniMeError, List<ContentIdWithData>) -> Unit,
        onComplete: () -> Unit,
    ) {
        // The first lambda handles success and the trailing one handles failure. Each one reports
        // the current batch before moving on to the next.
        buildPutRequest(chunks).requestVolumeReadStatus(
            {
                onSuccess(chunks)
                sendNextChunk(chunkIndex, chunkCount, contentList, onComplete) { i, newRequestContents ->
                    sendPutChunks(i, chunkCount, newRequestContents, contentList, onSuccess, onFailure, onComplete)
                }
            }
        ) {
            onFailure(it, chunks)
            sendNextChunk(chunkIndex, chunkCount, contentList, onComplete) { i, newRequestContents ->
                sendPutChunks(i, chunkCount, newRequestContents, contentList, onSuccess, onFailure, onComplete)
            }
        }
    }

    private fun sendDeleteChunks(
        chunkIndex: Int,
        chunkCount: Int,
        chunks: List<ContentIdWithData>,
        contentList: List<ContentIdWithData>,
        onSuccess: (List<ContentIdWithData>) -> Unit,
        onFailure: (DaniMeError, List<ContentIdWithData>) -> Unit,
        onComplete: () -> Unit,
    ) {
        // Same chaining as sendPutChunks, but it uses the delete request and its sendRequest call.
        buildDeleteRequest(chunks).sendRequest(
            {
                onSuccess(chunks)
                sendNextChunk(chunkIndex, chunkCount, contentList, onComplete) { i, newRequestContents ->
                    sendDeleteChunks(i, chunkCount, newRequestContents, contentList, onSuccess, onFailure, onComplete)
                }
            }
        ) {
            onFailure(it, chunks)
            sendNextChunk(chunkIndex, chunkCount, contentList, onComplete) { i, newRequestContents ->
                sendDeleteChunks(i, chunkCount, newRequestContents, contentList, onSuccess, onFailure, onComplete)
            }
        }
    }

    private fun buildPutRequest(chunks: List<ContentIdWithData>): VolumeReadStatusRequest {
        val contentsUpdateList = ArrayList<ContentUpdate>()
        chunks.forEach {
            val id = it.contentId
            // The timestamp comes from EpochSeconds.parse2 on the content data's value. When
            // contentData is null, the no-argument EpochSeconds() is used instead.
            val time = it.contentData?.let { d -> EpochSeconds.parse2(d.value) } ?: EpochSeconds()
            contentsUpdateList.add(ContentUpdate(id, time))
        }

        val request = VolumeRequestBuilder(contentsUpdateList)
        return VolumeReadStatusRequest(request)
    }

    /**
     * Builds entries like buildPutRequest does, but as ContentUpdateInfo values wrapped in
     * ReadingHistoryRequest2.
     */
    private fun buildDeleteRequest(chunks: List<ContentIdWithData>): DeleteVolumeReadStatusRequest {
        val contentsUpdateList = ArrayList<ContentUpdateInfo>()
        chunks.forEach {
            val id = it.contentId
            val time = it.contentData?.let { d -> EpochSeconds.parse2(d.value) } ?: EpochSeconds()
            contentsUpdateList.add(ContentUpdateInfo(id, time))
        }

        val request = ReadingHistoryRequest2(contentsUpdateList)
        return DeleteVolumeReadStatusRequest(request)
    }

    private fun isReadStatusSet(): Boolean {
        // UNREAD selects the delete requests, and every other status selects the put requests.
        return readStatus != ReadStatus2.UNREAD
    }

    private fun enqueueFailed(contentResults: List<ContentIdWithData>) {
        // The new syncer keeps this status, so a later resend sends the same kind of request for
        // only the failed ids.
        ReadStatusQueue().enqueue(ReadStatusSyncer(contentResults, readStatus))
    }

    fun enqueueAllDeletions() {
        enqueueDeletions(contentList)
    }

    /**
     * The parameter shadows the property, so only the ids passed in get a deletion enqueued, one
     * call per id.
     */
    private fun enqueueDeletions(contentList: List<ContentIdWithData>) {
        val queue = ReadStatusQueue()
        contentList.forEach {
            queue.enqueueDeletion(it.contentId)
        }
    }

}
