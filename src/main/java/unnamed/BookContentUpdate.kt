package unnamed

/**
 * A change to one volume of the book library, handed to [com.ixvano.android.danimeapp.book.library.BookLibrary]
 * through UpdateDispatcher: a null field is not changed. [reasonId] (the download error code),
 * [ratio] (download progress) and [downloadPath] travel with download events.
 */
class BookContentUpdate(
    val contentId: String,
    val progress: PageLimit? = null,
    val readStatus: ReadStatus2? = null,
    val downloadStatus: DownloadStatus? = null,
    val lastPosition: String? = null,
    val purchasedAt: ContentMeta? = null,
    val lastReadDateAt: ContentMeta? = null,
    val rating: Float? = null,
    val reasonId: String? = null,
    val ratio: Float? = null,
    val downloadPath: String? = null
) {
    /** A change of the read status only. */
    constructor(contentId: String, status: ReadStatus2) : this(contentId, readStatus = status)

    /** The id that the library's listeners are told about. */
    fun bookId(): String = contentId
}
