/*
 * Builds the auto-skip ranges for one piece of content from a JSON array of chapters, then answers
 * playback-time queries against them. The secondary constructor reads the settings and hands the
 * array to getAllChapters, which builds and sorts Chapter objects. setAutoSkipChapters walks them
 * by chapter number and calls one of three builders, which append AutoSkipChapter entries to a
 * shared list. After that, the player looks up the range for a position, sets or clears per-range
 * flags, and checks isValid before relying on the data.
 */
package com.ixvano.android.danimeapp.player.autoskip

import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.JSONObjectEx
import org.json.JSONArray

/**
 * 自動スキップ情報
 */
class AutoSkipConfiguration() {

    var contentId: String = ""
        get() {
            return field
        }
        private set

    /**
     * Stays -1 when the constructor gets null, which makes isValid fail.
     */
    var skipWaitTime: Int = -1
        get() {
            return field
        }
        private set

    /**
     * Stored after integer division by 1000, so 1500 becomes 1 and 999 becomes 0; a negative input
     * is ignored and leaves -1.
     */
    private var minTimeToSkip: Int = -1
    private var autoSkipChapters = mutableListOf<AutoSkipChapter>()

    constructor(
        contentId: String?,
        skipWaitTime: Int?,
        minTimeToSkip: Int?,
        array: JSONArray?
    ) : this() {
        contentId?.let {
            this.contentId = it
        }
        skipWaitTime?.let {
            this.skipWaitTime = it
        }
        minTimeToSkip?.let {
            if (it >= 0) {
                // mill seconds to seconds.
                this.minTimeToSkip = it / 1000
            }
        }
        // An empty or null array adds no ranges, so isValid later returns false.
        array?.let {
            if (it.length() != 0) {
                val chapters = getAllChapters(it)
                setAutoSkipChapters(chapters)
            }
        }
    }

    private fun getAllChapters(array: JSONArray): List<Chapter> {
        val chapters = mutableListOf<Chapter>()
        val length = array.length()
        for (i in 0 until length) {
            array.optJSONObject(i)?.apply {
                // The index passed is the count of objects read so far, so entries that are not
                // JSON objects leave no gap.
                Chapter(chapters.size, JSONObjectEx(toString())).also { chapters.add(it) }
            }
        }
        return chapters.sortedBy {
            it.chapterNumber
        }
    }

    private fun setAutoSkipChapters(chapters: List<Chapter>) {
        // Holds the index returned by createAutoSkipChapter; the indices before it were already
        // merged into that range.
        var nonSkipChapterIndex: Int? = null
        val chapterCount = chapters.size
        for (index in 0 until chapterCount) {
            // Chapters already merged into an auto skip chapter are skipped
            val skipUntilIndex = nonSkipChapterIndex
            if (skipUntilIndex != null) {
                if (index != skipUntilIndex) {
                    continue
                }
                nonSkipChapterIndex = null
            }

            var type = ""
            var nextType = ""
            // Chapters are found by chapterNumber equal to the loop index, so a number outside 0
            // to size-1 is never visited.
            val chapter = chapters.find { it.chapterNumber == index }
            chapter?.let {
                when (it.chapterType) {
                    Chapter.ChapterType.INVALID_CHAPTER -> {
                        Log.i("[$contentId][create chapter] not data")
                        return@let
                    }
                    Chapter.ChapterType.NON_SKIP_CHAPTER -> {
                        // スキップチャプターでないので何もしない
                        return@let
                    }
                    else -> {
                        val prev = chapters.find { it.chapterNumber == index - 1 }
                        // The previous chapter's type, or an empty string for the first chapter,
                        // is paired with the next chapter's type to build the range's
                        // SkipChapterPosition.
                        type = prev?.let {
                            return@let it.type
                        } ?: ""

                        val nextChapter = chapters.find { it.chapterNumber == index + 1 }
                        if (nextChapter != null) {
                            nextType = nextChapter.type
                            if (it.chapterType == Chapter.ChapterType.FORCE_SKIP_CHAPTER) {
                                createForceSkipChapter(
                                    it, nextChapter, SkipChapterPosition(nextType, type)
                                )
                            } else {
                                nonSkipChapterIndex = createAutoSkipChapter(
                                    chapters, it, nextChapter, type
                                )
                            }
                        } else {
                            createFinalSkipChapter(
                                it, SkipChapterPosition(nextType, type)
                            )
                        }
                    }
                }
            }
        }
    }

    private fun getSkipChapterEndTime(skipStartChapter: Chapter, nextChapter: Chapter): Int {
        // When the chapter is not INVALID, its start ends the range; otherwise the other chapter's
        // end is used.
        return if (skipStartChapter.chapterType != Chapter.ChapterType.INVALID_CHAPTER) {
            skipStartChapter.start
        } else {
            nextChapter.end
        }
    }

