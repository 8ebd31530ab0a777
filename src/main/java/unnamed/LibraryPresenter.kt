package unnamed

/**
 * The volume list screen, as the volume detail modal it opened reaches the series' contents and
 * archives one volume.
 */
interface LibraryPresenter {
    fun getContentTitle(contentId: String): String?
    fun findContent(contentId: String): ContentInfo2?
    fun archive(content: ContentInfo2, onSuccess: () -> Unit, onCancelled: () -> Unit, onError: (DaniMeError) -> Unit)
    fun onArchived(content: ContentInfo2)
    fun cancelArchive()
    fun isArchiving(): Boolean
}
