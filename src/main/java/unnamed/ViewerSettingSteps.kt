package unnamed

/** The font-size buttons of the character setting panel. */
enum class FontSizeStep { BASIC, INCREASE, DECREASE }

/** The way pages are turned in a reader. */
enum class ReadingDirection {
    DYNAMIC_DIRECTION,
    FIXED_LEFT_DIRECTION,
    FIXED_DOWN_DIRECTION
}

/** The neighbouring page to move to. */
enum class PageNeighbor { RIGHT, LEFT, UP, DOWN }

/** The order in which a book's pages progress. */
enum class PageProgressionDirection { LEFT_TO_RIGHT, RIGHT_TO_LEFT }
