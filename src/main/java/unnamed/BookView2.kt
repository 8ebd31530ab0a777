package unnamed

/**
 * The volume list screen, as the volume list presenter and its fragment report loading, download
 * progress, errors and the viewer's start to it.
 */
interface BookView2 {
    fun showIndicator()
    fun hideIndicator()
    /** The indicator over the whole window, which also blocks its touches. */
    fun showIndicatorOnWindow()
    fun showBookErrorDialog(requestError: DaniMeError)
    fun onRequestError(requestError: DaniMeError)
    fun showToast(msg: String)
    fun setupDownloadView()
    fun updateProgressCircle(progress: Int, max: Int)
    fun hideDownloadCancelDialog()
    fun releaseDownloadController()
    fun prepareBookActivity(contentId: String)
    /** Loads the series' volumes again from the server. */
    fun retryDownload()
}
