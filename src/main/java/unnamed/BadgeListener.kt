package unnamed

/** A screen that shows the download badge; BadgeHub calls it after each refresh. */
interface BadgeListener {
    fun updateTotalBadge()
}
