package unnamed

class BookContentsSummary(bookContents: List<ContentInfo2>) {
    val readState: ReadStatus3
    val count : Token
    val lastVolumeName: String?
    val lastPurchase : BookContentsDetail?
    init {
        var lastPurchase: BookContentsDetail? = null
        var existUnPurchase = false
        // allRead starts true, so an empty or fully unpurchased list yields all-read.
        var allRead = true
        var count = 0
        var lastVolumeName: String? = null
        // lastVolumeName and lastPurchase come from the last qualifying volume in volumeNumber
        // order.
        bookContents.sortedWith { a, b ->
            ComparatorUtils.compareValues(
                a.volumeNumber,
                b.volumeNumber
            )
        }.forEach {
            // Unpurchased volumes affect neither the count nor the read state.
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
            if (it.volumeKey != null && it.volumeKey!!.value.isNotEmpty()) {
                lastVolumeName = it.paidVolumeId
                lastPurchase = it.volumeKey
            }
        }
        this.lastVolumeName = lastVolumeName
        this.lastPurchase = lastPurchase
        this.count = Token(count)
        this.readState = ReadStatus3.from(allRead, existUnPurchase)
    }

}
