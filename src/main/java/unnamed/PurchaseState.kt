package unnamed

/** What the user owns of a volume: nothing, the volume, or its free (limited) volume. */
enum class PurchaseState {
    NOPURCHASE,
    PURCHASED,
    FREE_VOLUME_PURCHASED;

    companion object {
        /** The paid volume counts first, then the free volume. */
        @JvmStatic
        fun from(purchaseHaveStatus: OwnershipState, freeVolumePurchaseHaveStatus: OwnershipState): PurchaseState =
            when {
                purchaseHaveStatus == OwnershipState.OWNED -> PURCHASED
                freeVolumePurchaseHaveStatus == OwnershipState.OWNED -> FREE_VOLUME_PURCHASED
                else -> NOPURCHASE
            }
    }
}
