/*
 * Maps an item's download status, network state and purchase state to one AccessState. Display
 * names, a label and a visibility flag come from an optional StatusHolder, with null, an empty
 * string or false returned when that holder is absent.
 */
package unnamed

import com.ixvano.android.danimeapp.network.Network

class AccessStateResolver(private val info: StatusHolder?) {
    fun resolveAccessState(
        downloadStatus: DownloadStatus,
        purchaseState: PurchaseState
    ): AccessState {
        return when (downloadStatus) {
            DownloadStatus.NO_DOWNLOAD,
            DownloadStatus.DOWNLOADING,
            DownloadStatus.FAIL_DOWNLOAD,
            DownloadStatus.DELETING_DOWNLOAD,
            DownloadStatus.WAIT_DOWNLOAD -> {
                // A lost network takes priority over purchase state, so an absent, unfinished or
                // failed download while offline is OFFLINE_NOT_DOWNLOADED whether or not the item
                // was bought.
                if (!Network.getInstance().isNetworkOk) {
                    AccessState.OFFLINE_NOT_DOWNLOADED
                } else if (purchaseState == PurchaseState.NOPURCHASE) {
                    AccessState.UNOWNED
                } else {
                    AccessState.OWNED_NOT_DOWNLOADED
                }
            }
            // A complete download never looks at purchaseState, and only connectivity chooses
            // between the two downloaded states.
            DownloadStatus.COMPLETE_DOWNLOAD -> {
                if (!Network.getInstance().isNetworkOk) {
                    AccessState.OFFLINE_DOWNLOADED
                } else {
                    AccessState.OWNED_DOWNLOADED
                }
            }
        }
    }

    fun loadContent(contentId: String): BookRecord? {
        return BookContentsStore().findByContentId(contentId)
    }

    fun getPrimaryName(): String? {
        val h = info ?: return null
        // The title is returned only while the holder reports enabled, and getSecondaryName gates
        // the subtitle on isSelected instead.
        if (!h.isEnabled()) return null
        return h.getTitle()
    }

    fun getSecondaryName(): String? {
        val h = info ?: return null
        if (!h.isSelected()) return null
        return h.getSubtitle()
    }

    fun getName(primary: Boolean): String? {
        return if (primary) getPrimaryName() else getSecondaryName()
    }

    fun getDescription(): String {
        return info?.getLabel() ?: ""
    }

    fun checkFlag(flag: Boolean): Boolean {
        return info?.setVisible(flag) ?: false
    }
}
