package unnamed

import java.io.Serializable

/**
 * What the volume detail modal shows of one volume; [navigation] holds the previous (primary) and
 * next (secondary) volume ids of the series, null where there is none.
 */
class BookVolumeDetailModalInfo(
    val contentId: String,
    val navigation: StringPair,
    val purchaseState: PurchaseState,
    val downloadDisplayStatus: DownloadState,
    val previewable: Boolean,
    val saleDisplayStatus: SaleInfo,
    val expirationDisplayStatus: ContentState,
    val reservationDisplayStatus: ReservationStatus,
    val statusInfo: BookInfo,
    val volumeInfo: VolumeDetail,
    val seriesInfo: AuthorInfo
) : Serializable
