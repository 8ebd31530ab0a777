package unnamed

import android.content.ContentValues

/**
 * The rows and filters of book_download_status (content_id, download_status, download_error_code).
 * A ContentInfo3 carries a status as contentId, position (the status code) and label (the error
 * code).
 */
class DownloadStatusQuery {

    /** A whole row for the content. */
    fun insertQuery(info: ContentInfo3): ContentValues = updateQuery(info).apply {
        put("content_id", info.contentId)
    }

    /** The status columns only, for updating existing rows. */
    fun updateQuery(info: ContentInfo3): ContentValues = ContentValues().apply {
        put("download_status", info.position)
        put("download_error_code", info.label)
    }

    /** The rows of the given content ids. */
    fun whereContentIds(contentIds: List<String>): InClause = InClause("content_id", contentIds)
}
