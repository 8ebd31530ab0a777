package unnamed

/** Volume order of a title's list; value is what title_setting.volume_order stores. */
enum class SortMethodState(val value: Int) {
    LATEST(0),
    OLDEST(1);

    companion object {
        /** LATEST for an unknown value. */
        fun fromValue(value: Int?): SortMethodState = values().firstOrNull { it.value == value } ?: LATEST
    }
}
