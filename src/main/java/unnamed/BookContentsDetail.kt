package unnamed

import java.io.Serializable

/** The cover of a book or series: its thumbnail url. */
class BookContentsDetail(val thumbnailUrl: String) : Serializable
