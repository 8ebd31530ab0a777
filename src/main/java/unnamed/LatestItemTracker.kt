/*
 * Decides whether to resend the first content info from a ContentResender, and skips it when its
 * contentId matches the last stored item. Both handlers go through processLatestItem. handleClose
 * stores the new item and calls resendOnClose, while handlePause only calls resendWithoutClose and
 * stores nothing.
 */
package unnamed

class LatestItemTracker {

    private var latestItem: ReadingPositionRecord? = null

    fun isSameAsLatest(item: ReadingPositionRecord): Boolean {
        // When nothing has been stored yet, every item counts as new, so the first close or pause
        // always resends.
        val latest = latestItem ?: return false
        return latest.contentId == item.contentId
    }

    fun handleClose(sender: ContentResender) {
        processLatestItem(sender) { newItem ->
            storeAndNotify(newItem, sender)
        }
    }

    fun handlePause(sender: ContentResender) {
        processLatestItem(sender) { newItem ->
            notifyCompleted(newItem, sender)
        }
    }

    fun processLatestItem(sender: ContentResender, onNewItem: (ReadingPositionRecord) -> Unit) {
        // A null list, an empty list or an exception while reading the first entry ends the call
        // with no resend and no stored item.
        val contentInfos = sender.getContentInfos() ?: return
        val latest = try {
            contentInfos.firstOrNull()
        } catch (e: Exception) {
            null
        } ?: return

        if (!isSameAsLatest(latest)) {
            onNewItem.invoke(latest)
        }
    }

    /**
     * Only a close stores the item, so a pause keeps resending until a close records that
     * contentId.
     */
    private fun storeAndNotify(newItem: ReadingPositionRecord, sender: ContentResender) {
        latestItem = newItem
        sender.resendOnClose()
    }

    private fun notifyCompleted(newItem: ReadingPositionRecord, sender: ContentResender) {
        sender.resendWithoutClose()
    }
}
