package unnamed

/**
 * Told when a download it cancelled (SingleEpubBookDownloader.cancel) has finished cancelling.
 */
interface Cancellable {
    fun cancelCompleted()
}
