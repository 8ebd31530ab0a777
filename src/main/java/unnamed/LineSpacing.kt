package unnamed

/** A line height given to the reader; NOT_SET leaves the book's own spacing. */
enum class LineSpacing(val value: Float) {
    NOT_SET(-1f),
    NARROW(1.2f),
    WIDE(2.0f);

    companion object {
        fun fromValue(value: Float): LineSpacing? = entries.firstOrNull { it.value == value }
    }
}
