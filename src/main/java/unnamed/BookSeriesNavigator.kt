package unnamed

/**
 * The series list screen (BookLibraryActivity) as its presenter and its series list fragment use
 * it: reload, download progress, blocking indicator, errors and opening a series.
 */
interface BookSeriesNavigator : BookLibraryView {
    fun reloadLibrary()

    fun showDownloadProgress()

    fun finishDownload()

    /** Re-reads the library from the local database. */
    fun updateLibraryInfo()

    /** An indicator that blocks the window's touches until hideIndicator. */
    fun showBlockingIndicator()

    fun showErrorDialog(requestError: DaniMeError)

    fun openBookSeries(bookSeries: BookSeries)
}
