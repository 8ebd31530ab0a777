/*
 * Reads and writes the book_contents table through the Database object. It offers deletes by ID,
 * title, ownership and expiry, reads that left-join book_download_status twice so each row carries
 * the download state of both its own volume and its free volume, bulk insert and update, and
 * single-field updates. Lookups and single-field updates match an ID against content_id or
 * free_volume_id, so a free-volume ID reaches the row that lists it. Long ID lists are cut into
 * chunks of MAX_QUERY_SIZE per statement, and bulk writes wrap each batch in its own transaction.
 * Failures come back as false or null, except in the bulk writes, which throw.
 */
package unnamed

import android.content.ContentValues
import com.ixvano.android.danimeapp.log.Log

// book_contents テーブルへのアクセス
class BookContentsStore {
    // テーブル内のすべての本を削除
    fun deleteAll(): Boolean {
        // Returns whatever Database.execute reports; no row count is checked, so deleting from an
        // already empty table still returns the execute result.
        return Database.execute(
            """
                DELETE FROM book_contents;
            """.trimIndent().trim()
        )
    }

    // 本IDを指定して削除する。無料巻IDとマッチングさせる
    fun deleteByContentIds(contentIds: List<String>): Boolean {
        // Empty IDs are dropped first; if none remain, the method returns false without touching
        // the database.
        val deleteIds = contentIds.filter { it.isNotEmpty() }
        if (deleteIds.isEmpty()) {
            return false
        }
        // Each ID becomes a SQL string literal with single quotes doubled, e.g. O'Neil becomes
        // 'O''Neil', because the IDs are spliced into the statement text rather than bound.
        val quotedIds = deleteIds.map { "'${it.replace("'", "''")}'" }
        // Splits the quoted IDs into lists of at most 500, e.g. 1200 IDs give chunks of 500, 500
        // and 200.
        val divDeleteIds = quotedIds.chunked(MAX_QUERY_SIZE)
        // 分割数だけ、全IDを対象にした削除を実行する
        for (div in divDeleteIds) {
            val sqlIds = quotedIds.joinToString(",")
            val sql = """
                |DELETE FROM book_contents 
                |WHERE content_id IN ($sqlIds)
                |OR free_volume_id IN ($sqlIds)
            """.trimMargin()
            // The first failing statement ends the loop with false; statements that already ran
            // are not undone here.
            if (!Database.execute(sql.trim())) {
                return false
            }
        }
        return true
    }

    // タイトルIDを指定して削除する
    fun deleteByTitleIds(titleIds: List<String>): Boolean {
        // True when every ID is empty, including an empty list (0 == 0), in which case the method
        // returns false; if at least one ID is non-empty, the empty ones are still quoted into the
        // IN list as ''.
        val allIdsEmpty = titleIds.size == titleIds.filter { it.isEmpty() }.size
        if (allIdsEmpty) {
            return false
        }
        // Quotes each title ID the same way as deleteByContentIds and runs one DELETE per chunk of
        // up to 500, e.g. 1200 IDs give three statements.
        val divDeleteIds = titleIds
            .map { "'${it.replace("'", "''")}'" }
            .chunked(MAX_QUERY_SIZE)
        for (div in divDeleteIds) {
            val sqlIds = div.joinToString(",")
            val sql = """
                |DELETE FROM book_contents 
                |WHERE title_id in ($sqlIds)
            """.trimMargin()
            // Stops at the first failed chunk and returns false, leaving earlier chunks deleted.
            if (!Database.execute(sql.trim())) {
                return false
            }
        }
        return true
    }

    // 購入済みの巻が一つもない作品の情報をすべて削除する
    fun deleteUnownedTitles() : Boolean {
        // The subquery counts, per title_id, the rows whose purchase_have_status or
        // free_volume_purchase_have_status is 1; titles whose count is 0 lose all their rows, so a
        // single owned or free-owned volume keeps the whole title.
        return Database.execute("DELETE FROM book_contents WHERE title_id IN (SELECT t.title_id FROM book_contents AS t GROUP BY t.title_id HAVING SUM(CASE WHEN t.purchase_have_status = 1 OR t.free_volume_purchase_have_status = 1 THEN 1 ELSE 0 END ) = 0);".trim())
    }

    // 終了日時が未設定か過ぎた本をすべて削除（購入してない本のみ）
    fun deleteExpired() : Boolean {
        // Only rows whose purchase_have_status equals OwnershipState.UNOWNED.code are touched;
        // among them, a row is removed when its end_time is empty or compares as text below the
        // current ContentMeta().formattedTime.
        val query = """
          |DELETE FROM book_contents
          |WHERE purchase_have_status = ${OwnershipState.UNOWNED.code}
          |AND (
          |    end_time = ''
          | OR end_time < '${ContentMeta().formattedTime}'
          |);
          """.trimMargin().trim()
        return Database.execute(query)
    }

    /**
     * Returns null for an empty ID, a failed query or no match; otherwise it returns the first
     * mapped row whose content_id or free_volume_id equals the ID.
     */
    fun findByContentId(contentId: String): BookRecord? {
        if (contentId.isEmpty()) {
            return null
        }
        // The LEFT JOINs keep rows that have no download record, and COALESCE turns a missing
        // status into 0 and a missing error code into an empty string, for both the row's own
        // volume and its free volume.
        val query = """    
            SELECT
                book_contents.*,
                COALESCE(bds.download_status, 0) AS download_status,
                COALESCE(bds.download_error_code, '') AS download_error_code,
                COALESCE(bds_free.download_status, 0) AS free_volume_download_status,
                COALESCE(bds_free.download_error_code, '') AS free_volume_download_error_code
            FROM book_contents 
            LEFT JOIN book_download_status AS bds
                ON book_contents.content_id = bds.content_id
            LEFT JOIN book_download_status AS bds_free
                ON book_contents.free_volume_id = bds_free.content_id
            
 WHERE book_contents.content_id = ? OR book_contents.free_volume_id = ?""".trimIndent()
        val cursor = Database.query(query, arrayOf(contentId, contentId)) ?: return null
        val mapper = BookVolumeCursorMapper(cursor)
        val bookVolumes = mapper.readVolumes()
        cursor.close()
        return if (bookVolumes.isNotEmpty()) bookVolumes.first() else null
    }

    // 現在の登録数を取得し返す。
    fun countRecords(): Int {
        // A null cursor or a result with no rows is logged and yields 0, the same value an empty
        // table gives.
        val cursor = Database.query("SELECT COUNT(*) FROM book_contents", null)
        var count = 0
        if (cursor == null) {
            Log.e("failed getDBRecordCount from bookContentsDB")
        } else {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0)
            } else {
                Log.e("failed CountQuery Returned NoRows")

            }
            cursor.close()
        }
        return count
    }

