package unnamed

/**
 * The volume detail screen as the library's data callback (BookLibrary.dataCallbackRef: each
 * changed content id arrives through onTextReceived) and as VolumeDownloadPresenter's source of
 * library contents.
 */
interface BookLibraryListener : TextListener {
    /** The id as the library shows it (the content's title), or null without a library. */
    fun transformContentId(contentId: String): String?
    fun findBookContent(contentId: String): ContentInfo2?
    fun onBookContentMissing()
    fun onOpenBook(contentId: String)
    fun onContentUpdated(contentId: String)

    override fun onTextReceived(text: String) = onContentUpdated(text)
}
