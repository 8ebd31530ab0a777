package unnamed

/** The owned-only filter of a title's list; value is what title_setting.owned_checked_flag stores. */
enum class CheckedState(val value: Int) {
    ALL(0),
    OWNED_ONLY(1);

    companion object {
        /** ALL for an unknown value. */
        fun fromValue(value: Int?): CheckedState = values().firstOrNull { it.value == value } ?: ALL
    }
}