    fun findAll(): List<BookRecord>? {
        val query = """SELECT
    book_contents.*,
    COALESCE(bds.download_status, 0) AS download_status,
    COALESCE(bds.download_error_code, '') AS download_error_code,
    COALESCE(bds_free.download_status, 0) AS free_volume_download_status,
    COALESCE(bds_free.download_error_code, '') AS free_volume_download_error_code
FROM book_contents 
LEFT JOIN book_download_status AS bds
    ON book_contents.content_id = bds.content_id
LEFT JOIN book_download_status AS bds_free
    ON book_contents.free_volume_id = bds_free.content_id"""
        // Null comes back only when the query yields no cursor; an empty table gives an empty
        // list.
        val cursor = Database.query(query) ?: return null
        val mapper = BookVolumeCursorMapper(cursor)
        val bookVolumes = mapper.readVolumes()
        cursor.close()
        return bookVolumes
    }

    /**
     * Matches content_id only, unlike findByContentId. Rows from all chunks are concatenated in
     * chunk order. An empty list runs no query and returns an empty list, and a null cursor for
     * any chunk returns null, discarding the rows already gathered.
     */
    fun findByContentIds(contentIds: List<String>): List<BookRecord>? {
        // Ignores its argument, so joinToString emits one placeholder per ID, e.g. three IDs give
        // ?,?,?.
        fun contentIdPlaceholder(value: String): CharSequence {
            return "?"
        }

        val bookVolumes = mutableListOf<BookRecord>()
        contentIds.chunked(MAX_QUERY_SIZE).forEach { chunked ->
            val idString = chunked.joinToString(",") { contentIdPlaceholder(it) }
            val whereCondition = "book_contents.content_id IN ($idString)"
            val query = """    
            SELECT
                book_contents.*,
                COALESCE(bds.download_status, 0) AS download_status,
                COALESCE(bds.download_error_code, '') AS download_error_code,
                COALESCE(bds_free.download_status, 0) AS free_volume_download_status,
                COALESCE(bds_free.download_error_code, '') AS free_volume_download_error_code
            FROM book_contents 
            LEFT JOIN book_download_status AS bds
                ON book_contents.content_id = bds.content_id
            LEFT JOIN book_download_status AS bds_free
                ON book_contents.free_volume_id = bds_free.content_id
            
 WHERE $whereCondition""".trimIndent()
            // The chunk's IDs are bound in the same order as the placeholders, so no quoting is
            // needed here.
            val cursor = Database.query(query, chunked.toTypedArray()) ?: return null
            val mapper = BookVolumeCursorMapper(cursor)
            bookVolumes.addAll(mapper.readVolumes())
            cursor.close()
        }
        return bookVolumes
    }

