package unnamed

/** What the library's presenters show on a library screen (series list and volume list). */
interface BookLibraryView {
    fun showBookView()

    fun showNoBookView()

    fun showIndicator()

    fun hideIndicator()

    fun showBookErrorDialog(requestError: DaniMeError)

    fun updateProgressCircle(progress: Int, max: Int)
}
