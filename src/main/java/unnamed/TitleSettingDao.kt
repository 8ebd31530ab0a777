/*
 * Reads and writes title_setting rows through Database, keyed by title_id. Bulk deletes and
 * inserts work in batches of 500: deleteTitleSettings uses chunked, while insertAll walks batches
 * found by pageCount and getRange, each inside beginTransaction and endTransaction. Both bulk
 * methods stop at the first failing batch and return false. Lookups and updates bind the ID as a
 * parameter; deleteTitleSettings quotes IDs into the SQL text instead.
 */
package unnamed

import android.content.ContentValues
import android.database.Cursor
import com.ixvano.android.danimeapp.log.Log
import kotlin.math.ceil

class TitleSettingDao {

    fun deleteTitleSettings(titleIds: List<String>): Boolean {
        val count = titleIds.size
        val list = ArrayList<String>()
        for (titleId in titleIds) {
            if (titleId.isEmpty()) {
                list.add(titleId)
            }
        }
        // Returns false when every ID is empty, including for an empty list (0 == 0); otherwise
        // empty IDs still go into the IN list.
        if (count == list.size) {
            return false // Title IDs are all empty, indicating no valid rows to delete
        }

        val items = ArrayList<String>()
        for (titleId in titleIds) {
            // Quotes inside an ID are doubled so it stays a single SQL string literal
            items.add("\'${titleId.replace("'", "''")}\'")
        }
        // For example 1200 IDs run as three statements of 500, 500 and 200; batches already run
        // are not undone if a later one fails.
        for (part in items.chunked(500)) {
            if (!Database.execute("""
            |DELETE FROM title_setting 
            |WHERE title_id in (${part.joinToString(",")})
            """.trimMargin()
                    .trim())) {
                return false // Deletion failed
            }
        }
        return true // All deletions succeeded
    }

    fun deleteOrphanSettings(): Boolean {
        // Keeps only settings whose title has a book_contents row with either purchase status
        // column equal to 1.
        return Database.execute(
            "DELETE FROM title_setting WHERE NOT EXISTS (SELECT t.title_id FROM book_contents AS t WHERE t.title_id = title_setting.title_id AND (t.purchase_have_status = 1 OR t.free_volume_purchase_have_status = 1));"
                .trim())
    }

    fun hasTitleSetting(titleId: String): Boolean {
        val cols = arrayOf(
            "_id",
            "title_id"
        )
        val where = "title_id = ?"
        val params = arrayOf(titleId)
        val cursor: Cursor = Database.query("title_setting", cols, where, params) ?: return false

        val count = cursor.count
        cursor.close()

        return count > 0
    }

    fun pageCount(fullSize: Int): Int {
        val maxSize = 500
        // Example: 1200 gives ceil(2.4) = 3 batches; 0 gives 0, so insertAll then returns true at
        // once.
        return ceil(fullSize.toDouble() / maxSize).toInt()
    }

    fun getRange(fullSize: Int, index: Int): Pair<Int, Int> {
        val maxSize = 500
        val start = index * maxSize
        // End is capped at fullSize and exclusive, fitting subList: fullSize 1200, index 2 gives
        // (1000, 1200).
        val end = (start + maxSize).let { e -> if (fullSize > e) e else fullSize }
        return Pair(start, end)
    }

    fun findByTitleId(titleId: String): TitleProgress? {

        val cols = null
        val where = "title_id = ?"
        val params = arrayOf(titleId)
        val cursor: Cursor = Database.query("title_setting", cols, where, params) ?: return null

        val reader = CursorReader(cursor)
        val entries = reader.readTitleEntries()
        cursor.close()

        // If several rows match, only the first one read is returned.
        return if (entries.isNotEmpty()) entries.first() else null
    }

    fun insert(dataBook: TitleProgress): Boolean {
        val values = TitleProgressConverter().toContentValues(dataBook)
        return Database.insert("title_setting", values)
    }

    fun insertAll(dataBooks: List<TitleProgress>): Boolean {
        val pageCount = pageCount(dataBooks.size)

        for (i in 0 until pageCount) {
            var result = true
            val (start, end) = getRange(dataBooks.size, i)
            val chunk = dataBooks.subList(start, end)

            Database.beginTransaction()
            for (item in chunk) {
                result = insert(item)
                // On a failed insert the rest of this batch is skipped, but endTransaction still
                // runs before returning false.
                if (result) continue
                Log.v("failed insert db title_setting : titleId = ${item.titleId}")
                break
            }
            Database.endTransaction()

            if (!result) {
                return false // Insertion failed
            }
        }
        return true // All insertions succeeded
    }

    fun updateOwnedFlag(titleId: String, state: CheckedState) : Boolean {
        val where = "title_id = ?"
        val params = arrayOf(titleId)

        val values = ContentValues()
        values.put("owned_checked_flag", state.value)
        return Database.update("title_setting", values, where, params)
    }

    fun updateVolumeOrder(titleId: String, state: SortMethodState) : Boolean {
        val where = "title_id = ?"
        val params = arrayOf(titleId)

        val values = ContentValues()
        values.put("volume_order", state.value)
        return Database.update("title_setting", values, where, params )
    }

}
