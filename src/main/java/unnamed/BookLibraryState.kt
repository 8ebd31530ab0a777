package unnamed

/**
 * The series list's state that BookLibraryActivity keeps in the BookLibrary session and hands to
 * the series list fragment (PresenterFragmentFactory): the model it shows, read from BookLibrary.
 */
class BookLibraryState {
    private var model: BookLibraryModel? = null

    /** The screen last recorded (its name and list position), kept with the session. */
    var screenName: String? = null
        private set
    var position: Int? = null
        private set

    fun setScreen(screenName: String, position: Int?) {
        this.screenName = screenName
        this.position = position
    }

    /** Drops the model: nothing is listed until setModel. */
    fun reset() {
        model = null
    }

    /** Lists the current library through [model]. */
    fun setModel(model: BookLibraryModel) {
        this.model = model
        model.reload()
    }

    fun getSeriesList(): List<BookSeries>? = model?.books

    /** A volume changed: its series takes the volume's latest state. */
    fun reloadContent(contentId: String) {
        model?.updateBookProgress(contentId)
    }

    fun archiveSeries(
        selected: List<BookSeries>,
        successCallback: () -> Unit,
        cancelCallback: () -> Unit,
        errorCallback: (DaniMeError) -> Unit
    ) {
        model?.load(selected, successCallback, cancelCallback, errorCallback)
    }

    fun cancelArchive() {
        model?.cancelLoad()
    }
}
