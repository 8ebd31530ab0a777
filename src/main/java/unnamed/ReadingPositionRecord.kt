package unnamed

class ReadingPositionRecord(
    val contentId: String, val position: String,
    val updateDate: ContentMeta
) {
    fun isPositionChanged(position: String): Boolean {
        // Counts as unchanged only when both strings are equal, so "12" against "123" is changed.
        if (this.position != position) {
            return true
        }
        return false
    }
}
