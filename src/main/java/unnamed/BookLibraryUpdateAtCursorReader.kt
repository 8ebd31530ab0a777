/*
 * Walks a Cursor forward from its current position and builds a LibraryUpdateDateRow for each
 * non-null book_contents_library_updated_at value. Rows with NULL are skipped, and any exception
 * ends the walk, returning the rows gathered so far.
 */
package unnamed

import android.database.Cursor

import com.ixvano.android.danimeapp.log.Log

class BookLibraryUpdateAtCursorReader(data: Cursor) {

    val cursor: Cursor = data

    fun readUpdatedAts(): List<LibraryUpdateDateRow> {
        val list = mutableListOf<LibraryUpdateDateRow>()
        try {
            while (cursor.moveToNext()) {
                val updatedAt = cursor.readUpdatedAt() ?: continue
                list.add(LibraryUpdateDateRow(updatedAt))
            }
        } catch (e: Exception) {
            Log.e("BookLibraryUpdateAtDataConverter toData is failed. reason: $e")
        }
        return list
    }

    fun Cursor.readUpdatedAt(): String? {
        // Throws when the column is missing from the query, which the catch in readUpdatedAts
        // turns into an early return.
        val columnIndex = getColumnIndexOrThrow("book_contents_library_updated_at")
        return if (isNull(columnIndex)) null else getString(columnIndex)
    }
}
