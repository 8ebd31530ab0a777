/*
 * When a sync reports records that are new and not purchased, logs their content ids and refreshes
 * the BadgeHub instance.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log

class NewBookDetector : SyncListener {

    override fun onNewBooksDetected(newData: List<BookRecord>) {
        val detectBookIds = newData.filter {
            it.newBookState == NewBookState.NEW
                    && it.purchaseState == PurchaseState.NOPURCHASE
        }.map { it.contentId }

        if (detectBookIds.isNotEmpty()) {
            Log.v("new book detected, contentIds = [ ${detectBookIds.joinToString(", ")} ]")
            BadgeHub.getInstance().refresh()
        }
    }
}
