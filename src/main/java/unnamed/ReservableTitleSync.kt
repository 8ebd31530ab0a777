/*
 * Keeps an in-memory list of reservable title IDs in step with the store, and reports which titles
 * newly became reservable. The list is loaded once at construction, and a null result there turns
 * every later update into an empty, store-free call. The store is written before the list, so a
 * failed write leaves the list unchanged.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log

class ReservableTitleSync {

    private var titles = mutableListOf<String>()

    private var isStoreUnavailable = false

    private val reservationStore = ReservableTitleDao()

    init {
        val stored = reservationStore.findAll()
        if (stored == null) {
            isStoreUnavailable = true
        } else {
            titles = stored.map { it.titleId }.toMutableList()
        }
    }


    fun updateReservableTitles(newData: List<BookSeries>): List<String> {

        return if (isStoreUnavailable) {
            emptyList()
        } else {

            val reservableTitles = newData
                .filter { it.purchaseStatus == PurchaseStatus.RESERVABLE }
                .map { it.titleId }

            val removedTitles = newData
                .filter { it.purchaseStatus != PurchaseStatus.RESERVABLE }
                .map { it.titleId }

            // Example: cached [A, B] with new data A reservable, B not, C reservable gives delete
            // [B], insert [C] and a result of [C].
            val titlesToDelete = removedTitles.filter { titles.contains(it) }
            val newTitles = reservableTitles.filterNot { titles.contains(it) }

            try {
                reservationStore.insertAll(newTitles)
                reservationStore.deleteAll(titlesToDelete)
            } catch (e: Exception) {
                Log.e("failed to update title_reservable table")
                return emptyList()
            }

            titles.addAll(newTitles)
            titles.removeAll(titlesToDelete.toSet())

            newTitles
        }

    }

}
