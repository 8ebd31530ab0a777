package unnamed

/** Told by [BookUpdateChecker] when the book information is due for a refresh in the background. */
interface BackgroundListener {
    fun updateBookInformation()
}
