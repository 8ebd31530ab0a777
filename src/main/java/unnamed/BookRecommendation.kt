package unnamed

/** Where the end-of-read page sends the reader: another book by its id, or a web page. */
class BookRecommendation(private val pageUrl: String?, private val contentId: String?) {
    fun getNextBookId(): String? = contentId

    fun getExternalUrl(): String? = pageUrl
}
