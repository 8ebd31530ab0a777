package unnamed

/** The read state of a volume, as the server and the DB store it. */
enum class ReadStatus2(val value: Int) {
    UNREAD(0), IN_PROGRESS(1), READ(2);

    val code: Int
        get() = value

    fun value(): Int = value

    companion object {
        @JvmField
        val converter = CodeConverter(values(), { it.value }, UNREAD)

        @JvmStatic
        fun from(value: Int?): ReadStatus2 = converter.fromValue(value)
    }
}
