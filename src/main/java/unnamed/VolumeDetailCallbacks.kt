package unnamed

/** The volume detail screen, as VolumeDownloadPresenter reports an open or a download to it. */
interface VolumeDetailCallbacks {
    fun showDownloadProgress()
    fun hideDownloadProgress()
    fun updateProgressCircle(progress: Int, maxProgress: Int)
    fun hideDownloadCancelDialog()
    fun prepareBookActivity(contentId: String)
    fun showError(error: DaniMeError)
    fun showToast(message: String)
}
