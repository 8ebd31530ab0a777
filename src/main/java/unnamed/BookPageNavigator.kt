/*
 * Moves between pages and reads page number, progress and total pages through the ViewBridge
 * singleton, and saves and restores reading position and progress through BookContentsStore.
 * Before loadPage or loadUri navigates, captureCurrentUri stores the current bookmark URI in
 * pendingUri. flushPendingUri later jumps back to that URI and clears it, and hasPendingUri
 * reports whether one is held. pageNumber is a locally set value that getPageNumber prefers over
 * the viewer's when positive. When ViewBridge.getInstance() returns null, the ?. calls do nothing
 * and the getters return null.
 */
package unnamed

import android.net.Uri
import com.ixvano.android.danimeapp.log.Log

/**
 * 指定したコンテンツの指定ページ送り、ページ情報取得などを行うクラス。
 * [page] は対象のページ
 */
class BookPageNavigator(val page: String) {
    /** ページ番号情報 */
    private var pageNumber = 0

    /** [captureCurrentUri]でキャプチャし、ページ遷移時に参照したuri */
    private var pendingUri: Uri? = null

    /**
     * Zero means no local value, so getPageNumber falls back to the viewer's current number.
     */
    fun resetPageNumber() = setPageNumber(0)

    /** [pendingUri]をクリアしてページ遷移する */
    fun flushPendingUri() {
        val uri = pendingUri
        if (uri != null) {
            // The URI is cleared before jumping so a later flush does not jump again, and the
            // jump's outcome is dropped through the companion's empty callbacks.
            pendingUri = null
            ViewBridge.getInstance()?.goPageAtReference(uri, Companion::ignoreSuccess, Companion::ignoreError)
        }
    }

    /**
     * ページ番号`number`に遷移する
     */
    fun loadPage(
        number: Int,
        successCallback: () -> Unit,
        errorCallback: () -> Unit
    ) {
        // Navigation is refused unless the current URI can be captured first, so there is a page
        // to return to; on refusal neither callback is called.
        if (!captureCurrentUri()) {
            return
        }
        ViewBridge.getInstance()?.goPageAtNumber(number, successCallback, errorCallback)
    }

    /**
     * [number] のページ番号のページ名を取得する
     */
    fun getPageLabel(number: Int): String? {
        // 総ページ数
        val totalPages = getTotalPages() ?: return null
        // With fewer than 21 pages only the first, last and middle labels apply. With 30 pages, 1
        // is first, 30 is last, 21..29 is the range before the last (checked before 2..10), 2..10
        // is its own range and 11..20 is middle. A number outside 1..total, such as 0, also falls
        // to the middle label.
        return if (totalPages < 21) {
            when (number) {
                1 -> "1ページ"
                totalPages -> "最終ページ"
                else -> "中間ページ"
            }
        } else {
            when (number) {
                1 -> {
                    "1ページ"
                }
                totalPages -> {
                    "最終ページ"
                }
                in (totalPages - 9) until totalPages -> {
                    "最終より前の10ページ"
                }
                in 2..10 -> {
                    "2から10ページ"
                }
                else -> {
                    "中間ページ"
                }
            }
        }
    }

    /**
     * 未参照のuriがあるかを返す
     */
    fun hasPendingUri(): Boolean {
        return pendingUri != null
    }

    /**
     * ページ番号が未定の場合にfalse
     */
    fun hasPageNumber(): Boolean {
        // This asks the viewer directly and ignores the local pageNumber set by setPageNumber.
        return ViewBridge.getInstance()?.getCurrentPageNumber() != null
    }

    /**
     * 指定のコンテンツの現在ページから読書ポジションを構築する
     */
    fun createPosition(contentId: String) : ReadingPositionRecord? {
        val uri= getCurrentUri()
        if (uri == null) {
            Log.v("can not get page URL")
            return null
        }
        // A fresh ContentMeta() is built here, whereas loadPosition rebuilds it from the stored
        // update time.
        return ReadingPositionRecord(contentId, uri.toString(), ContentMeta())
    }

    /**
     * ページ番号を取得する
     *
     * @return ページ番号値: 未取得の場合はnull
     */
    fun getPageNumber(): Int? {
        // A positive local number wins. After setPageNumber(5) this returns 5 whatever the viewer
        // reports, and zero or a negative value defers to the viewer.
        return if (pageNumber > 0) pageNumber else ViewBridge.getInstance()?.getCurrentPageNumber()
    }

