/*
 * Pairs a contents item with its thumbnail and forwards the item's title and the thumbnail's image
 * bytes.
 */
package unnamed

class BookTocWithThumbnail(val bookTocItem: BookTocItem , val bookTocThumbnail: BookTocThumbnail) {
    val thumbnail: ByteArray
        get() = bookTocThumbnail.imageData
    val title: String
        get() = bookTocItem.title
}
