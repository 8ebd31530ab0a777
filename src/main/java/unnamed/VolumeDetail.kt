/*
 * Holds the display state of one book volume. It combines the purchase, expiration, download,
 * delivery and reservation states into yes-or-no answers and an optional publication date text.
 */
package unnamed

import java.io.Serializable

class VolumeDetail(
    val paidVolumeId: String,
    val volume: BookContentsDetail?,
    val readingProgress: PageLimit,
    private val prevNextInfo: StringPair,
    val volumeDetailSalesUrl: String,
    val descriptionLong: String,
    val downloadDisplayStatus: DownloadState,
    private val expirationDisplayStatus: ContentState,
    private val purchaseState: PurchaseState,
    private val deliveryDisplayStatus: DeliveryDisplayStatus,
    private val reservationDisplayStatus: ReservationStatus,
    private val publicationDateDisplayStatus: PublicationDate
) : Serializable {

    val publicationDateText: String?
        get() {
            return when (reservationDisplayStatus) {
                // A date is given only for volumes with a reservation status other than NONE. The
                // result is null when that status is NONE, when the date is not Present or when it
                // is empty.
                ReservationStatus.NONE -> return null
                else -> when (val status = publicationDateDisplayStatus) {
                    is PublicationDate.Present -> status.formattedDate.ifEmpty { null }
                    else -> null
                }
            }
        }

    fun isDeliveryUnavailable(): Boolean {
        // Shares its first three conditions with isDeliveryAvailable, and the two differ only in
        // the delivery status they require, so at most one of them is true.
        return expirationDisplayStatus != ContentState.Default &&
            purchaseState != PurchaseState.NOPURCHASE &&
            downloadDisplayStatus.isNoneOrFailed() &&
            deliveryDisplayStatus == DeliveryDisplayStatus.UNAVAILABLE
    }

    fun isDeliveryAvailable(): Boolean {
        return expirationDisplayStatus != ContentState.Default &&
            purchaseState != PurchaseState.NOPURCHASE &&
            downloadDisplayStatus.isNoneOrFailed() &&
            deliveryDisplayStatus == DeliveryDisplayStatus.AVAILABLE
    }

    fun isDownloadable(): Boolean {
        return expirationDisplayStatus != ContentState.Default &&
            purchaseState != PurchaseState.NOPURCHASE &&
            downloadDisplayStatus is DownloadState.Downloading
    }

    fun isPurchased(): Boolean {
        // Requires the Default expiration status, so a purchase with any other expiration status
        // does not count. Free-volume purchases are checked separately by isFreeVolumePurchased.
        return purchaseState == PurchaseState.PURCHASED &&
            expirationDisplayStatus == ContentState.Default
    }

    fun isFreeVolumePurchased(): Boolean {
        return purchaseState == PurchaseState.FREE_VOLUME_PURCHASED &&
            expirationDisplayStatus == ContentState.Default
    }

    fun hasExpiration(): Boolean {
        return expirationDisplayStatus is ContentState.Expiration
    }

    fun hasPrevVolume(): Boolean {
        // Previous and next availability come from two different checks on the same pair, isValid
        // and isEnabled.
        return prevNextInfo.isValid()
    }

    fun hasNextVolume(): Boolean {
        return prevNextInfo.isEnabled()
    }

    fun isPurchasable(): Boolean {
        // Only PURCHASED is excluded, so a volume bought as a free volume still counts as
        // purchasable.
        return reservationDisplayStatus == ReservationStatus.NONE &&
            purchaseState != PurchaseState.PURCHASED
    }

    /**
     * 有効期限切れ
     */
    fun isExpired(): Boolean {
        // An unpurchased volume is never reported as expired.
        return expirationDisplayStatus == ContentState.Expired &&
            purchaseState != PurchaseState.NOPURCHASE
    }

    fun hasPurchaseOption(): Boolean {
        return purchaseState != PurchaseState.NOPURCHASE
    }

    fun isReservable(): Boolean {
        return reservationDisplayStatus == ReservationStatus.RESERVABLE
    }

    fun isReserved(): Boolean {
        return reservationDisplayStatus == ReservationStatus.RESERVED
    }
}
