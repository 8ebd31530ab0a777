/*
 * Summarizes a list of book contents by walking them in volume order, skipping unpurchased ones,
 * and deriving a purchased count, the last entry with a non-empty thumbnail and an overall read
 * state.
 */
package unnamed

class BookContentsSummary(bookContents: List<ContentInfo2>) {
    val readState: ReadStatus2
    val count : Token
    val lastVolumeName: String?
    val lastPurchase : BookContentsDetail?
    init {
        var lastPurchase: BookContentsDetail? = null
        var existUnPurchase = false
        var allRead = true
        var count = 0
        var lastVolumeName: String? = null
        // Order matters: later items overwrite lastVolumeName and lastPurchase, so the last
        // qualifying entry in ComparatorUtils order wins.
        bookContents.sortedWith { a, b ->
            ComparatorUtils.compare(
                a.volumeNumber,
                b.volumeNumber
            )
        }.forEach {
            // Unpurchased entries affect no field. If every entry is unpurchased, count is 0 and
            // allRead stays true, so readState is READ.
            if (it.purchaseState == PurchaseState.NOPURCHASE) {
                return@forEach
            }
            if (it.readDisplayStatus == ReadStatus.UNREAD) {
                existUnPurchase = true
            }
            if (it.readDisplayStatus != ReadStatus.READ) {
                allRead = false
            }
            count++
            if (it.imageUrl != null && it.imageUrl.thumbnailUrl.isNotEmpty()) {
                lastVolumeName = it.paidVolumeId
                lastPurchase = it.imageUrl
            }
        }
        this.lastVolumeName = lastVolumeName
        this.lastPurchase = lastPurchase
        this.count = Token(count)
        // All read, else unread when an owned volume is unread, else in progress.
        this.readState = when {
            allRead -> ReadStatus2.READ
            existUnPurchase -> ReadStatus2.UNREAD
            else -> ReadStatus2.IN_PROGRESS
        }
    }

}