    /**
     * 現在参照しているuriを取得する
     *
     * @return uri: 未取得の場合はnull
     */
    fun getCurrentUri(): Uri? {
        return ViewBridge.getInstance()?.requestBookmarkUri()
    }

    /**
     * 現在参照しているページの、コンテンツ上の位置を取得する
     */
    fun getProgress(): PageLimit? {
        val progressPercent = ViewBridge.getInstance()?.getProgressPercent()
        if (progressPercent == null) {
            Log.v("fail to calc progress")
            return null
        }
        return PageLimit(progressPercent)
    }

    /**
     * コンテンツの総ページ数を取得する
     *
     * @return ページ数: 未取得の場合はnull
     */
    fun getTotalPages(): Int? {
        return ViewBridge.getInstance()?.getTotalPageCount()
    }

    /**
     * 指定のページに遷移する
     */
    fun setNeighbor(neighbor: PageNeighbor) {
        // Unlike loadPage and loadUri, this captures no URI, so pendingUri is left as it was.
        ViewBridge.getInstance()?.goNeighborPage(neighbor)
    }

    /**
     * ページ遷移する
     */
    fun loadUri(uri: Uri, successCallback: () -> Unit, errorCallback: () -> Unit) {
        if(!captureCurrentUri()) {
            return
        }
        // The order matches loadPage: capture the URI that flushPendingUri can later return to,
        // then navigate.
        ViewBridge.getInstance()?.goPageAtReference(uri, successCallback, errorCallback)
    }

    /**
     * 読書データをリストアする
     */
    fun loadPosition(contentId: String): ReadingPositionRecord? {
        val database = BookContentsStore()  //databaseクラスのインスタンスを作成
        // A missing row for contentId ends the restore with null.
        val contents = database.findByContentId(contentId)
        if (contents == null){
            Log.v("can not get data from Database")
            return null
        }

        val bookSetPosition = contents.setPosition
        val updatedAt = contents.setPositionUpdateAt
        // If ContentMeta throws on the stored update time, the restore returns null and the
        // exception is not logged.
        val contentMeta  = try{
            ContentMeta(updatedAt)
        } catch (e : Exception){
            return null
        }

        return ReadingPositionRecord(contentId, bookSetPosition, contentMeta)
    }

    /**
     * 現在参照しているuriをキャプチャする
     *
     * @return キャプチャできた場合はtrue、未取得の場合はfalse
     */
    fun captureCurrentUri(): Boolean {
        val uri = ViewBridge.getInstance()?.requestBookmarkUri()
        if (uri == null) {
            Log.v("current page is null")
            return false
        }
        // Any URI already pending is overwritten, so only the latest capture is kept.
        pendingUri = uri
        return true
    }

    /**
     * 読書ポジションを保存する
     */
    fun savePosition(bookId: String) {
        val position = createPosition(bookId)
        if (position == null) {
            Log.v("reading position cannot get")

        } else {
            // 読書ポジションの保存
            val database = BookContentsStore()  //databaseクラスのインスタンスを作成
            // Position and its update time are written in two separate updates, and a failure of
            // the first does not stop the second. Each failure is only logged.
            if (!database.updateReadingPosition(position.contentId, position.position)) {
                Log.v("fail to update BookSetPosition")
            }
            // 読書ポジション更新時刻の保存
            if (!database.updateSetPositionTime(position.contentId, position.updateDate)) {
                Log.v("fail to update setPositionUpdateAt")
            }

        }
    }

    /**
     * コンテンツの位置を保存する
     */
    fun saveProgress(bookId: String) {
        val database = BookContentsStore()  //databaseクラスのインスタンスを作成
        // コンテンツの位置の取得
        val progress = getProgress()
        // Without progress from the viewer nothing is written, and getProgress has already logged
        // the reason.
        if (progress == null) {
            return
        }

        // 現在のコンテンツと進捗率のセットアップ
        if (!database.updateProgress(bookId, progress)) {
            Log.v("fail to update BookDatabase")
        }
    }

    /**
     * Any Int is accepted, and values of zero or below turn the local number off.
     */
    fun setPageNumber(number: Int) {
        this.pageNumber = number
    }

    fun isFirstPage(): Boolean {
        // Because this goes through getPageNumber, a positive local number decides the answer
        // before the viewer is asked.
        return getPageNumber() == 1
    }

    companion object {
        /**
         * These empty callbacks are used by flushPendingUri, where the result of returning to the
         * captured page is ignored.
         */
        private fun ignoreSuccess() {}
        private fun ignoreError() {}
    }
}
