/*
 * Looks up the content once when constructed; getSummary gives its id and type, or null if nothing
 * matched.
 */
package unnamed

class BookInfoHolder(contentId: String) {
    private val content = BookContentsStore().findByContentId(contentId)

    fun getSummary(): ContentSummary? {
        return content?.run {
            ContentSummary(
                readContentId,
                contentType
            )
        }
    }
}
