package unnamed

/** The series list that BookLibrary (held weakly) tells of library changes: BookSeriesFragment. */
interface BookViewListener {
    /** The whole list is to be redrawn. */
    fun onDataChanged()

    fun showToast(message: String)

    /** A volume of a shown series changed. */
    fun onContentChanged(contentId: String)

    /** A volume was inserted: its series item is replaced. */
    fun onContentRemoved(contentId: String)
}
