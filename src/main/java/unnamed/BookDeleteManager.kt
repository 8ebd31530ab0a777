/*
 * Deletes downloaded books, marking their ids as deleting in the download status repository before
 * the files are removed and clearing the mark afterwards. Status writes go in slices of at most
 * 999 ids, with one repository call per slice.
 */
package unnamed

import com.ixvano.android.danimeapp.book.download.DeletableContent
import com.ixvano.android.danimeapp.log.Log
import kotlin.math.ceil

class BookDeleteManager {
    /**
     * The status is reset to NO_DOWNLOAD after the loop whatever each deleteContent returns. An
     * empty list makes no repository calls.
     */
    fun deleteContents(contents: List<DeletableContent>) {
        // set "isDeleting" flag
        val ids = contents.map { it.contentId }
        updateStatusInBatches(ids, DownloadStatus.DELETING_DOWNLOAD)

        for (content in contents) {
            deleteContent(content)
        }

        // clear "isDeleting" flag
        updateStatusInBatches(ids, DownloadStatus.NO_DOWNLOAD)
    }

    private fun updateStatusInBatches(ids: List<String>, status: DownloadStatus) {
        val batchCnt = countBatches(ids)
        // Each batch is written once; a failed batch is only logged, and the next batch follows
        var batchIdx = 0
        repeat(batchCnt) {
            val targetIds = sliceBatch(batchIdx, ids)
            val updated = DownloadStatusRepository().updateStatuses(targetIds, status, "")
            if (updated) {
                Log.v("DB updated size:" + targetIds.size)
            } else {
                Log.v("DB update failed.")
            }
            batchIdx++
        }
    }

    /**
     * Reflow content is removed through EpubContentReader and all other content through
     * BookContentLoader; the boolean comes from whichever one is used.
     */
    fun deleteContent(deletableContent: DeletableContent): Boolean {
        val contentId = deletableContent.contentId
        return if (deletableContent.isReflow()) {
            EpubContentReader().deleteContent(contentId)
        } else {
            BookContentLoader(contentId).deleteContent()
        }
    }

    /**
     * Example: 2000 ids give ceil(2000 / 999) = 3 batches.
     */
    private fun countBatches(list: List<String>) = ceil(list.size.toDouble() / 999.0).toInt()

    /** Slice the list 999 at a time */
    private fun sliceBatch(idx: Int, list: List<String>): List<String> {
        val result = mutableListOf<String>()
        // Batch idx covers indices from idx*999 up to, but not including, the smaller of size and
        // (idx+1)*999; with 2000 ids, batch 2 holds indices 1998 and 1999.
        for (i in (idx * 999) until minOf(list.size, (idx + 1) * 999)) {
            result.add(list[i])
        }
        return result.toList()
    }
}
