package unnamed

/** The download state of a book volume, stored in book_download_status (no row is NO_DOWNLOAD). */
enum class DownloadStatus(val value: Int) {
    NO_DOWNLOAD(0), WAIT_DOWNLOAD(1), DOWNLOADING(2), COMPLETE_DOWNLOAD(3), FAIL_DOWNLOAD(4), DELETING_DOWNLOAD(5);

    val code: Int
        get() = value

    fun value(): Int = value

    companion object {
        @JvmField
        val converter = CodeConverter(values(), { it.value }, NO_DOWNLOAD)

        @JvmStatic
        fun from(value: Int?): DownloadStatus = converter.fromValue(value)
    }
}
