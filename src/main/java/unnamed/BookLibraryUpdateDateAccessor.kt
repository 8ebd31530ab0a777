/*
 * Reads and writes the library update timestamp in the book_library_update_date table through
 * Database, returning false or an empty string on failure and logging each failure.
 * saveLibraryUpdateDate is the upsert entry point: it checks for any row, then updates or inserts.
 */
package unnamed

import android.content.ContentValues
import com.ixvano.android.danimeapp.log.Log

class BookLibraryUpdateDateAccessor {
    /**
     * Deletes every row, since there is no where clause.
     */
    fun clearLibraryUpdateDate(): Boolean =
        Database.execute("DELETE FROM book_library_update_date;".trim())

    /**
     * True only when the cursor is non-null and holds at least one row; the cursor is closed
     * before returning.
     */
    fun existBookLibraryUpdateDate(): Boolean {
        val databaseRowData = Database.query(
            "book_library_update_date",
            arrayOf("book_contents_library_updated_at"),
            null,
            null
        )
        if (databaseRowData == null) {
            Log.v("BookLibraryUpdateDateAccessor existBookLibraryUpdateDate: cursor == null")
            return false
        }
        val count = databaseRowData.count
        databaseRowData.close()
        return count > 0
    }

    fun getLatestLibraryUpdatedAt(): String {
        val databaseRowData = Database.query(
            "SELECT book_contents_library_updated_at FROM book_library_update_date ORDER BY _id DESC"
        )
        if (databaseRowData == null) {
            Log.v("BookLibraryUpdateDateAccessor updateLibraryUpdateDate: databaseRowData == null")
            return ""
        }
        // The cursor is read fully into rows and closed here, so callers never hold it. A null
        // cursor and an empty table both give an empty string.
        val rows = BookLibraryUpdateAtCursorReader(databaseRowData).readUpdatedAts()
        databaseRowData.close()
        if (rows.isEmpty()) {
            Log.v("BookLibraryUpdateDateAccessor updateLibraryUpdateDate: databaseRowData count == 0")
            return ""
        }
        return rows.last().updatedAt
    }

    fun insertLibraryUpdateDate(unixTime: String): Boolean {
        val contentValues = ContentValues()
        contentValues.put("book_contents_library_updated_at", unixTime)
        val result = Database.insert("book_library_update_date", contentValues)
        if (!result) {
            Log.v("BookLibraryUpdateDateAccessor insertLibraryUpdateDate: result = failure")
        }
        return result
    }

    fun saveLibraryUpdateDate(unixTime: String): Boolean =
        if (existBookLibraryUpdateDate()) {
            updateLibraryUpdateDate(unixTime)
        } else {
            insertLibraryUpdateDate(unixTime)
        }

    fun updateLibraryUpdateDate(unixTime: String): Boolean {
        val contentValues = ContentValues()
        contentValues.put("book_contents_library_updated_at", unixTime)
        // Null selection arguments update every row in the table, so after saveLibraryUpdateDate
        // all rows carry the same timestamp.
        val result = Database.update(
            "book_library_update_date",
            contentValues,
            null,
            null
        )
        if (result) {
            Log.v("BookLibraryUpdateDateAccessor updateLibraryUpdateDate: result = success")
        } else {
            Log.v("BookLibraryUpdateDateAccessor updateLibraryUpdateDate: result = failure")
        }
        return result
    }
}
