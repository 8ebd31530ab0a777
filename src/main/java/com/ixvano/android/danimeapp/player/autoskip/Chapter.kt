/*
 * Parses one chapter JSON object into a start and end in whole seconds and classifies it. The keys
 * start, end, type and showInterface are read in that order. A missing key, or a negative start or
 * end, leaves the chapter INVALID_CHAPTER and stops, keeping the values parsed so far. A "none"
 * type becomes AUTO_SKIP_CHAPTER when showInterface is true and FORCE_SKIP_CHAPTER when it is
 * false. Every other type becomes NON_SKIP_CHAPTER, even when showInterface is missing.
 */
package com.ixvano.android.danimeapp.player.autoskip

import com.ixvano.android.danimeapp.util.JSONObjectEx
import org.json.JSONException

class Chapter(val chapterNumber: Int, chapterJson: JSONObjectEx) {
    var start: Int = 0
    var end: Int = 0
    var type: String = ""
    private var showInterface: Boolean = false

    var chapterType = ChapterType.INVALID_CHAPTER

    enum class ChapterType {
        INVALID_CHAPTER,
        NON_SKIP_CHAPTER,
        AUTO_SKIP_CHAPTER,
        FORCE_SKIP_CHAPTER
    }

    companion object {
        const val CHAPTER_TYPE_NONE: String = "none"

        const val CHAPTER_TYPE_AVANT: String = "avant"
        const val CHAPTER_TYPE_MAIN_STORY: String = "mainStory"
        const val CHAPTER_TYPE_C_PART: String = "cPart"
    }

    /**
     * This init block sits after all property declarations, so their defaults are set first and
     * the values from createChapter are not overwritten.
     */
    init {
        createChapter(chapterJson)
    }

    private fun createChapter(chapterJson: JSONObjectEx) {
        try {
            var start = chapterJson.getInt("start")
            if (start < 0) {
                chapterType = ChapterType.INVALID_CHAPTER
                return
            }
            // Integer division truncates milliseconds, so 90500 becomes 90.
            start /= 1000
            this.start = start
        } catch (e: JSONException) {
            chapterType = ChapterType.INVALID_CHAPTER
            return
        }

        try {
            var end = chapterJson.getInt("end")
            if (end < 0) {
                chapterType = ChapterType.INVALID_CHAPTER
                return
            }
            end /= 1000
            this.end = end
        } catch (e: JSONException) {
            chapterType = ChapterType.INVALID_CHAPTER
            return
        }

        try {
            type = chapterJson.getString("type")
        } catch (je: JSONException) {
            chapterType = ChapterType.INVALID_CHAPTER
            return
        }

        try {
            showInterface = chapterJson.getBoolean("showInterface")
        } catch (e: JSONException) {
            // A "none" chapter must state showInterface, because that value decides between auto
            // and force skip.
            if (type == CHAPTER_TYPE_NONE) {
                chapterType = ChapterType.INVALID_CHAPTER
                return
            } else {
                showInterface = false
            }
        }

        chapterType = if (type == CHAPTER_TYPE_NONE && showInterface) {
            ChapterType.AUTO_SKIP_CHAPTER
        } else if (type == CHAPTER_TYPE_NONE && !showInterface) {
            ChapterType.FORCE_SKIP_CHAPTER
        } else {
            ChapterType.NON_SKIP_CHAPTER
        }
    }
}
