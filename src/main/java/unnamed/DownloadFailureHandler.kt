/*
 * Marks every download that is waiting or in progress as failed with the given error code, then
 * refreshes the badge counts only if any download changed.
 */
package unnamed

class DownloadFailureHandler {
    private val statusRepository = DownloadStatusRepository()

    fun failDownloads(error: DaniMeError) {
        val waiting = statusRepository.selectByStatus(DownloadStatus.WAIT_DOWNLOAD)
        val downloading = statusRepository.selectByStatus(DownloadStatus.DOWNLOADING)
        val all = waiting + downloading
        if (all.isNotEmpty()) {
            val ids = all.map(ContentInfo3::contentId)
            statusRepository.updateStatuses(ids, DownloadStatus.FAIL_DOWNLOAD, error.errorCode)
            BadgeHub.getInstance().update()
        }
    }
}
