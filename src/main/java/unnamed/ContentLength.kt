package unnamed

/**
 * The size class of a downloaded episode, as the performance trace reports it (so that traces of
 * like sizes compare).
 */
enum class ContentLength(private val upperBytes: Long, private val paramValue: String) {
    UNDER_100MB(100L * MB, "~100MB"),
    UNDER_300MB(300L * MB, "100MB~300MB"),
    UNDER_500MB(500L * MB, "300MB~500MB"),
    UNDER_1GB(1024L * MB, "500MB~1GB"),
    OVER_1GB(Long.MAX_VALUE, "1GB~");

    fun paramValue(): String = paramValue

    companion object {
        fun fromSize(size: Long): ContentLength = entries.first { size < it.upperBytes }
    }
}

private const val MB = 1024L * 1024L
