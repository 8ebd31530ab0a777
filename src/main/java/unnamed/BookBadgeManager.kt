/*
 * Keeps one shared INSTANCE with at most one listener. Setting a listener replaces the previous
 * one, and notifyBadgeChanged does nothing while no listener is set.
 */
package unnamed

class BookBadgeManager {
    companion object {
        val INSTANCE: BookBadgeManager = BookBadgeManager()
    }

    private var bookBadgeListener: BookBadgeListener? = null

    /**
     * バッジ通知イベント
     */
    fun notifyBadgeChanged() {
        bookBadgeListener?.onBadgeChanged()
    }

    fun setBookBadgeListener(bookBadgeListener: BookBadgeListener) {
        this.bookBadgeListener = bookBadgeListener
    }
}
