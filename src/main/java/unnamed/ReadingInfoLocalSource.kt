package unnamed

/** Reading info from this device alone: the stored row and the stored book files. */
class ReadingInfoLocalSource {

    /**
     * Null when the book cannot be read from this device (its files are not stored). The viewer
     * opens the stored files, so there is no CDN URL, at the position stored last.
     */
    fun read(bookInfo: BookInfo2): BookViewInfo? {
        if (!ContentInfo2.fromInfoData(bookInfo.content).isAvailableOffline()) {
            return null
        }
        return bookInfo.toViewInfo("", bookInfo.content.setPosition)
    }
}