    private fun createAutoSkipChapter(
        chapters: List<Chapter>, skipStartChapter: Chapter, nextChapter: Chapter, type: String
    ): Int {
        // Example: 0 NON_SKIP, 1 AUTO 90-180, 2 AUTO 180-270, 3 NON_SKIP 270-1400. Starting at
        // chapter 1, the walk moves through 2 to 3 and ends at 270, giving the range 90-270. It
        // returns 3, so the caller skips index 2 and goes on at 3.
        var resultIndex = nextChapter.chapterNumber
        var loopIndex = nextChapter.chapterNumber
        var endTime = 0
        var finishFlag = false
        var previousChapter = skipStartChapter
        var currentChapter = nextChapter

        var position = SkipChapterPosition(SkipChapterPosition.SkipChapterPositionInt.UNKNOWN)
        // Consecutive auto skip chapters are merged into one skip range
        while (loopIndex < chapters.size) {
            finishFlag = false
            when (currentChapter.chapterType) {
                Chapter.ChapterType.AUTO_SKIP_CHAPTER -> {
                    // The walk only goes on while the next number exists. A gap ends the range at
                    // this chapter's end and sets finishFlag.
                    val autoSkipChapter = chapters.find { it.chapterNumber == loopIndex + 1 }
                    if (autoSkipChapter != null) {
                        loopIndex++
                        previousChapter = currentChapter
                        currentChapter = autoSkipChapter
                        continue
                    } else {
                        endTime = currentChapter.end
                        loopIndex++
                        finishFlag = true
                    }
                }
                Chapter.ChapterType.FORCE_SKIP_CHAPTER -> {
                    // A forced chapter stops the merge at its start. The returned index points at
                    // it, so the caller then builds a forced range for it.
                    endTime = currentChapter.start
                }
                else -> {
                    endTime = getSkipChapterEndTime(currentChapter, previousChapter)
                }
            }
            // The caller resumes at the chapter that stopped the merge, not after it.
            resultIndex = loopIndex
            position = SkipChapterPosition(currentChapter.type, type)
            break
        }

        val start = skipStartChapter.start
        val autoSkipChapter = AutoSkipChapter.create(
            autoSkipChapters.size, start, endTime, finishFlag, false, position
        )
        autoSkipChapter?.let {
            autoSkipChapters.add(it)
        }
        return resultIndex
    }

    private fun createForceSkipChapter(
        skipStartChapter: Chapter,
        nextChapter: Chapter,
        position: SkipChapterPosition
    ) {
        val start = skipStartChapter.start
        // The range runs to the next chapter's start, or to this chapter's own end when the next
        // one is INVALID.
        val end = getSkipChapterEndTime(nextChapter, skipStartChapter)
        val autoSkipChapter = AutoSkipChapter.create(
            autoSkipChapters.size, start, end, false, true, position
        )
        autoSkipChapter?.let {
            autoSkipChapters.add(it)
        }
    }

    private fun createFinalSkipChapter(skipStartChapter: Chapter, position: SkipChapterPosition) {
        val start = skipStartChapter.start
        val end = skipStartChapter.end
        // The last chapter always gets finishFlag true; the force flag follows its type.
        val forceFlag = skipStartChapter.chapterType == Chapter.ChapterType.FORCE_SKIP_CHAPTER
        val autoSkipChapter = AutoSkipChapter.create(
            autoSkipChapters.size, start, end, true, forceFlag, position
        )
        autoSkipChapter?.let {
            autoSkipChapters.add(it)
        }
    }

    /**
     * The first range in creation order with start <= position < end wins; the end is exclusive,
     * so position 270 is not in 90-270.
     */
    fun getTargetChapter(currentPosition: Int): AutoSkipChapter? {
        for (chapter in autoSkipChapters) {
            val start = chapter.start
            if (currentPosition < chapter.end && start <= currentPosition) {
                return chapter
            }
        }
        return null
    }

    /**
     * Only the first range whose order matches gets the flag; an unknown number changes nothing.
     */
    fun changeSkipUnnecessary(chapterNumber: Int) {
        for (chapter in autoSkipChapters) {
            if (chapter.order == chapterNumber) {
                chapter.skipUnnecessaryChapter = true
                break
            }
        }
    }

    fun resetSkipUnnecessary() {
        for (chapter in autoSkipChapters) {
            chapter.skipUnnecessaryChapter = false
        }
    }

    fun changeManualSkip(chapterNumber: Int) {
        for (chapter in autoSkipChapters) {
            if (chapter.order == chapterNumber) {
                chapter.manualSkipChapter = true
                break
            }
        }
    }

    /**
     * Clears the flag on every range, undoing any earlier changeManualSkip calls.
     */
    fun resetManualSkip() {
        for (chapter in autoSkipChapters) {
            chapter.manualSkipChapter = false
        }
    }

    fun checkRemainingTimeLessThanMinTimeToSkip(
        currentPosition: Int, chapter: AutoSkipChapter
    ): Boolean {
        // The remaining time is compared with the converted minTimeToSkip, so end and
        // currentPosition need the same unit as that value. Example: end 270, position 269 and
        // minimum 2 give 1 < 2, so true.
        return (chapter.end - currentPosition < minTimeToSkip)
    }

    /**
     * The checks run in order and only the first failure is logged.
     */
    fun isValid(): Boolean {
        if (autoSkipChapters.isEmpty()) {
            Log.i("[$contentId][chapters create] autoSkipChapters invalid")
            return false
        }
        if (minTimeToSkip < 0) {
            Log.i("[$contentId][chapters create] minTimeToSkip invalid")
            return false
        }
        if (skipWaitTime < 0) {
            Log.i("[$contentId][chapters create] skipWaitTime invalid")
            return false
        }
        return true
    }
}
