package unnamed

/** Read or unread, as the volume screens show and set it. */
enum class ReadStatus {
    UNREAD,
    READ;

    companion object {
        /** A volume not purchased shows as unread, whatever the stored state says. */
        fun from(readStatus: ReadStatus2, purchaseState: PurchaseState): ReadStatus =
            if (purchaseState != PurchaseState.NOPURCHASE && readStatus == ReadStatus2.READ) READ else UNREAD
    }
}