    /**
     * Follows the same chunking, binding and null rules as findByContentIds, but matches title_id,
     * so one ID can return many rows.
     */
    fun findByTitleIds(titleIds: List<String>): List<BookRecord>? {
        fun titleIdPlaceholder(value: String): CharSequence {
            return "?"
        }

        val bookVolumes = mutableListOf<BookRecord>()
        titleIds.chunked(MAX_QUERY_SIZE).forEach { chunked ->
            val idString = chunked.joinToString(",") { titleIdPlaceholder(it) }
            val whereCondition = "book_contents.title_id IN ($idString)"
            val query = """    
            SELECT
                book_contents.*,
                COALESCE(bds.download_status, 0) AS download_status,
                COALESCE(bds.download_error_code, '') AS download_error_code,
                COALESCE(bds_free.download_status, 0) AS free_volume_download_status,
                COALESCE(bds_free.download_error_code, '') AS free_volume_download_error_code
            FROM book_contents 
            LEFT JOIN book_download_status AS bds
                ON book_contents.content_id = bds.content_id
            LEFT JOIN book_download_status AS bds_free
                ON book_contents.free_volume_id = bds_free.content_id
            
 WHERE $whereCondition""".trimIndent()
            val cursor = Database.query(query, chunked.toTypedArray()) ?: return null
            val mapper = BookVolumeCursorMapper(cursor)
            bookVolumes.addAll(mapper.readVolumes())
            cursor.close()
        }
        return bookVolumes
    }


    /**
     * Counts batches, rounding up: 1200 items with a maximum of 500 give ceil(2.4) = 3, and 0
     * items give 0, so the callers' loops do not run.
     */
    fun pageCount(dataSize: Int, maxDataSize: Int): Int {
        return Math.ceil(dataSize.toDouble() / maxDataSize).toInt()
    }

    /**
     * Gives an exclusive end for subList, capped at dataSize: with dataSize 1200 and maxDataSize
     * 500, i = 2 yields (1000, 1200).
     */
    fun batchRange(dataSize: Int, maxDataSize: Int, i: Int): Pair<Int, Int> {
        val start = i * MAX_QUERY_SIZE
        val end = if (dataSize > start + maxDataSize) start + maxDataSize else dataSize
        return Pair(start, end)
    }

    /**
     * Inserts in batches of up to 500, each between beginTransaction and commitTransaction.
     * Records for which toVolumeValues returns null are skipped. The first failed insert logs the
     * content ID and throws before that batch's commitTransaction; earlier batches are already
     * committed.
     */
    @Throws(Exception::class)
    fun insertAll(insertDataList: List<BookRecord>) {
        val calcPageCount = pageCount(
            insertDataList.size,
            MAX_QUERY_SIZE
        )
        for (i in 0 until calcPageCount) {
            val (start, end) = batchRange(
                insertDataList.size,
                MAX_QUERY_SIZE,
                i
            )
            val subDataList = insertDataList.subList(start, end)
            Database.beginTransaction()
            for (data in subDataList) {
                val values = BookContentValuesFactory().toVolumeValues(data) ?: continue
                val isSuccess = Database.insert("book_contents", values)
                if (!isSuccess) {
                    Log.v("failed insert db : contentId = ${data.contentId}")
                    throw Exception("failed insert db")
                }
            }
            Database.commitTransaction()
        }
    }

    /**
     * Updates each content by content_id only, unlike the single-field updates that also match
     * free_volume_id. Batching, transactions and throw-on-failure follow insertAll, and contents
     * whose toBookValues returns null are left unchanged.
     */
    @Throws(Exception::class)
    fun updateAll(updateDataList: List<BookContent>) {
        val calcPageCount = pageCount(
            updateDataList.size,
            MAX_QUERY_SIZE
        )
        for (i in 0 until calcPageCount) {
            val (start, end) = batchRange(
                updateDataList.size,
                MAX_QUERY_SIZE,
                i
            )
            val subDataList = updateDataList.subList(start, end)
            Database.beginTransaction()
            for (content in subDataList) {
                val whereClause = "content_id = ?"
                val whereArgs = arrayOf(content.contentId)
                val values = BookContentValuesFactory().toBookValues(content)
                if (values != null) {
                    val isSuccess = Database.update(
                        "book_contents",
                        values,
                        whereClause,
                        whereArgs
                    )

                    if (!isSuccess) {
                        Log.v("failed update db : contentId = ${content.contentId}")
                        throw Exception("failed update db")
                    }
                }
            }
            Database.commitTransaction()
        }
    }

