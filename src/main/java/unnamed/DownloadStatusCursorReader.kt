package unnamed

import android.database.Cursor

/**
 * Reads the rows of a book_download_status query (content_id, download_status,
 * download_error_code, content_data_type) into [ContentInfo3] records; a missing data type is read
 * as empty.
 */
class DownloadStatusCursorReader(private val cursor: Cursor) {
    fun read(): List<ContentInfo3> {
        val list = mutableListOf<ContentInfo3>()
        while (cursor.moveToNext()) {
            list += ContentInfo3(
                cursor.getString(0),
                cursor.getInt(1),
                cursor.getString(2),
                cursor.getString(3) ?: ""
            )
        }
        return list
    }
}
