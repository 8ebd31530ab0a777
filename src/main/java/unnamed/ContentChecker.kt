package unnamed

/** Looks over a series' volumes once (check) and tells whether every one of them has been read. */
class ContentChecker(private val contents: Array<ContentInfo2>) {
    private var allRead = false

    fun check() {
        allRead = contents.all { it.readDisplayStatus == ReadStatus.READ }
    }

    fun allRead(): Boolean = allRead
}
