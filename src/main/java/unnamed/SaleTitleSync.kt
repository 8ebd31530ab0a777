/*
 * Reconciles a stored set of on-sale title ids with fresh series data. Additions and removals are
 * written through SaleTitleManager and mirrored in an in-memory list that is loaded once at
 * construction.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log

class SaleTitleSync @Throws(Exception::class) constructor() {
    private val store: SaleTitleManager = SaleTitleManager()
    private var knownSaleIds: MutableList<String>
    private var offline = false

    init {
        knownSaleIds = mutableListOf()
        val titles = store.getTitles()
        // A null title list puts the instance in offline mode for its whole life, and every later
        // sync returns an empty list without writing.
        if (titles == null) {
            offline = true
        } else {
            knownSaleIds = titles.toMutableList()
        }
    }

    fun syncSaleTitles(newData: List<BookSeries>): List<String> {
        if (offline) {
            return emptyList()
        }

        val newSaleIds = newData.filter { it.saleStatus == SaleStatus.ON_SALE }.map { it.titleId }
        val newNoSaleIds = newData.filter { it.saleStatus != SaleStatus.ON_SALE }.map { it.titleId }

        // Example: with known ids [A, B], and input where A is on sale, B is not and C is on sale,
        // toRemove is [B], toAdd is [C], and C is returned.
        val toRemove = newNoSaleIds.filter { it in knownSaleIds }
        val toAdd = newSaleIds.filter { it !in knownSaleIds }

        try {
            store.addTitles(toAdd)
        } catch (e: Exception) {
            Log.e("failed to update title_sale table: $e")
            return emptyList()
        }
        knownSaleIds.addAll(toAdd)

        try {
            store.removeTitles(toRemove)
        } catch (e: Exception) {
            Log.e("failed to update title_sale table: $e")
            return toAdd
        }

        // The cache is updated after each store call succeeds, so knownSaleIds matches
        // what was written.
        knownSaleIds.removeAll(toRemove)
        return toAdd
    }
}
