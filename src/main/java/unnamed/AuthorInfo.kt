package unnamed

import java.io.Serializable

/** The series part of the volume detail: its sales page and the volume's status buttons. */
class AuthorInfo(
    val salesPageUrl: String,
    val downloadDisplayStatus: DownloadState,
    val readDisplayStatus: ReadStatus,
    val purchaseState: PurchaseState
) : Serializable {
    val isDownloaded: Boolean get() = downloadDisplayStatus is DownloadState.Completed
    val isOwned: Boolean get() = purchaseState != PurchaseState.NOPURCHASE
}
