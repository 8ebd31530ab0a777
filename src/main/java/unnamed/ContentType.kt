package unnamed

/**
 * How a book volume is laid out: fixed pages (comics), reflowable EPUB (novels) or a vertical
 * webtoon strip. [value] is the content data type as the server and the DB give it.
 */
enum class ContentType(val value: String) {
    FIX("FIX"),
    REFLOW("REFLOW"),
    WEBTOON("WEBTOON");

    fun value(): String = value

    companion object {
        /** The type stored under [value]; an unknown value is read as fixed pages. */
        @JvmStatic
        fun from(value: String?): ContentType =
            values().firstOrNull { it.value.equals(value, ignoreCase = true) } ?: FIX

        @JvmStatic
        fun fromValue(value: String?): ContentType = from(value)

        @JvmStatic
        fun fromType(value: String?): ContentType = from(value)
    }
}