    /**
     * Writes progress.limit into progress for every row whose content_id or free_volume_id equals
     * the ID; an empty ID returns false without a query.
     */
    fun updateProgress(contentId: String, progress: PageLimit): Boolean {
        if (contentId.isEmpty()) {
            return false
        }
        val values = ContentValues()
        values.put("progress", progress.limit)
        val whereClause =
            "book_contents.content_id = ? OR book_contents.free_volume_id = ?"
        val whereArgs = arrayOf(contentId, contentId)
        return Database.update(
            "book_contents",
            values,
            whereClause,
            whereArgs
        )
    }

    /**
     * Builds one UPDATE that sets book_reading_completed to readUnread, spliced in as raw SQL
     * text, on every row matching a listed ID in content_id or free_volume_id. Each row's
     * completed timestamp is set through a CASE with a pair of WHEN branches per ID.
     */
    fun updateReadStatus(
        contentList: List<ContentIdWithData>,
        readUnread: String
    ): Boolean {
        val contentIds = mutableListOf<String>()
        val updateQuery = mutableListOf<String>()
        contentList.forEach { content ->
            if (content.contentId.isEmpty()) {
                return@forEach // continue
            }
            // When contentData is missing, a fresh ContentMeta() is used, so its formattedTime
            // becomes the stored timestamp.
            val data = content.contentData ?: ContentMeta()
            // Quotes are doubled because the ID is spliced into the SQL, e.g. a'b becomes 'a''b'.
            val quotedId = content.contentId.replace("'", "''")
            contentIds.add("'$quotedId'")
            // CASE takes the first matching WHEN in list order, so for ID x the pair reads WHEN
            // content_id = 'x' THEN t WHEN free_volume_id = 'x' THEN t.
            updateQuery.add("WHEN content_id = '$quotedId' THEN '${data.formattedTime}'")
            updateQuery.add("WHEN free_volume_id = '$quotedId' THEN '${data.formattedTime}'")
        }
        // Reached with nothing to update when the list is empty or every ID was empty.
        if (contentIds.isEmpty()) {
            return false
        }
        val inQuery = contentIds.joinToString(",")
        val sql = """
            |UPDATE book_contents 
            |SET book_reading_completed = $readUnread, 
            |book_reading_completed_update_at = CASE ${updateQuery.joinToString(" ")} 
            |END WHERE content_id IN ($inQuery) 
            |OR free_volume_id IN ($inQuery);
            """.trimMargin().trim()
        return Database.execute(sql)
    }

    /**
     * Stores readingPosition in set_position for rows matching by content_id or free_volume_id; an
     * empty ID returns false.
     */
    fun updateReadingPosition(contentId: String, readingPosition: String): Boolean {
        if (contentId.isEmpty()) {
            return false
        }
        val values = ContentValues()
        values.put("set_position", readingPosition)
        val whereClause =
            "book_contents.content_id = ? OR book_contents.free_volume_id = ?"
        val whereArgs = arrayOf(contentId, contentId)
        return Database.update(
            "book_contents",
            values,
            whereClause,
            whereArgs
        )
    }

    fun updateSetPositionTime(contentId: String, updateContentMeta: ContentMeta?): Boolean {
        if (contentId.isEmpty()) {
            return false
        }
        val values = ContentValues()
        // A null meta stores an empty string instead of a time.
        val updateTime = updateContentMeta?.formattedTime ?: ""
        values.put("set_position_update_at", updateTime)
        val whereClause =
            "book_contents.content_id = ? OR book_contents.free_volume_id = ?"
        val whereArgs = arrayOf(contentId, contentId)
        return Database.update(
            "book_contents",
            values,
            whereClause,
            whereArgs
        )
    }

    /**
     * Writes lastReadDate.formattedTime into last_read_unixtime, using the same either-ID match as
     * the other single-field updates.
     */
    fun updateLastReadDate(contentId: String, lastReadDate: ContentMeta): Boolean {
        if (contentId.isEmpty()) {
            return false
        }
        val values = ContentValues()
        values.put("last_read_unixtime", lastReadDate.formattedTime)
        val whereClause =
            "book_contents.content_id = ? OR book_contents.free_volume_id = ?"
        val whereArgs = arrayOf(contentId, contentId)
        return Database.update(
            "book_contents",
            values,
            whereClause,
            whereArgs
        )
    }

    companion object {
        /**
         * Upper bound on the IDs in one IN clause and on the rows in one insert or update batch.
         */
        private const val MAX_QUERY_SIZE = 500
    }
}
