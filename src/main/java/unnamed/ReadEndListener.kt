package unnamed

/**
 * The book viewer screen as its presenter and its end-of-read view reach it: download progress,
 * loading progress, error reports and logs, and the end-of-read view's requests.
 */
interface ReadEndListener {
    fun prepareBookActivity(bookId: String)

    fun showDownloadProgress()

    fun updateProgressCircle(numerator: Int, denominator: Int)

    fun hideDownloadProgress()

    fun hideDownloadCancelDialog()

    fun showLoadingProgress()

    fun dismissLoadingProgress()

    fun reportError(bookRequestError: DaniMeError)

    fun sendErrorRetryLog(errorCode: String)

    fun sendErrorScreenLog(screenName: String, errorCode: String)

    fun isEndOfReadViewShown(): Boolean

    fun onEndOfReadRequested()

    fun dismissEndOfReadView()

    fun closeEndOfReadView()

    /** The user picked a recommendation on the end-of-read page. */
    fun onEndOfReadTransition(endOfReadTransitionInfo: BookRecommendation)

    /** Whether the viewer closes when the dialog shown next is dismissed. */
    fun setFinishOnDismiss(finish: Boolean)

    /** The volume to open is not in the contents store. */
    fun showNoDataToast()

    /** The volume to open can't be read now (offline and not downloaded, or not owned). */
    fun showUnavailableDialog()

    /** The downloaded volume was just acquired and can't be opened offline. */
    fun showOfflineLimitDialog()

    /** Asks whether to leave the viewer for the volume's sales page. */
    fun showLeaveConfirmationDialog(volumeDetailSalesUrl: String)
}
