package unnamed

/** A screen that shows the progress overlay while a series' downloads are deleted. */
interface DownloadDelegate {
    fun attachOverlayToWindow()
    fun onProgressChanged(progress: Int, total: Int)
    fun onHideOverlay()
}
