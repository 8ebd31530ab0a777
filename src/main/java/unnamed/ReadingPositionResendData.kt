/*
 * Holds a reading position to send again, together with its progress and the time the position was
 * updated.
 */
package unnamed

data class ReadingPositionResendData (
        val contentId   :String,
        val setPosition :String,
        val progress    :Int,
        val setPositionUpdateAt: ContentMeta
) {
        /**
         * Builds it from a stored reading position and takes the progress from
         * readingProgress.limit.
         */
        constructor(readingPosition: ReadingPositionRecord, readingProgress: PageLimit) : this(
                readingPosition.contentId,
                readingPosition.position,
                readingProgress.limit,
                readingPosition.updateDate
        )
}
