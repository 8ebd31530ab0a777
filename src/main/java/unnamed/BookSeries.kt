package unnamed

/** The volumes of one series (title) in the book library, in library order. */
class BookSeries(val contents: List<ContentInfo2>) {

    /** The series' title id, from its first volume. */
    val seriesId: String
        get() = contents.firstOrNull()?.titleId ?: ""

    val title: String
        get() = contents.firstOrNull()?.titleName ?: ""

    /** The download requests of the volumes that can be downloaded now. */
    val summaries: List<ContentSummary>
        get() = contents.mapNotNull { it.createDownloadRequest() }

    fun hasBooks(): Boolean = contents.isNotEmpty()

    fun findContent(contentId: String): ContentInfo2? = contents.firstOrNull { it.contentId == contentId }

    fun matchesContentId(contentId: String): Boolean = findContent(contentId) != null
}
