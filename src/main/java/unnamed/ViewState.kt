package unnamed

/** The library screen to show again when the activity resumes (set while it was in the background). */
enum class ViewState {
    NONE,
    BOOK_VIEW,
    NO_BOOK_VIEW
}
