/*
 * Changes the download queue and content tables through the application's ContentResolver: it
 * registers new downloads, deletes, pauses and restarts them by content ID, and fetches DRM
 * licenses. executeDownload clears finished or failed rows for the ID, inserts the download row
 * and series data, then starts a background thread that writes the license result back to both
 * tables. Bulk operations split the IDs into sets of at most 500 and build one OR clause with
 * bound arguments for each set, so each set runs its own statements.
 */
package com.ixvano.android.danimeapp.downloads.download

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.contents.Contents
import com.ixvano.android.danimeapp.contents.SeriesDataUpdater
import com.ixvano.android.danimeapp.downloads.CompleteDownloadNotifier
import com.ixvano.android.danimeapp.downloads.Downloads
import com.ixvano.android.danimeapp.drm.LicenseManager
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.ContextUtils
import com.ixvano.android.danimeapp.util.IOUtils
import com.ixvano.android.danimeapp.util.MiscUtils
import unnamed.AnalyticsEvent

class AnimeDownloadController(private val context: Context) {

    /**
     * The resolver comes from the application context, while the constructor's context is only
     * passed to LicenseManager and ContextUtils.
     */
    private val resolver = MyApplication.getInstance().applicationContext.contentResolver


    /**
     * コンテント DRM ライセンス取得
     */
    private fun acquireLicense(info: AnimeDownloadRequestInfo) {
        // The license request runs on a new thread, so the caller does not wait for it; on success
        // the expiration date is stored in both tables and a success event is sent, otherwise a
        // failure event carries the status and error code joined by a hyphen.
        val thread = Thread {
            val request = LicenseManager.Request()
            request.mContentId = info.contentId
            request.mMpdUrl = info.mpdUrl
            request.mLicenseUrl = info.licenseUrl
            request.mCustomDataUrl = info.customDataUrl
            request.mOneTimeKey = info.oneTimeKey
            val result = LicenseManager.getInstance(context).execute(request)
            if (result.isOK) {
                updateLicenseExpiration(info.contentId, result.mLicenseExpiration)
                sendFAAcquireLicenseSuccess()
            } else {
                sendFAAcquireLicenseFailed("${result.mStatus}-${result.mErrorCode}")
            }
        }
        thread.start()
    }

    /**
     * リスト内の要素数からWHERE句を生成する
     */
    private fun createWhereQuery(ids: List<String>): String? {
        // Returns null for an empty list and a bare clause for one ID; three IDs give (content_id
        // = ? OR content_id = ? OR content_id = ?), one placeholder per ID in the same order as
        // the argument array.
        when {
            ids.isEmpty() -> {
                return null
            }
            ids.size == 1 -> {
                return "content_id = ?"
            }
            else -> {
                return "(" + ids.joinToString(" OR ") { "content_id = ?" } + ")"
            }
        }
    }

    fun deleteAllDownload() {
        resolver.delete(Contents.CONTENT_URI, null, null)
        resolver.delete(Downloads.CONTENT_URI, null, null)
    }

    fun deleteCompleteQueue(): Int {
        return resolver.delete(Downloads.CONTENT_TRIM_URI, null, null)
    }

    fun deleteDownload(contentId: String) {
        resolver.delete(Contents.CONTENT_URI, "content_id = ?", arrayOf(contentId))
        resolver.delete(Downloads.CONTENT_URI, "content_id = ?", arrayOf(contentId))
        // コンテントグループを削除する
        val list = java.util.ArrayList(listOf(contentId))
        // Unlike the bulk delete, this single-ID path also removes the content group, passing it a
        // one-element mutable list.
        ContextUtils.deleteContentGroup(context, list)
    }

    /**
     * 指定されたコンテントIDのデータを一括削除する
     * @param contentIds 削除対象となるコンテントIDリスト
     */
    fun deleteDownloads(contentIds: List<String>) {
        // Each set of up to 500 IDs gets its own pair of deletes; the sets are never empty, so the
        // null branch of createWhereQuery is not reached here.
        val divideIdSets = divideContentIdsBySqliteMaxCount(contentIds)
        for (divideIdSet in divideIdSets) {
            val idList = divideIdSet.toList()
            val where = createWhereQuery(idList) ?: return
            val whereArgs = idList.toTypedArray()

            // クエリを実行
            resolver.delete(Contents.CONTENT_URI, where, whereArgs)
            resolver.delete(Downloads.CONTENT_URI, where, whereArgs)
        }
    }

    /**
     * ダウンロード実行
     */
    fun executeDownload(requestInfo: AnimeDownloadRequestInfo) {
        // Finished or failed rows are removed before the new row is inserted, and the row exists
        // before the license thread tries to write its expiration into it.
        removeCompleteTaskFor(requestInfo.contentId)
        start(requestInfo)
        acquireLicense(requestInfo)
    }

    /**
     * 実行中のダウンロードを一時停止する。
     * @param contentIds 一時停止対象となるコンテントIDリスト
     */
    fun pauseRunningDownload(contentIds: List<String>) {
        val divideIdSets = divideContentIdsBySqliteMaxCount(contentIds)
        for (divideIdSet in divideIdSets) {
            val idList = divideIdSet.toList()
            val where = createWhereQuery(idList) ?: return
            val whereArgs = idList.toTypedArray()

            // 実行中のダウンロードを一時停止する
            val whereRunning = ("(status >= '100') AND (status <= '199')" +
                    if (!TextUtils.isEmpty(where)) " AND ($where)" else "")
            val values = ContentValues()
            values.put("status", Downloads.STATUS_WAITING_FOR_USER_RESTART)
            values.put("control", Downloads.CONTROL_PAUSED)
            val uri = Downloads.CONTENT_URI

            resolver.update(uri, values, whereRunning, whereArgs)

            // status 190 のものも一時停止にする
            val whereDownloadNotificationWait = ("(status = '190')" + if (!TextUtils.isEmpty(
                    where
                )
            ) " AND ($where)" else "")
            values.put("status", Downloads.STATUS_WAITING_FOR_USER_RESTART)
            resolver.update(uri, values, whereDownloadNotificationWait, whereArgs)
        }
    }

