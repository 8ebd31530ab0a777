/*
 * Keeps newBookIds as an in-memory copy of the table's ids, loaded once at construction, and keeps
 * both in step with incoming series data. updateNewTitles inserts the ids of new unpurchased
 * series that are not yet held and deletes held ids whose series now have another status. It
 * returns only the inserted ids.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log

import unnamed.PurchaseStatus.UN_PURCHASE_NEW_CONTENT

/**
 * 新着タイトル (title_new_book テーブル) の管理クラス
 */
class NewBookTitleTracker {
    private val table = NewBookTable()
    var newBookIds: MutableList<String> = mutableListOf()
    private var tableUnavailable: Boolean = false

    init {
        // A null load marks the table unavailable, and every later update then returns an empty
        // list without touching anything.
        table.loadBooks()?.let { newBookIds = it.toMutableList() }
            ?: run { tableUnavailable = true }
    }

    /**
     * 受け取った `newData` をチェックして、
     * tableに存在しない `UN_PURCHASE_NEW_CONTENT` のタイトルをテーブルに登録する
     * また、`UN_PURCHASE_NEW_CONTENT` ではないタイトルがテーブルに存在する場合はテーブルから削除する
     * 戻り値は新たに登録したidの一覧
     */
    fun updateNewTitles(newData: List<BookSeries>): List<String> {
        if (tableUnavailable) return emptyList()

        val _newdata = newData
        val newTitleData = _newdata.filter { it.purchaseStatus == UN_PURCHASE_NEW_CONTENT }.map { it.seriesId }

        val otherTitleIds = _newdata.filter { it.purchaseStatus != UN_PURCHASE_NEW_CONTENT }.map { it.seriesId }

        // `UN_PURCHASE_NEW_CONTENT` ではないデータがテーブルにも存在する場合は、そのデータは取り除くデータとしてマークする
        val deleteNewDisp = otherTitleIds.filter { it in newBookIds }

        // テーブルに存在しないidの一覧を取得
        val insertNewDisp = newTitleData.filterNot { it in newBookIds }.run {
            // Memory changes only after both writes succeed. If either throws, the method returns
            // an empty list and newBookIds is left as it was.
            try {
                table.insert(this)
                table.delete(deleteNewDisp)
            } catch (e: Exception) {
                Log.e("failed to update title_new_book table")
                return emptyList()
            }
            return@run (this)
        }

        newBookIds.addAll(insertNewDisp)
        newBookIds.removeAll(deleteNewDisp.toSet())

        return insertNewDisp
    }
}
