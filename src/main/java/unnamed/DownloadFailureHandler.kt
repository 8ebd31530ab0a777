package unnamed

class DownloadFailureHandler {
    private val downloadQueue = DownloadStatusRepository()

    /**
     * Marks every waiting or in-progress download as failed with the error's code. With none
     * found, nothing is written and the badge is not refreshed.
     */
    fun failDownloads(error: DaniMeError) {
        val waiting = downloadQueue.selectByStatus(DownloadStatus.WAIT_DOWNLOAD)
        val downloading = downloadQueue.selectByStatus(DownloadStatus.DOWNLOADING)
        val all = waiting + downloading
        if (all.isNotEmpty()) {
            val ids = all.map(ContentInfo3::contentId)
            downloadQueue.updateStatuses(ids, DownloadStatus.FAIL_DOWNLOAD, error.errorCode)
            BadgeHub.getInstance().update()
        }
    }
}
