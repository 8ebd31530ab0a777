/*
 * Keeps the book_download_status table in step with the download states of contents identified by
 * content ID. updateStatuses routes a batch: NO_DOWNLOAD deletes rows, and other statuses update
 * each row or insert it when the update fails. Both paths work in chunks of 500 IDs, opening the
 * Database before each chunk and closing it after, including on an early failure return.
 * clearStatusTable empties the table, and selectByStatus reads the rows with one status, joined to
 * book_contents for their data type.
 */
package unnamed

import android.database.Cursor

import com.ixvano.android.danimeapp.log.Log

class DownloadStatusRepository {
    /**
     * ダウンロードステータス情報更新
     *
     * @param dataList
     * @param status
     * @param downloadErrorCode
     * @return 更新の成否(true:成功 false:失敗)
     */
    fun updateStatuses(dataList: List<String>, status: DownloadStatus, downloadErrorCode: String? = null): Boolean {
        // An empty list never touches the database and counts as success.
        if (dataList.isEmpty()) {
            return true
        } else if (status == DownloadStatus.NO_DOWNLOAD) {
            return deleteStatuses(dataList)
        } else {
            return upsertStatuses(dataList, status, downloadErrorCode)
        }
    }
    /**
     * ContentIdListの更新または新規作成を行う
     *
     * @param list
     * @param status
     * @param downloadErrorCode
     * @return 成否(true:成功 false:失敗)
     */
    private fun upsertStatuses(list: List<String>, status: DownloadStatus, downloadErrorCode: String?): Boolean {
        // For 1,200 IDs the chunks are 500, 500 and 200, and each chunk gets its own open and
        // close. A return inside the forEach leaves upsertStatuses itself.
        list.chunked(500).forEach groupList@{
            Database.open()
            it.iterator().forEach {
                val statusInfo = ContentInfo3(it, status.code, downloadErrorCode, "")
                val where = DownloadStatusQuery().whereContentIds(listOf(it))
                // A false update result is taken to mean there was no row to change, so the row is
                // inserted instead. The last ContentInfo3 argument is always an empty string here.
                val result = if (Database.update(
                        "book_download_status",
                        DownloadStatusQuery().updateQuery(statusInfo),
                        where.sql,
                        where.args
                    )) true else {
                    Database.insert("book_download_status", DownloadStatusQuery().insertQuery(statusInfo))
                }
                // At the first failed ID the database is closed and false is returned. Rows
                // written before it, including those in earlier chunks, stay as they are.
                if (!result) {
                    Database.close()
                    Log.e("failed upsert data")
                    return false
                }
            }
            Database.close()
        }
        return true
    }
    /**
     * ダウンロードステータス情報削除
     *
     * @param list
     * @return 削除の成否(true:成功 false:失敗)
     */
    private fun deleteStatuses(list: List<String>): Boolean {
        list.chunked(500).forEach groupList@{
            Database.open()
            // Unlike the upsert path, each chunk is removed with a single delete covering all of
            // its IDs.
            val where = DownloadStatusQuery().whereContentIds(it)
            if (!Database.delete("book_download_status", where.sql, where.args)) {
                Database.close()
                Log.e("failed delete data")
                return false
            }
            Database.close()
        }
        return true
    }

    /**
     * ダウンロードステータステーブルクリア
     *
     * @return 削除の成否(true:成功 false:失敗)
     */
    fun clearStatusTable(): Boolean {
        // This method calls neither Database.open nor Database.close, unlike the chunked methods.
        if (!Database.clearTable("book_download_status")) {
            Log.e("failed delete book_download_status table data")
            return false
        }
        return true
    }

    /**
     * 指定ステータスのダウンロードステータス情報取得
     *
     * @param status
     * @return ダウンロードステータス情報のリスト(取得できない場合は空)
     */
    fun selectByStatus(status: DownloadStatus): List<ContentInfo3> {
        // A book_contents row matches on either content_id or free_volume_id. A status row
        // matching neither still appears, with a null data type.
        val cursor: Cursor? = Database.rawQuery(
            """
            SELECT
                bds.content_id, bds.download_status, bds.download_error_code, bc.content_data_type
            FROM book_download_status AS bds
            LEFT JOIN book_contents AS bc
                ON bds.content_id = bc.content_id
                OR bds.content_id = bc.free_volume_id
            WHERE bds.download_status = ?
            """.trimIndent(),
            arrayOf(status.code.toString())
        )
        // A null cursor gives an empty list. Otherwise the cursor is closed after its rows are
        // read.
        if (cursor == null) {
            Log.v("empty data")
            return emptyList()
        }
        val list = DownloadStatusCursorReader(cursor).read()
        cursor.close()
        return list
    }

    companion object
}
