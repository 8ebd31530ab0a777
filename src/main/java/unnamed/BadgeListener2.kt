package unnamed

/**
 * Told by BadgeHub when the download badge (anime) or the library badge (books) changed
 * (GlobalNavigationController).
 */
interface BadgeListener2 {
    fun refreshDownloadBadge()

    fun refreshLibraryBadge()
}
