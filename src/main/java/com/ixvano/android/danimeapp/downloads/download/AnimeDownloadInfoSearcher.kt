/*
 * Answers questions about the download queue by running count and sum queries against the
 * Downloads provider, plus existence and ID lookups on Contents. Status ranges select the rows:
 * below 200 is in progress, 100 to 199 running, 200 up to 300 success, and 400 and above failure.
 * Each query closes its cursor before the result is handed back.
 */
package com.ixvano.android.danimeapp.downloads.download

import android.database.Cursor
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.contents.Contents
import com.ixvano.android.danimeapp.downloads.Downloads

/**
 * コンテント本ダウンロードに関する件数の取得を行う。
 */
class AnimeDownloadInfoSearcher {

    private val resolver = MyApplication.getInstance().applicationContext.contentResolver


    /**
     * 与えられた条件から、実行されたクエリの件数を返す。
     *
     * @param selection where条件。
     * @param selectionArgs バインド配列。
     * @return 件数。取得できなかった場合は-1。
     */
    private fun executeCountQuery(selection: String, selectionArgs: Array<String>?): Int {
        var cursor: Cursor? = null
        try {
            // Projects count(*) so the first column of the single result row holds the count; -1
            // means no cursor or no row came back.
            cursor = resolver.query(
                Downloads.CONTENT_URI,
                arrayOf("count(*)"),
                selection,
                selectionArgs,
                null
            )
            if(cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0)
            }
            return -1
        } finally {
            cursor?.close()
        }
    }

    /**
     * 現時点で追加される可能性のあるダウンロード可能な最大数を返す。
     *
     * @return ダウンロード可能な件数。
     */
    fun countDownloadPossibleNumber(): Int {
        val countUnderway: Int = queryCountRunning()
        // Subtracts only rows with status 100 to 199; if MAX_DOWNLOADS were 10 and 3 rows were
        // running, the result would be 7.
        return Downloads.MAX_DOWNLOADS - countUnderway
    }

    /**
     * 旧コンテントIDの一覧を取得する
     */
    val oldContentIdList: ArrayList<String>
        get() {
            // Builds a new list on each access; license_expiration_date is fetched but only
            // content_id is read, and the list is empty when there are no rows or no cursor.
            val oldContentIdList = ArrayList<String>()
            var cursor: Cursor? = null
            try {
                cursor = resolver.query(
                    Contents.CONTENT_OLD_URI,
                    arrayOf("content_id", "license_expiration_date"),
                    null,
                    null,
                    null
                )
                if(cursor != null && cursor.moveToFirst()) {
                    do {
                        oldContentIdList.add(cursor.getString(0))
                    } while(cursor.moveToNext())
                }
            } finally {
                cursor?.close()
            }
            return oldContentIdList
        }

    /**
     * すでに指定のコンテントがダウンロード中かどうか判定する。
     *
     * @param contentId コンテントID。
     * @return true=ダウンロード中、false=ダウンロード中でない。
     */
    fun isAlreadyDownloaded(contentId: String): Boolean {
        var selection = "(status < '200') AND (content_id = ? )"
        val selectionArgs = arrayOf(contentId)
        // A -1 from a failed query counts as not downloading.
        return executeCountQuery(selection, selectionArgs) > 0
    }

    /**
     * 既に指定のコンテントがダウンロード済みかどうか判定する。
     *
     * @param contentId コンテントID。
     * @return true=ダウンロード済、false=ダウンロードできていない。
     */
    fun isAlreadyDownloadedContents(contentId: String): Boolean {
        val query = resolver.query(Contents.CONTENT_URI, null, "content_id = ?", arrayOf(contentId), null)
        // Any row in Contents for the ID counts as downloaded, whatever its columns hold.
        val exists = query != null && query.count > 0
        query?.close()
        return exists
    }

    /**
     * ダウンロード可能最大値を超えるデータが存在するかどうか。
     *
     * @return true=失敗以外のダウンロードの件数が最大値を超えている。
     */
    fun isDiscrepantDB(): Boolean {
        // Uses strictly greater than, so exactly MAX_DOWNLOADS non-failed rows is not a
        // discrepancy, while canInitDownload already refuses a new download at that count.
        return queryCountIgnoreFailure() > Downloads.MAX_DOWNLOADS
    }

    /**
     * 失敗のダウンロードの件数を取得する。
     *
     * @return 件数。
     */
    fun queryCountFailure(): Int {
        val selection: String = "(status >= '400')"
        return executeCountQuery(selection, null)
    }

    /**
     * 失敗以外のダウンロードの件数を取得する。
     *
     * @return 件数。
     */
    fun queryCountIgnoreFailure(): Int {
        val selection: String = "(status < '400')"
        return executeCountQuery(selection, null)
    }

    /**
     * 実行中のダウンロードの件数を取得する。
     *
     * @return 件数。
     */
    fun queryCountRunning(): Int {
        val selection: String = "(status >= '100') AND (status <= '199')"
        return executeCountQuery(selection, null)
    }

    /**
     * 成功したダウンロードの件数を取得する。
     *
     * @return 件数。
     */
    fun queryCountSuccess(): Int {
        val selection: String = "(status >= '200') AND (status < '300')"
        return executeCountQuery(selection, null)
    }

    /**
     * ダウンロードキューに追加されているコンテントファイルの残サイズ合計を取得する。
     * 実行中または失敗のダウンロードについて
     * sum(total_content_length) - sum(current_bytes) - sum(downloaded_file_bytes) を計算する。
     *
     * @return サイズの合計。
     */
    fun queryTotalBytesNotYetDownloads(): Long {
        var cursor: Cursor? = null
        try {
            // AND binds tighter than OR, so rows that are either running or failed are summed;
            // with totals of 1000, current 300 and downloaded 200, the result is 500 bytes, and it
            // is 0 when no cursor or row comes back.
            cursor = resolver.query(
                Downloads.CONTENT_URI,
                arrayOf(
                    (" sum(total_content_length)"
                            + " - sum(current_bytes)"
                            + " - sum(downloaded_file_bytes)")
                ),
                ("(status >= '100') AND (status <= '199')"
                        + " OR (status >= '400')"),
                null,
                null
            )
            if(cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0)
            }
            return 0
        } finally {
            cursor?.close()
        }
    }
}
