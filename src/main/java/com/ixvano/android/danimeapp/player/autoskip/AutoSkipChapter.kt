/*
 * Describes a chapter span with its order, start and end, flags for final, forced, unnecessary and
 * manual-skip chapters, and a skip position. create returns null unless start is before end, so
 * start 90 and end 90 gives null.
 */
package com.ixvano.android.danimeapp.player.autoskip

class AutoSkipChapter (
    val order: Int,
    val start: Int,
    val end: Int,
    val finalSection: Boolean,
    val forceSkip: Boolean,
    var skipUnnecessaryChapter: Boolean /*不要チャプター*/ = false,
    var manualSkipChapter: Boolean = false,
    val skipChapterPosition: SkipChapterPosition
) {

    companion object
    {
        fun create(order: Int, start: Int, end: Int, isFinalSection: Boolean, isForce: Boolean, skipChapterPosition: SkipChapterPosition) : AutoSkipChapter? {

            val chapter = AutoSkipChapter(order, start, end, isFinalSection, isForce, skipChapterPosition=skipChapterPosition)
            return if (chapter.isValid()) chapter else null
        }
    }

    fun isValid(): Boolean {
        return start < end
    }
}
