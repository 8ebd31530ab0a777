package unnamed

import android.view.View
import android.widget.Button

/**
 * The volume detail's status buttons: delete the downloaded file (when downloaded), mark read or
 * unread (the one that changes the current status) and store-archive; shown for owned volumes.
 */
class StatusViews(
    private val statusArea: View,
    private val deleteDownloadFileArea: View,
    private val changeReadButton: Button,
    private val changeUnreadButton: Button,
    private val archiveButton: Button
) {
    fun bind(info: AuthorInfo) {
        statusArea.visibility = if (info.isOwned) View.VISIBLE else View.GONE
        deleteDownloadFileArea.visibility = if (info.isDownloaded) View.VISIBLE else View.GONE
        val isRead = info.readDisplayStatus == ReadStatus.READ
        changeReadButton.visibility = if (isRead) View.GONE else View.VISIBLE
        changeUnreadButton.visibility = if (isRead) View.VISIBLE else View.GONE
        archiveButton.visibility = if (info.isOwned) View.VISIBLE else View.GONE
    }
}
