package unnamed

/**
 * The series list's order as PreferenceKey.BOOK_SHOW_SORT_METHOD stores it; resetting the book
 * data (BookUserDataInitializer) sets it back to purchase date.
 */
enum class SortMethod(private val value: Int, val sortState: SortState) {
    READ_DATE_AT(0, SortState.READ_DATE),
    PURCHASE_DATE_AT(1, SortState.PURCHASE_DATE),
    TITLE(2, SortState.TITLE);

    fun value(): Int = value

    companion object {
        /** Purchase date when nothing or an unknown value is stored. */
        fun fromValue(value: Int?): SortMethod = values().firstOrNull { it.value == value } ?: PURCHASE_DATE_AT

        fun of(sortState: SortState): SortMethod = values().first { it.sortState == sortState }
    }
}
