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
}
