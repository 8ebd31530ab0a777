/*
 * Wraps one named table of title IDs. Bulk inserts and deletes run in transactions of up to 500
 * IDs each, and queryAll reads every row back as a map from column to value. A failed insert or
 * delete ends the open transaction and throws, so later chunks are not processed.
 */
package unnamed

import android.content.ContentValues
import android.database.DatabaseUtils
import com.ixvano.android.danimeapp.log.Log

/**
 * タイトルIDを扱うDatabaseのラッパークラス
 */
internal class TitleTable(private val tableName: String) {
    internal fun insertTitleIds(titleIds: List<String>) {
        if (titleIds.isEmpty()) return

        // For example, 1,200 IDs become chunks of 500, 500 and 200, each inside its own begin and
        // end transaction pair.
        titleIds.chunked(500).forEach { titleIdsChunk ->
            Database.beginTransaction()
            titleIdsChunk.forEach {
                val values = TitleQueryFactory().createTitleIdValues(it)
                // The transaction is ended before throwing so that it is not left open when the
                // exception escapes.
                if (!Database.insert(tableName, values)) {
                    Database.endTransaction()
                    Log.e("failed insert db : titleId = $it")
                    throw Exception("failed insert db")
                }
            }
            Database.endTransaction()
        }
    }

    /**
     * Returns null only when the query yields no cursor; a read error partway through is logged
     * and the rows read so far are returned.
     */
    internal fun queryAll(): List<Map<String, Any?>>? {
        val cursor = Database
            .query(tableName, null, null, null) ?: return null
        val list = ArrayList<Map<String, Any?>>()
        cursor.use { cur ->
            try {
                // ContentValuesを行ごとにクリアして再利用している
                val contentValues = ContentValues()
                while (cur.moveToNext()) {
                    contentValues.clear()
                    DatabaseUtils.cursorRowToContentValues(cur, contentValues)
                    val values: Set<Map.Entry<String, Any>> = contentValues.valueSet()
                    val map = values.associate { it.key to it.value }
                    list.add(map)
                }
            } catch (e: Exception) {
                Log.e("failed db get $e")
            }
        }
        return list
    }

    internal fun deleteByTitleIds(titleIds: List<String>) {
        if (titleIds.isEmpty()) return

        titleIds.chunked(500).forEach { titleIdsChunk ->
            Database.beginTransaction()
            val where = TitleQueryFactory().createTitleIdFilter(titleIdsChunk)
            if (!Database.delete(tableName, where.sql, where.args)) {
                Database.endTransaction()
                Log.e("failed delete db : titleIds = $titleIdsChunk")
                throw Exception("failed delete db")
            }
            Database.endTransaction()
        }
    }
}
