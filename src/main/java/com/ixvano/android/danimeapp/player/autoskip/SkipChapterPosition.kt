package com.ixvano.android.danimeapp.player.autoskip

/**
 * Where a skipped range lies, from the type of the chapter after it and of the chapter before it
 * (Chapter.CHAPTER_TYPE_*; empty when there is none).
 */
class SkipChapterPosition(private val value: SkipChapterPositionInt) {

    constructor(nextType: String, previousType: String) : this(
        when (nextType) {
            Chapter.CHAPTER_TYPE_AVANT -> SkipChapterPositionInt.BEFORE_AVANT
            Chapter.CHAPTER_TYPE_MAIN_STORY -> SkipChapterPositionInt.BEFORE_MAIN_STORY
            Chapter.CHAPTER_TYPE_C_PART -> SkipChapterPositionInt.BEFORE_C_PART
            else -> when (previousType) {
                Chapter.CHAPTER_TYPE_MAIN_STORY -> SkipChapterPositionInt.AFTER_MAIN_STORY
                Chapter.CHAPTER_TYPE_C_PART -> SkipChapterPositionInt.AFTER_C_PART
                else -> SkipChapterPositionInt.UNKNOWN
            }
        }
    )

    val fAChapterPosition: String
        get() = when (value) {
            SkipChapterPositionInt.UNKNOWN -> "unknown"
            SkipChapterPositionInt.BEFORE_AVANT -> "beforeAvant"
            SkipChapterPositionInt.BEFORE_MAIN_STORY -> "beforeMainStory"
            SkipChapterPositionInt.BEFORE_C_PART -> "beforeCPart"
            SkipChapterPositionInt.AFTER_MAIN_STORY -> "afterMainStory"
            SkipChapterPositionInt.AFTER_C_PART -> "afterCPart"
        }

    enum class SkipChapterPositionInt(val id: Int) {
        UNKNOWN(0),
        BEFORE_AVANT(1),
        BEFORE_MAIN_STORY(2),
        BEFORE_C_PART(3),
        AFTER_MAIN_STORY(4),
        AFTER_C_PART(5)
    }
}
