/*
 * Resends stored reading positions to the server in batches of at most 100, one request at a time,
 * and removes entries from ResendDataStore once they are handled. The public resend methods slice
 * the list with countChunks and getChunk and pass the first slice to sendChunks. After each
 * request answers, sendChunks calls advanceChunk, which either sends the next slice or ends. So
 * requests run in sequence, and a failed batch does not stop the batches after it. Each caller
 * supplies its own error handling, and all methods share the contents list fixed at construction.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log

import kotlin.math.ceil

class ContentResender(private val contents: List<PositionProgress>) {

    companion object {
        // Maximum number of contents sent in one request
        private const val REQUEST_MAX_SIZE = 100
    }

    /**
     * finishCallback runs once: right away when there is nothing to send, otherwise after the last
     * batch's request has called back, whether it succeeded or failed.
     */
    fun resendAll(finishCallback: () -> Unit) {
        if (contents.isEmpty()) {
            Log.v("no resend data.")
            finishCallback()
            return
        }

        val chunkCount = countChunks(contents)
        val firstChunk = getChunk(0, contents)

        sendChunks(
            currentIndex = 0,
            chunkCount = chunkCount,
            requestContents = firstChunk,
            allContents = contents,
            onSuccess = { deleteSentContents(it) },
            onError = { error, failedContents ->
                Log.w("[put-volume-latest_viewer_position] failed to resend. errorCode=${error.errorCode}")
                if (error.isNoSignalOrUnexpected) {
                    // A no-signal or unexpected error leaves the failed batch in ResendDataStore,
                    // so a later resend can try it again.
                    Log.v("resend failed communication error. contentID:${contents.joinToString{it.positionData.contentId}}")
                } else {
                    // Any other error is treated as final, so the failed batch is deleted just
                    // like a sent one.
                    Log.v("resend failed but delete contentID:${contents.joinToString{it.positionData.contentId}}")
                    deleteSentContents(failedContents)
                }
            },
            finishCallback = finishCallback
        )
    }

    /**
     * Writes each entry's position and progress data into ResendDataStore; resendOnClose uses it
     * to store the batches that failed.
     */
    fun saveReadingPositions(list: List<PositionProgress>) {
        ResendDataStore().apply{
            list.forEach { positionProgress ->
                save(positionProgress.positionData, positionProgress.progressData)
            }
        }
    }

    /**
     * Batches that fail for any reason are saved back to the store instead of being deleted.
     */
    fun resendOnClose() {
        resendReadingPositions{ failedContents ->
            Log.v("reading position close NG")
            saveReadingPositions(failedContents)
        }
    }

    /**
     * Failed batches are only logged; nothing is deleted or saved for them.
     */
    fun resendWithoutClose() {
        resendReadingPositions{
            Log.v("reading position without resend")
        }
    }

    /**
     * Unlike resendAll, this has no finish notification, and every error type goes to onError
     * together with the batch that failed.
     */
    private fun resendReadingPositions(onError: (List<PositionProgress>) -> Unit)  {
        if (contents.isEmpty()) {
            Log.v("no resend data.")
            return
        }

        val chunkCount = countChunks(contents)
        val firstChunk = getChunk(0, contents)

        sendChunks(
            currentIndex = 0,
            chunkCount = chunkCount,
            requestContents = firstChunk,
            allContents = contents,
            onSuccess = {
                deleteSentContents(it)
                Log.v("reading position close OK")
            },
            onError = { _, failedContents ->
                onError(failedContents)
            },
            finishCallback = {}
        )

    }

    /**
     * Rounds up so a partial last batch still counts: 250 entries give 2.5, which becomes 3
     * chunks, and 100 entries give exactly 1.
     */
    private fun countChunks(list: List<PositionProgress>): Int {
        return ceil(list.size.toDouble() / REQUEST_MAX_SIZE).toInt()
    }

    /**
     * Copies the slice from index * 100 up to the list end or 100 items, whichever comes first;
     * with 250 entries, index 2 covers items 200 to 249.
     */
    private fun getChunk(index: Int, list: List<PositionProgress>): List<PositionProgress> {
        val from = index * REQUEST_MAX_SIZE
        val to = if (from + REQUEST_MAX_SIZE <= list.size) from + REQUEST_MAX_SIZE else list.size
        return mutableListOf<PositionProgress>().apply{
            for (i in from until to) {
                add(list[i])
            }
        }.toList()
    }

    /**
     * Sends one batch. Both callbacks report that batch first and then call advanceChunk with the
     * same arguments, so the next batch starts only from inside the previous request's callback.
     */
    private fun sendChunks(currentIndex: Int, chunkCount: Int, requestContents: List<PositionProgress>, allContents: List<PositionProgress>, onSuccess: (List<PositionProgress>) -> Unit, onError: (error: DaniMeError, failedContents: List<PositionProgress>) -> Unit, finishCallback: () -> Unit) {
        buildRequest(requestContents).requestReadingPosition(
            successCallback = {
                onSuccess(requestContents)
                advanceChunk(currentIndex, chunkCount, allContents,
                    onFinish = {
                        finishCallback()
                    },
                    onNext = { nextIndex, nextChunk ->
                        sendChunks(nextIndex, chunkCount, nextChunk, allContents, onSuccess, onError, finishCallback)
                    }
                )
            },
            errorCallback = { e: DaniMeError ->
                onError(e, requestContents)
                advanceChunk(currentIndex, chunkCount, allContents,
                    onFinish = {
                        finishCallback()
                    },
                    onNext = { nextIndex, nextChunk ->
                        sendChunks(nextIndex, chunkCount, nextChunk, allContents, onSuccess, onError, finishCallback)
                    }
                )
            })
    }

    private fun advanceChunk(currentIndex: Int, chunkCount: Int, allContents: List<PositionProgress>, onFinish: () -> Unit, onNext: (Int, List<PositionProgress>) -> Unit) {
        val next = currentIndex + 1
        // With 3 chunks, currentIndex 2 gives next 3, which finishes; currentIndex 0 gives next 1,
        // which sends the second chunk.
        if (chunkCount <= next) {
            // 最後まで行った
            onFinish()
        } else {
            val nextChunk = getChunk(next, allContents)
            onNext(next, nextChunk)
        }
    }

    /**
     * Maps each entry to a ProgressRecord. When parse2 cannot turn updateDate into a value and
     * returns null, a default EpochSeconds() is used as the action time.
     */
    private fun buildRequest(pendingContents: List<PositionProgress>): ReadingPositionRequest = pendingContents.map{
        ProgressRecord(
            volumeId = it.positionData.contentId,
            position = it.positionData.position,
            progress = it.progressData,
            actionUnixtime = EpochSeconds.parse2(it.positionData.updateDate.value) ?: EpochSeconds()
        )
    }.let {
        ReadingPositionRequest(requestData = ReadingHistoryRequest(it))
    }

    /**
     * Returns null rather than an empty list when there is nothing to send; otherwise returns the
     * position records in their original order.
     */
    fun getContentInfos(): List<ReadingPositionRecord>? {
        if (contents.isEmpty()) {
            Log.v("no send data.")
            return null
        }
        return contents.map{it.positionData}
    }

    /**
     * Deletes by contentId alone, so any stored entry with that content id is removed.
     */
    private fun deleteSentContents(list: List<PositionProgress>) {
        ResendDataStore().apply{
            list.forEach { positionProgress ->
                delete(positionProgress.positionData.contentId)
            }
        }
    }

}
