package unnamed

/** Told by [BookBadgeManager] when a book download changed the badges. */
interface BookBadgeListener {
    fun onBadgeChanged()
}