    /**
     * ダウンロードの再開を行う。
     * @param contentIds 再開対象となるコンテントIDリスト
     */
    fun restartDownload(contentIds: List<String>) {
        val divideIdSets = divideContentIdsBySqliteMaxCount(contentIds)
        for (divideIdSet in divideIdSets) {
            val idList = divideIdSet.toList()
            val where = createWhereQuery(idList) ?: return
            val whereArgs = idList.toTypedArray()
            // エラーになったダウンロードを再開する
            Log.v("restart error queue. where=$where AND (status >= '400')")
            // Rows at status 400 or above go back to pending; the notified flag and failure count
            // are cleared, pv_result is nulled and last_modification is set to now.
            val values = ContentValues()
            values.put("status", Downloads.STATUS_PENDING)
            // 通知済みフラグを未通知に戻す
            values.put("notified", 0)
            values.put("last_modification", System.currentTimeMillis())
            values.put("download_num_failed", 0)
            values.putNull("pv_result")
            resolver.update(
                Downloads.CONTENT_URI, values,
                "$where AND (status >= '400')", whereArgs
            )

            // 一時停止中のダウンロードを再開する
            Log.v("restart pause queue. where=$where AND ((status = '193') OR (status = '194'))")
            // Rows at status 193 or 194 go back to pending with control set to run, and their
            // counters are left as they are.
            val pausedValues = ContentValues()
            pausedValues.put("status", Downloads.STATUS_PENDING)
            pausedValues.put("control", Downloads.CONTROL_RUN)
            resolver.update(
                Downloads.CONTENT_URI, pausedValues,
                "$where AND ((status = '193') OR (status = '194'))", whereArgs
            )
        }

        // Runs once after all sets, and also when the ID list is empty.
        CompleteDownloadNotifier(MyApplication.getInstance()).cancelAll()
    }


    /**
     * If any row for the ID has an error or success status, every row for that ID is deleted, not
     * only that one; when no row qualifies, all rows remain.
     */
    private fun removeCompleteTaskFor(contentId: String) {
        var cursor: Cursor? = null
        cursor = resolver.query(Downloads.CONTENT_URI, null, "content_id = ?", arrayOf(contentId), null)

        if (cursor != null && cursor.moveToFirst()) {
            do {
                cursor.getInt(cursor.getColumnIndexOrThrow("status")).also {
                    if (Downloads.isStatusError(it) || Downloads.isStatusSuccess(it)) {
                        resolver.delete(Downloads.CONTENT_URI, "content_id = ?", arrayOf(contentId))
                    }
                }
            } while (cursor.moveToNext())
        }
        IOUtils.closeQuietly(cursor)

    }

    /**
     * ダウンロードのコンテント登録
     */
    private fun start(info: AnimeDownloadRequestInfo) {
        // Inserts the download row built from the request, then updates the series record whose ID
        // MiscUtils derives from the content ID.
        resolver.insert(Downloads.CONTENT_URI, info.toContentValues())
        val values = info.toSeriesValues()
        val seriesId = MiscUtils.toSeriesId(info.contentId)
        SeriesDataUpdater(resolver).update(seriesId, values)
    }

    /**
     * Writes the same expiration value to the matching row in Downloads and in Contents; if no row
     * matches, the update changes nothing.
     */
    private fun updateLicenseExpiration(contentId: String, expiration: Long) {
        val values = ContentValues()
        values.put("license_expiration_date", expiration)
        resolver.update(Downloads.CONTENT_URI, values, "content_id=?", arrayOf(contentId))

        val values2 = ContentValues()
        values2.put("license_expiration_date", expiration)
        resolver.update(Contents.CONTENT_URI, values2, "content_id=?", arrayOf(contentId))
    }

    /**
     * Both analytics events report screen_name as WebView; the failure event adds the combined
     * status and error code.
     */
    private fun sendFAAcquireLicenseFailed(errorCode: String) {
        val bundle = Bundle()
        bundle.putString("error_code", errorCode)
        bundle.putString("screen_name", "WebView")
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.ACQUIRE_LICENSE_FAILED, bundle)
    }

    private fun sendFAAcquireLicenseSuccess() {
        val bundle = Bundle()
        bundle.putString("screen_name", "WebView")
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.ACQUIRE_LICENSE_SUCCESS, bundle)
    }

    /**
     * Collects IDs into HashSets and closes a set once it holds 500 distinct IDs, so duplicates
     * are dropped and the order inside a set is lost; 1200 distinct IDs give sets of 500, 500 and
     * 200.
     */
    private fun divideContentIdsBySqliteMaxCount(ids: List<String>): List<Set<String>> {
        val divideIds = ArrayList<Set<String>>()
        var contentIdSet = HashSet<String>()
        for (contentId in ids) {
            contentIdSet.add(contentId)
            if (contentIdSet.size == DIVIDE_SELECTED_COUNT) {
                divideIds.add(contentIdSet)
                contentIdSet = HashSet()
            }
        }
        if (contentIdSet.isNotEmpty()) {
            divideIds.add(contentIdSet)
        }
        return divideIds
    }

    companion object {
        private const val DIVIDE_SELECTED_COUNT: Int = 500
    }

}
