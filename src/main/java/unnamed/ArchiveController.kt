package unnamed

/** The volume list screen, as the series settings dialog asks it to store-archive its series. */
interface ArchiveController {
    fun archive(onSuccess: () -> Unit, onCancelled: () -> Unit, onError: (DaniMeError) -> Unit)
    fun notifyArchived(titleId: String)
    fun cancelArchive()
    fun isArchiveRunning(): Boolean
}
