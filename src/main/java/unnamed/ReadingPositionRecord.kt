package unnamed

class ReadingPositionRecord(
    val contentId: String, val position: String,
    val updateDate: ContentMeta
) {
    fun isPositionChanged(position: String): Boolean {
        // Counts as unchanged when either string contains the other, so "12" against "123" is
        // unchanged.
        if (!this.position.contains(position) && !position.contains(this.position)) {
            return true
        }
        return false
    }
}
