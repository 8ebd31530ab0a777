/*
 * Holds a volume's display states and derives flags and labels from them. Each label is null
 * unless the state is the matching subtype with non-empty text, so SaleInfo.OnSale("") gives a
 * null saleLabel.
 */
package unnamed

import java.io.Serializable

class BookInfo(
    val bookVolumeTitle: String,
    val downloadDisplayStatus: DownloadState,
    val expirationDisplayStatus: ContentState,
    val readDisplayStatus: ReadStatus,
    val saleDisplayStatus: SaleInfo,
) : Serializable {
    val expirationLabel: String? get() = (expirationDisplayStatus as? ContentState.Expiration)?.label?.takeIf { it.isNotEmpty() }
    val saleLabel: String? get() = (saleDisplayStatus as? SaleInfo.OnSale)?.labelText()?.takeIf { it.isNotEmpty() }
    val isDownloaded: Boolean get() = this.downloadDisplayStatus is DownloadState.Completed
    val isRead: Boolean get() = this.readDisplayStatus == ReadStatus.READ
    val isUnread: Boolean get() = this.readDisplayStatus == ReadStatus.UNREAD
}
