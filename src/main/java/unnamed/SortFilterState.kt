package unnamed

/**
 * The series list's order and filter (LibraryListController.sorter). The order is kept in
 * PreferenceKey.BOOK_SHOW_SORT_METHOD, so a new state starts from the one last chosen.
 */
class SortFilterState {
    private var sortState: SortState =
        SortMethod.fromValue(PreferenceStore().getInt(PreferenceKey.BOOK_SHOW_SORT_METHOD)).sortState

    /** The series list filters nothing. */
    private val filter = ListSequence(emptyList())

    /** Takes the new order and stores it. */
    fun update(sortState: SortState) {
        this.sortState = sortState
        PreferenceStore().putInt(PreferenceKey.BOOK_SHOW_SORT_METHOD, SortMethod.of(sortState).value())
    }

    fun getSortState(): SortState = sortState

    fun getFilter(): ListSequence = filter
}
