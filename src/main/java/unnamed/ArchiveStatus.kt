package unnamed

/** Whether a volume is archived (archive_status; archived rows are deleted from book_contents). */
enum class ArchiveStatus(val value: Int) {
    NOARCHIVE(0), ARCHIVED(1);

    fun value(): Int = value

    companion object {
        @JvmField
        val converter = CodeConverter(values(), { it.value }, NOARCHIVE)

        @JvmStatic
        fun from(value: Int?): ArchiveStatus = converter.fromValue(value)
    }
}
