package unnamed

/**
 * The book_download_status table: one row per content that has a download state (the columns that
 * DownloadStatusQuery writes); a content without a row is NO_DOWNLOAD.
 */
object BookDownloadStatusSchemaCreation {
    val sql = "CREATE TABLE IF NOT EXISTS book_download_status (" +
            "_id INTEGER PRIMARY KEY," +
            "content_id TEXT UNIQUE NOT NULL," +
            "download_status INTEGER NOT NULL DEFAULT ${DownloadStatus.NO_DOWNLOAD.value}," +
            "download_error_code TEXT)"
}
